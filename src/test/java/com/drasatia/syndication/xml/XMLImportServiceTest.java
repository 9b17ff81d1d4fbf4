/*
 * Drives the running import service through its import directory, where files are dropped with
 * mRun.drop and each test waits with mRun.awaitFiled until a file has left that directory. The
 * first test stops and restarts one service instance and changes its settings in place, so each of
 * its steps depends on those before it. The second test gives forty files three repeating
 * modification times and reads the import order back from the ids of the sections they create. The
 * third test wraps the importer so that each import claims a picture, then reads back the renamed
 * copies in the archive.
 */
package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.xml.sax.SAXException;

import com.drasatia.syndication.PluginRun;

import neo.util.stats.HitCollector;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;

/**
 * The import directory rules of the import service as the start runs it: lock and stop files,
 * the modification threshold, file names, the file order and the binaries moved along.
 */
public class XMLImportServiceTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    /**
     * Builds the smallest import document with one section whose name and unique name are both
     * pName, so sections can be looked up later by that name.
     */
    private static String section(String pName) {
        return "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\"><section name=\""
                + pName + "\"><unique-name>" + pName + "</unique-name></section></drasatia>";
    }

    private XMLImportService service() {
        return (XMLImportService) mRun.component("/com/drasatia/syndication/XMLImportService");
    }

    @Test
    public void honoursLockStopFileThresholdAndFileNames() throws Exception {
        // Every step reuses this instance, so a setting such as removeLockOnStartup=true stays in
        // force for all later steps.
        XMLImportService service = service();
        File lock = new File(mRun.dir("import"), "XMLImportService.lock");
        File stop = new File(mRun.dir("import"), "XMLImportService.stop");
        File held = new File(mRun.dir("import"), "held.xml");
        // A lock file that exists before the drop keeps the running service from importing, which
        // the 1500 ms wait lets the test observe.
        FileUtils.touch(lock);
        mRun.drop("held.xml", section("held"));
        Thread.sleep(1500);
        assertTrue("a lock held elsewhere blocks the import", held.exists());

        service.stopService();
        // With removal off, a restart leaves the existing lock file where it is.
        service.setRemoveLockOnStartup(false);
        service.startService();
        assertTrue("only reported at start", lock.exists());
        service.stopService();
        service.setRemoveLockOnStartup(true);
        // The stop file is created before the restart, so the test sees the restart remove the
        // lock while the stop file still holds held.xml back.
        FileUtils.touch(stop);
        service.startService();
        assertFalse("removed at start", lock.exists());
        Thread.sleep(1500);
        assertTrue("the stop file holds the import", held.exists());
        // Removing the stop file lets held.xml be imported and moved out.
        assertTrue(stop.delete());
        mRun.awaitFiled("held.xml");

        // plain.txt is filed at once while fresh.xml waits, so the 60 s threshold is expected to
        // hold back only files matched by the wildcard. *.XML also matches the lower-case
        // fresh.xml.
        service.setModificationThreshold(60000);
        ((XMLImportConfiguration) mRun.component("/com/drasatia/syndication/import/Default"))
                .setFileNames("*.XML", "plain.txt");
        File fresh = new File(mRun.dir("import"), "fresh.xml");
        mRun.drop("fresh.xml", section("fresh"));
        mRun.drop("plain.txt", section("plain"));
        mRun.awaitFiled("plain.txt");
        assertTrue("too new for the wildcard", fresh.exists());
        // Backdating by 61 s puts the file 1 s past the 60000 ms threshold.
        fresh.setLastModified(System.currentTimeMillis() - 61000);
        mRun.awaitFiled("fresh.xml");
        service.stopService(); // the run ends with its hit, after the file has moved
        // Three hits are expected, one each for held.xml, plain.txt and fresh.xml.
        assertEquals(3, ((HitCollector) mRun.component("/com/drasatia/syndication/ImportHitCollector")).getCount());
    }

    @Test
    public void importsFilesOldestFirstInAStableOrderAndStopsAfterTheCurrentFile() throws Exception {
        File stop = new File(mRun.dir("import"), "XMLImportService.stop");
        // The stop file keeps all forty files in place until their times are set and the collector
        // is installed.
        FileUtils.touch(stop);
        for (int i = 0; i < 40; i++) {
            mRun.drop(String.format("a%02d.xml", i), section(String.format("a%02d", i)));
        }
        // Times repeat along the directory listing: a comparator that never returns 0 fails on it.
        List<File> files = Arrays.asList(mRun.dir("import").listFiles((pDir, pName) -> pName.startsWith("a")));
        for (int i = 0; i < files.size(); i++) {
            // The values i % 3 * 1000 cycle 0, 1000, 2000, so listing positions 0, 3, 6 and so on
            // share a time and every time is shared by 13 or 14 files.
            files.get(i).setLastModified(1_600_000_000_000L + i % 3 * 1000);
        }
        List<File> expected = new ArrayList<>(files);
        // List.sort is stable, so files with equal times keep their listing order, and this is the
        // order the test expects the imports in.
        expected.sort(Comparator.comparingLong(File::lastModified));
        service().setHitCollector(new HitCollector() {
            @Override
            public synchronized void hit(long pMillis) {
                super.hit(pMillis);
                try {
                    // getCount already includes this hit, so the stop file reappears during the
                    // tenth import's hit.
                    if (getCount() == 10) {
                        FileUtils.touch(stop);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        assertTrue(stop.delete());
        // expected.get(9) is the tenth file. One second later the eleventh must still be waiting,
        // because the stop file written during the tenth hit holds the rest back.
        mRun.awaitFiled(expected.get(9).getName());
        Thread.sleep(1000);
        assertTrue("stopped after the current file", expected.get(10).exists());
        assertTrue(stop.delete());
        // Deleting the stop file again lets the remaining thirty files through, up to the last
        // one.
        mRun.awaitFiled(expected.get(39).getName());

        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        int publication = loader.getPublication("news").getId();
        int last = 0;
        for (File file : expected) {
            // The first three characters, for example a07, are the section's unique name. Ids that
            // rise along expected mean the sections were created in that order.
            int id = loader.getSectionByUniqueName(publication, file.getName().substring(0, 3)).getId();
            assertTrue(file.getName() + " imported out of order", id > last);
            last = id;
        }
    }

    @Test
    public void movesBinariesAlongRenamingOnAClash() throws Exception {
        File picture = new File(mRun.dir("import"), "pic.jpg");
        // Marks the picture as used, as an import of a binary field does.
        service().setImporter(new XMLImporter() {
            @Override
            public void importData(InputStream pSource, URI pSystemId, XMLImportConfiguration pConfig)
                    throws SAXException, IOException {
                // The normal import runs first, and only then does the first handler of the
                // feedback get the picture's URI.
                super.importData(pSource, pSystemId, pConfig);
                ((ImportMessageHandlerFeedback) getImportFeedback()).getHandlers().get(0).setBinaryURI(picture.toURI());
            }
        });
        // Each round writes new text into pic.jpg, imports one file and waits until the picture
        // has left the import directory.
        for (int i = 0; i < 3; i++) {
            FileUtils.writeStringToFile(picture, "picture " + i, "UTF-8");
            mRun.importFile("s" + i + ".xml", section("s" + i));
            while (picture.exists()) { // moved right after the import file
                Thread.sleep(50);
            }
        }
        // Round 2's copy holds "picture 2" and is named pic_2.jpg, because pic.jpg and pic_1.jpg
        // from rounds 0 and 1 already sit in the archive.
        assertEquals("picture 2", FileUtils.readFileToString(new File(mRun.dir("archive"), "pic_2.jpg"), "UTF-8"));
        assertTrue(new File(mRun.dir("archive"), "pic_1.jpg").exists() && new File(mRun.dir("archive"), "pic.jpg").exists());
    }
}
