/*
 * Sorts three files with the date and name comparators, where a and c share a modification time
 * and b is older.
 */
package com.drasatia.syndication.xml.comparator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file orders a configuration can name, ties included.
 */
public class FileComparatorsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Sorts a copy so the caller's varargs array keeps its order. Arrays.sort on objects is
     * stable, so tied files keep their input order.
     */
    private static List<File> sorted(Comparator<File> pComparator, File... pFiles) {
        File[] files = pFiles.clone();
        Arrays.sort(files, pComparator);
        return Arrays.asList(files);
    }

    @Test
    public void ordersByTimeBothWaysWithEqualTimesEqualAndByNameDescending() throws Exception {
        File a = mFolder.newFile("a.xml");
        File b = mFolder.newFile("b.xml");
        File c = mFolder.newFile("c.xml");
        a.setLastModified(1_600_000_000_000L);
        b.setLastModified(1_500_000_000_000L);
        c.setLastModified(1_600_000_000_000L);

        // DateComparator puts the newer time first, giving a and c in input order and then the
        // older b. DateComparatorDesc puts b first and keeps c before a, as they were given.
        assertEquals(Arrays.asList(a, c, b), sorted(new DateComparator(), a, b, c));
        assertEquals(Arrays.asList(b, c, a), sorted(new DateComparatorDesc(), c, a, b));
        // An OR of two ints is 0 only when both are 0, so both directions must report the tie.
        assertEquals(0, new DateComparator().compare(a, c) | new DateComparator().compare(c, a));
        assertEquals(0, new DateComparatorDesc().compare(a, c) | new DateComparatorDesc().compare(c, a));
        // Names come out descending: c, b, a.
        assertEquals(Arrays.asList(c, b, a), sorted(new NameComparatorDesc(), a, b, c));
    }
}
