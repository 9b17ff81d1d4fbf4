package com.drasatia.syndication.xml.comparator;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts files so that the one with the later last-modified time comes first.
 */
public class DateComparator implements Comparator<File> {

	@Override
	public int compare(File pFile1, File pFile2) {
		// Equal timestamps return 1, never 0, so compare(a, b) and compare(b, a) disagree for
		// ties.
		return pFile1.lastModified() > pFile2.lastModified() ? -1 : 1;
	}
}
