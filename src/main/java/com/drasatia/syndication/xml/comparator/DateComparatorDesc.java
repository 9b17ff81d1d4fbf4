package com.drasatia.syndication.xml.comparator;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator used to sort the Files in Folder according to it's last
 * modified date, this one puts files with an older date ahead of the
 * newer ones.
 */
public class DateComparatorDesc implements Comparator<File> {

	@Override
	public int compare(File pFile1, File pFile2) {
		// Equal timestamps return -1, never 0, so ties do not compare as equal and the order
		// between them is not stable.
		return pFile1.lastModified() > pFile2.lastModified() ? 1 : -1;
	}
}
