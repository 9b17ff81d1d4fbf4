/*
 * Imports a section page that holds a content-ref, a list-ref and a two-column group, and waits
 * for its export as indexpage_1.xml. The export is then imported again and must produce no
 * messages. Editing an area's options through an IndexPageTransaction must trigger a new export
 * that carries the option.
 */
package com.drasatia.syndication.xml.exporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.domain.index.Group;
import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IndexPageTransaction;
import neo.xredsys.api.ObjectLoader;

/**
 * Section pages exported by the plug-in as the start runs it, on the example configuration's page
 * layout "frontpage" and group type "two-columns".
 */
public class SectionPageExporterTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void exportsTheImportedPageAsImportXmlThatImportsAgain() throws Exception {
        // The page sets only area main and group area left, and gives no style option for the page
        // itself.
        mRun.importFile("page.xml", "<drasatia xmlns='http://xmlns.drasatia.com/2009/import' version='2.0'>"
                + "<section name='Sport'><unique-name>sport</unique-name></section>"
                + "<article source='w' sourceid='1' type='news'><field name='title'>One</field></article>"
                + "<article source='w' sourceid='2' type='news'><field name='title'>Two</field></article>"
                + "<list name='Top' unique-name='sport'/><section-page unique-name='sport' name='Front'"
                + " layout-name='frontpage' activatedate='2020-01-31 08:00:00'><options><field name='title'>Sport"
                + "</field></options><area name='main'><content-ref source='w' sourceid='1'><field name='title'>Big"
                + "</field><options><field name='style'>big</field></options></content-ref>"
                + "<list-ref unique-name='sport' name='Top'/><group name='two-columns'"
                + " label='Pair'><area name='left'><content-ref source='w' sourceid='2'/></area></group></area>"
                + "</section-page></drasatia>");

        // Waiting for the closing root tag means the export is read only once it is complete.
        String xml = mRun.awaitExport("indexpage_1.xml", "</drasatia>");
        // The export adds what the import left out: the style=plain page option, the empty areas
        // right and side, number-of-items="1" on the list-ref, and a trailing .0 on activatedate.
        assertTrue(xml, xml.contains("<section-page source=\"drasatia\" sourceid=\"5\" exported-dbid=\"5\""
                + " unique-name=\"sport\" name=\"Front\" layout-name=\"frontpage\" activatedate=\"2020-01-31 08:00:00.0\">"
                + "<options><field name=\"title\">Sport</field><field name=\"style\">plain</field></options>"
                + "<area name=\"main\"><content-ref source=\"w\" sourceid=\"1\" exported-dbid=\"1\"><field name=\"title\">"
                + "Big</field><options><field name=\"style\">big</field></options></content-ref>"
                + "<list-ref source=\"drasatia\" sourceid=\"5\" exported-dbid=\"5\""
                + " unique-name=\"sport\" name=\"Top\" number-of-items=\"1\"/><group name=\"two-columns\" label=\"Pair\">"
                + "<area name=\"left\"><content-ref source=\"w\" sourceid=\"2\" exported-dbid=\"2\"/></area>"
                + "<area name=\"right\"/></group></area><area name=\"side\"/></section-page>"));

        // Re-importing the export is expected to file it in the archive and to log no message at
        // all.
        assertEquals(mRun.dir("archive"), mRun.importFile("again.xml", xml).getParentFile());
        assertEquals(Collections.emptyList(), mRun.messages());

        // An option on an area whose layout describes none is exported as a plain field.
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        // The active page is locked before its element tree is changed. The tree is then set back,
        // saved with update and the lock released in that order.
        IndexPageTransaction page = loader.getSectionByUniqueName(loader.getPublication("news").getId(), "sport")
                .getActiveIndexPage().lock();
        Group root = page.getElements();
        root.getArea("side").getOptions().put("style", "wide");
        page.setElements(root);
        page.update();
        page.release();
        // The new export must show the option of side as a field inside options.
        mRun.awaitExport("indexpage_1.xml", "<area name=\"side\"><options><field name=\"style\">wide</field></options></area>");
    }
}
