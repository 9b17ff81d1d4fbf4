/*
 * Feeds whole .xml files through the plug-in run rule and checks that the body field comes out
 * cleaned while other fields are stored as given. Each test fills HEAD with a declared encoding,
 * hands the document to mRun.importFile and reads the stored articles back by id through the
 * object loader. The tests expect ids to start at 1 in each test. The File returned tells where
 * the source file ended up: archive after a successful import, error after a failed one.
 */
package com.drasatia.syndication.xml.filter.fieldcleaner;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;

/**
 * Import files whose body is cleaned on the way in by the two FieldCleaningFilters the example
 * configuration sets for <code>.xml</code> files (line breaks made well-formed, font tags removed).
 */
public class FieldCleaningFilterTest {
    /**
     * A format string whose single %s takes the encoding name, so each test can declare UTF-8 or a
     * name that matches no charset.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"%s\"?>\n"
            + "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">\n";

    /**
     * Gives each test its own plug-in run, whose import, archive and error directories are reached
     * through dir.
     */
    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void cleansTheBodyOfALargeUtf8FileAndKeepsTheRest() throws Exception {
        // The sentence is 31 characters and is repeated 700 times, about 21 700 characters full of
        // multi-byte UTF-8 letters, so the cleaning has to hold across a large field.
        String text = StringUtils.repeat("Blåbærsyltetøy på skjærgården. ", 700);
        File archived = mRun.importFile("filtered/big.xml", String.format(HEAD, "UTF-8")
                + "<article source=\"wire\" sourceid=\"big\" type=\"news\">\n"
                + "<field name=\"body\"><p>Første<br>linje <font color=\"red\">rød</font></p>\n"
                + "<p>" + text + "</p></field>\n"
                + "<field name=\"title\">Ærlig talt, <font>Åse</font></field>\n"
                + "</article></drasatia>\n");

        // Archive rather than error shows the large file imported without failing.
        assertEquals(mRun.dir("archive"), archived.getParentFile());
        Article article = IOAPI.getAPI().getObjectLoader().getArticle(1);
        // The title keeps its font tag, so the cleaning is expected on the body only.
        assertEquals("Ærlig talt, <font>Åse</font>", article.getFieldValue("TITLE"));
        // Expected cleaning: br is closed as <br></br>, font tags are dropped but their text kept,
        // and the newline between the paragraphs survives.
        assertEquals("<p>Første<br></br>linje rød</p>\n<p>" + text + "</p>", article.getFieldValue("BODY"));
    }

    @Test
    public void keepsTheRestOfTheLineAfterACleanedField() throws Exception {
        // Body, title and a second article share one line, so cleaning the body must not swallow
        // the title or the article after it.
        mRun.importFile("filtered/line.xml", String.format(HEAD, "UTF-8") + "<article type=\"news\"><field name=\"body\">"
                + "<p>a<br>b</p></field><field name=\"title\">One line</field></article>"
                + "<article type=\"news\"><field name=\"title\">Two</field></article></drasatia>");

        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        assertEquals("<p>a<br></br>b</p>", loader.getArticle(1).getFieldValue("BODY"));
        assertEquals("One line", loader.getArticle(1).getFieldValue("TITLE"));
        assertEquals("Two", loader.getArticle(2).getFieldValue("TITLE"));
    }

    @Test
    public void keepsLineBreaksInABodyAndABodyCleanedToOneCharacter() throws Exception {
        // The first body cleans down to the single character x, and the second has a raw newline
        // inside a paragraph that must stay.
        mRun.importFile("filtered/short.xml", String.format(HEAD, "UTF-8")
                + "<article type=\"news\"><field name=\"body\"><font>x</font></field></article>\n"
                + "<article type=\"news\"><field name=\"body\"><p>Hello\nworld</p></field></article></drasatia>");

        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        assertEquals("x", loader.getArticle(1).getFieldValue("BODY"));
        assertEquals("<p>Hello\nworld</p>", loader.getArticle(2).getFieldValue("BODY"));
    }

    @Test
    public void filesAnUnknownEncodingUnderError() throws Exception {
        // The declared encoding names no charset, so the import is expected to fail and the file
        // to be filed under error.
        File filed = mRun.importFile("filtered/odd.xml", String.format(HEAD, "x-no-such")
                + "<article type=\"news\"><field name=\"title\">T</field></article></drasatia>");

        assertEquals(mRun.dir("error"), filed.getParentFile());
    }
}
