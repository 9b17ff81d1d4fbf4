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
		// Equal timestamps compare as equal, so a stable sort keeps their listing order.
		return Long.compare(pFile1.lastModified(), pFile2.lastModified());
	}
}
