/*
 * Runs XMLSplit in a separate JVM that uses the test's class path and takes a temporary folder as
 * its working directory. It is given a feed of 250 content items and a count of 100. The test
 * checks the parts' names, their item counts and their root element. It then imports each part
 * through the plug-in, showing that every part is a complete import file on its own.
 */
package com.drasatia.syndication.xml.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;

/**
 * The split command line, run as its own process in a working directory of its own; the parts go
 * through the import as the start runs it.
 */
public class XMLSplitTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private String split(String... pArgs) throws Exception {
        // The child uses the same java binary and class path as the running test.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), XMLSplit.class.getName()));
        command.addAll(Arrays.asList(pArgs));
        // Merging stderr into stdout captures the usage text whichever stream it goes to. The
        // working directory makes relative file names resolve in the temporary folder, and the
        // parts are written there.
        Process process = new ProcessBuilder(command).directory(mFolder.getRoot()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        String output = IOUtils.toString(process.getInputStream(), UTF_8);
        process.waitFor();
        return output;
    }

    @Test
    public void splitsIntoFilesOfAtMostTheGivenCountThatEachImport() throws Exception {
        assertTrue(split().startsWith("Usage: "));

        // The root carries xml:lang en while each item carries nb; the root's attributes are
        // checked in every part.
        StringBuilder feed = new StringBuilder("<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\" xml:lang=\"en\">\n");
        for (int i = 0; i < 250; i++) {
            feed.append("<content xml:lang=\"nb\" type=\"news\" source=\"split\" sourceid=\"").append(i)
                    .append("\"><field name=\"title\">T").append(i).append("</field></content>\n");
        }
        FileUtils.writeStringToFile(mFolder.newFile("feed.xml"), feed + "</drasatia>", UTF_8);
        // The file is named relative to the child's working directory.
        split("feed.xml", "100");

        // File.list gives no order, so the names are sorted before being compared.
        String[] parts = mFolder.getRoot().list((pDir, pName) -> pName.startsWith("feed-"));
        Arrays.sort(parts);
        assertArrayEquals(new String[] {"feed-00000001.xml", "feed-00000002.xml", "feed-00000003.xml"}, parts);
        // 250 items at 100 per part give 100, 100 and 50.
        int[] counts = {100, 100, 50};
        for (int i = 0; i < parts.length; i++) {
            String part = FileUtils.readFileToString(new File(mFolder.getRoot(), parts[i]), UTF_8);
            assertEquals(counts[i], StringUtils.countMatches(part, "<content xml:lang=\"nb\" "));
            // Every part must repeat the root with version and lang, followed by further
            // attributes.
            assertTrue(part, part.contains("<drasatia version=\"2.0\" xml:lang=\"en\" "));
            // A part whose filed copy lands in archive was imported without error.
            assertEquals(mRun.dir("archive"), mRun.importFile(parts[i], part).getParentFile());
        }
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        int publication = loader.getPublication("news").getId();
        // Item 249 arrives only through the third part.
        assertEquals("T249", loader.getArticle("split", "249", publication).getTitle());
    }
}
