package com.drasatia.syndication.xml.comparator;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts files so that the one with the later last-modified time comes first.
 */
public class DateComparator implements Comparator<File> {

	@Override
	public int compare(File pFile1, File pFile2) {
		// Equal timestamps compare as equal, so a stable sort keeps their listing order.
		return Long.compare(pFile2.lastModified(), pFile1.lastModified());
	}
}
