/*
 * Checks the importer's ImportFeedback during a long import, and the SAXReaderPool's handling of a
 * thread that waits for a reader. The first test stops an import halfway through the feedback,
 * then checks the report, the counters, the line number and which sections exist. The second test
 * empties the pool, parks a thread in checkOutXMLReader and expects doStartService to release it.
 */
package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.xml.sax.XMLReader;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;

/**
 * Watching and stopping an import through the importer's feedback, as the start runs the plug-in.
 */
public class XMLImporterTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void showsARunningImportWithItsLineAndStopsItAfterTheCurrentItem() throws Exception {
        // A one-element array lets the anonymous reporter keep the last report it was sent.
        String[] report = new String[1];
        ((XMLImportConfiguration) mRun.component("/com/drasatia/syndication/import/Default")).setImportReporter(new ImportReporter() {
            @Override
            public void sendReport(XMLImporter.Result pResult, String pMessage, File pMovedFile) {
                report[0] = pResult + ": " + pMessage;
            }
        });
        StringBuilder xml = new StringBuilder("<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">");
        for (int i = 0; i < 5000; i++) { // one section a line, from line 2
            xml.append("\n<section name=\"s").append(i).append("\"><unique-name>s").append(i).append("</unique-name></section>");
        }
        ImportFeedback feedback = ((XMLImportService) mRun.component("/com/drasatia/syndication/XMLImportService"))
                .getImporter().getImportFeedback();
        mRun.drop("long.xml", xml + "</drasatia>");
        for (int i = 0; i < 3000 && !(feedback.isRunning() && feedback.getLineNumber() > 10); i++) {
            Thread.sleep(5);
        }
        assertTrue(feedback.isRunning());
        feedback.stop();

        // A stopped import is filed in the error directory.
        assertEquals(mRun.dir("error"), mRun.awaitFiled("long.xml").getParentFile());
        assertEquals("FAILURE: Operation aborted by user!", report[0]);
        assertFalse(feedback.isRunning());
        int done = feedback.getFinishedCount("section");
        assertTrue(done + " of 5000", done < 5000);
        assertEquals(done, feedback.getStartedCount("section"));
        // With done sections finished, the last one, s(done-1), sits on line (done-1) + 2 = done +
        // 1.
        assertEquals(done + 1, feedback.getLineNumber());
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        int news = loader.getPublication("news").getId();
        // Throws if the section is missing, so the last finished section has to exist.
        loader.getSectionByUniqueName(news, "s" + (done - 1));
        try {
            loader.getSectionByUniqueName(news, "s" + done);
            throw new AssertionError("imported after the stop");
        } catch (NoSuchObjectException expected) {
        }
    }

    @Test
    public void aParseWaitingForAReaderGetsOneWhenThePoolStartsAgain() throws Exception {
        SAXReaderPool pool = SAXReaderPool.getInstance();
        List<XMLReader> taken = new ArrayList<XMLReader>();
        // Checking out every reader the pool holds forces the next checkout to wait.
        while (pool.getCurrentSize() > 0) {
            taken.add(pool.checkOutXMLReader());
        }
        Thread waiting = new Thread(() -> pool.checkInXMLReader(pool.checkOutXMLReader()));
        waiting.setDaemon(true);
        waiting.start();
        // Spins until the pool counts the thread as waiting.
        while (pool.getWaitingThreads() == 0) {
            Thread.sleep(5);
        }
        pool.doStartService();
        // The readers are returned only after the join, so only doStartService can have released
        // the waiting thread.
        waiting.join(5000);
        taken.forEach(pool::checkInXMLReader);
        assertFalse("still waiting", waiting.isAlive());
    }
}
