/*
 * Imports NITF stories through the filtered directory and checks the stored article, the article's
 * export and the DebugFilter's dump files. A second test points the dump at a directory that does
 * not exist and expects the output on System.out instead. A third test expects the launcher to
 * refuse an XSLFilter whose stylesheet is missing, with the full path in the message.
 */
package com.drasatia.syndication.xml.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drasatia.syndication.PluginRun;

import neo.nursery.Launcher;
import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;

/**
 * NITF stories turned into import XML by the stylesheet the example configuration sets for
 * <code>.nitf</code> files, between a DebugFilter dumping each file and a DOMFilter.
 */
public class XSLFilterTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void storesTheTransformedStoryAndDumpsEachImport() throws Exception {
        for (String name : new String[] {"one", "two"}) {
            // Each story must be archived, which means the transform and the import succeeded.
            File archived = mRun.importFile("filtered/" + name + ".nitf", "<nitf><body><body.head><hedline><hl1>Story "
                    + name + "</hl1></hedline></body.head><body.content><p>Text " + name + "</p></body.content></body></nitf>");
            assertEquals(mRun.dir("archive"), archived.getParentFile());
        }

        // The second story imported becomes article 2.
        Article article = IOAPI.getAPI().getObjectLoader().getArticle(2);
        assertEquals("Story two", article.getFieldValue("TITLE"));
        assertEquals("<p>Text two</p>", article.getFieldValue("BODY"));
        mRun.awaitExport("article_two.xml", "Story two");
        // Each import is expected to leave one dump-<digits>.xml in the base directory, so two
        // imports give exactly two.
        File[] dumps = mRun.dir("").listFiles((d, n) -> n.matches("dump-\\d+\\.xml"));
        assertEquals(2, dumps.length);
        String dumped = FileUtils.readFileToString(dumps[0], StandardCharsets.UTF_8)
                + FileUtils.readFileToString(dumps[1], StandardCharsets.UTF_8);
        assertTrue(dumped, dumped.contains("<hl1>Story one</hl1>") && dumped.contains("<hl1>Story two</hl1>"));
    }

    @Test
    public void dumpsToStdoutWhenTheDumpFileCannotBeOpenedAndLeavesStdoutOpen() throws Exception {
        ((DebugFilter) mRun.component("/com/drasatia/syndication/filter/Debug"))
                .setFilename(new File(mRun.dir("no-such-dir"), "dump-%c.xml").getPath());
        // System.out is swapped for an auto-flushing capture and put back in the finally block, so
        // a failed import cannot leave it replaced.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // The second story reaching the capture as well shows the stream still worked after
            // the first dump.
            for (String name : new String[] {"one", "two"}) {
                mRun.importFile("filtered/" + name + ".nitf", "<nitf><body><body.head><hedline><hl1>Story " + name
                        + "</hl1></hedline></body.head><body.content><p>Text</p></body.content></body></nitf>");
            }
        } finally {
            System.setOut(stdout);
        }
        String dumped = out.toString("UTF-8");
        assertTrue(dumped, dumped.contains("<hl1>Story one</hl1>") && dumped.contains("<hl1>Story two</hl1>"));
    }

    @Test
    public void refusesAMissingStylesheetAtStart() throws Exception {
        // The ${config.dir} placeholder is expected to resolve to the temporary folder, and the
        // assertion below checks for that resolved path.
        FileUtils.writeStringToFile(new File(mFolder.getRoot(), "Xsl.properties"),
                "$class=" + XSLFilter.class.getName() + "\nfilter=${config.dir}/no-such.xsl\n", StandardCharsets.UTF_8);
        try {
            // Starting must throw IllegalArgumentException, so reaching fail() means the missing
            // stylesheet went unnoticed.
            new Launcher(mFolder.getRoot()).start();
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(new File(mFolder.getRoot(), "no-such.xsl").getPath()));
        }
    }
}
