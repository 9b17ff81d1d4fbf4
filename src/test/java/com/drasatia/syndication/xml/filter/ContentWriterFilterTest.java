package com.drasatia.syndication.xml.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

/**
 * Copies of imported items filed by outcome under the content directory, as the start runs the
 * plug-in.
 */
public class ContentWriterFilterTest {
    /** The file of the issue: a good article with xml:lang (in its schedule), one that fails, and a section. */
    public static final String ITEMS = "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">\n"
            + "<article source=\"wire\" sourceid=\"1\" type=\"news\"><field name=\"title\">One</field><field name=\"schedule\">"
            + "<schedule xmlns=\"http://xmlns.drasatia.com/2011/schedule\"><event xml:lang=\"en\" start=\"2011-05-01\"/></schedule></field></article>\n"
            + "<article source=\"wire\" sourceid=\"2\" type=\"news\"><field name=\"title\">Two</field>"
            + "<relation type=\"nosuch\" source=\"wire\" sourceid=\"1\"/></article>\n"
            + "<section name=\"Sport\" unique-name=\"sport\"/>\n</drasatia>";

    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void filesEachItemByOutcomeWithItsMessages() throws Exception {
        mRun.importFile("items.xml", ITEMS);

        File content = mRun.dir("content");
        // Copies go under success or error, then the element name with the article type, then
        // source_sourceid.
        String good = FileUtils.readFileToString(new File(content, "success/article_news/wire_1.xml"), StandardCharsets.UTF_8);
        assertTrue(good, good.contains("xml:lang=\"en\"") && good.contains("One</field>") && !good.contains("Two"));
        String bad = FileUtils.readFileToString(new File(content, "error/article_news/wire_2.xml"), StandardCharsets.UTF_8);
        // The failed item's copy carries its message in an XML comment, with the relation type
        // name upper-cased.
        assertTrue(bad, bad.matches("(?s).*<!--\n  ERROR .* - .*: No relation type with name \"NOSUCH\" found\n-->.*"));
        assertTrue(new File(content, "success/section/sport.xml").isFile());
        // Working files named content_ are gone once the run ends.
        assertEquals("no working file left", 0, content.list((d, n) -> n.startsWith("content_")).length);

        // A good item followed by an unclaimed element: the abort is not charged to the good one.
        mRun.importFile("bogus.xml", ITEMS.replaceFirst("(?s)<article.*</article>\n", "").replace("</drasatia>", "<bogus/></drasatia>"));
        assertTrue(new File(content, "success/section/sport.xml").isFile());
        // The abort caused by bogus is charged to no item, so the section stays under success
        // only.
        assertFalse(new File(content, "error/section/sport.xml").exists());
        assertEquals(0, content.list((d, n) -> n.startsWith("content_")).length);

        // The copy imported again through import/Filtered, which has no content directory, stays.
        File sport = new File(content, "success/section/sport.xml");
        // import/Filtered has no content directory, so this run leaves in place the copy it reads
        // from.
        mRun.importFile("filtered/sport.xml", FileUtils.readFileToString(sport, StandardCharsets.UTF_8));
        assertTrue(sport.isFile());
    }

    @Test
    public void filesTheNextItemWhenABinaryURINamesNoFile() throws Exception {
        // The second article names it relatively, so it sits next to the import file and moves
        // with it.
        FileUtils.writeStringToFile(new File(mRun.dir("import"), "y.png"), "png", StandardCharsets.UTF_8);
        mRun.importFile("host.xml", ITEMS.replace("</field><field name=\"schedule\">",
                "</field><field name=\"image\">file://localhost/x.png</field><field name=\"schedule\">")
                .replace("Two</field>", "Two</field><field name=\"image\">y.png</field>"));

        // x.png names no file, so article 1 fails; the items after it are still filed.
        assertTrue(new File(mRun.dir("content"), "error/article_news/wire_1.xml").isFile());
        assertTrue(new File(mRun.dir("content"), "success/section/sport.xml").isFile());
        // The local binary of the next item is filed with the file too.
        assertTrue(new File(mRun.dir("error"), "y.png").isFile());
    }
}
