package com.drasatia.syndication.xml.comparator;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator used to sort the Files in a Folder according to it's name, this one
 * returns the files whose name is high comes ahead of others to make the
 * processing order as descending order 
 */
public class NameComparatorDesc implements Comparator<File> {

	@Override
	public int compare(File pFile1, File pFile2) {
		// Arguments are swapped to reverse natural String order, so "b.xml" sorts ahead of
		// "a.xml"; the comparison is case-sensitive.
		return pFile2.getName().compareTo(pFile1.getName());
	}

}
