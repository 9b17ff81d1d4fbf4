/*
 * Imports one .feed document whose two body fields carry escaped HTML marked type html. The first
 * body parses once unescaped, so it is expected to be stored as markup, with br closed and font
 * stripped. The second leaves p and b open, so the test expects it stored as text, with angle
 * brackets escaped as entities instead.
 */
package com.drasatia.syndication.xml.filter.fieldcleaner;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;

/**
 * Escaped HTML in <code>type="html"</code> fields, cleaned and stored as markup by the
 * HTMLCleanupSAXFilter the example configuration sets for <code>.feed</code> files.
 */
public class HTMLCleanupSAXFilterTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void storesCleanedHtmlAsMarkupAndFallsBackToTextWhenItDoesNotParse() throws Exception {
        // The .feed extension, not the content, selects this filter. The document has no XML
        // declaration.
        File archived = mRun.importFile("filtered/wire.feed",
                "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">"
                + "<article source=\"feed\" sourceid=\"1\" type=\"news\"><field name=\"title\">Klar</field>"
                + "<field name=\"body\" type=\"html\">&lt;p>Hei&lt;br>på &lt;font color=\"red\">deg&lt;/font>&lt;/p></field>"
                + "</article><article source=\"feed\" sourceid=\"2\" type=\"news\"><field name=\"title\">Brutt</field>"
                + "<field name=\"body\" type=\"html\">&lt;p>Hei &lt;b>på deg</field></article></drasatia>");

        assertEquals(mRun.dir("archive"), archived.getParentFile());
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        assertEquals("<p>Hei<br></br>på deg</p>", loader.getArticle(1).getFieldValue("BODY"));
        // Fallback text escapes > as &gt; as well, though the input escaped only <.
        assertEquals("&lt;p&gt;Hei &lt;b&gt;på deg", loader.getArticle(2).getFieldValue("BODY"));
    }
}
