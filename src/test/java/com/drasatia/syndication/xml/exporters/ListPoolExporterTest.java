/*
 * Imports a section, two articles, a list and an inbox, then waits for pool_6.xml and pool_7.xml
 * with their expected XML. Each export is imported again and must raise no ERROR or FATAL
 * messages. A removal from the list is then expected to bring a new export of pool_6.xml.
 */
package com.drasatia.syndication.xml.exporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

/**
 * Lists and inboxes exported by the plug-in as the start runs it, on import and on each change of
 * their items.
 */
public class ListPoolExporterTest {
    /**
     * The root element that opens each hand-written import document in this test.
     */
    private static final String HEAD = "<drasatia xmlns='http://xmlns.drasatia.com/2009/import' version='2.0'>";
    /**
     * The first %s and %1$s both take argument 1 and the last %s takes argument 2. For example,
     * format(ITEM, 2, " position=\"1\"") gives sourceid="2" exported-dbid="2" position="1".
     */
    private static final String ITEM = "<content-ref source=\"w\" sourceid=\"%s\" exported-dbid=\"%1$s\"%s/>";

    @Rule
    public PluginRun mRun = new PluginRun();

    /** Pools 1-5 are the default inboxes of the sections news, Default, weekly, its Default and sport (5). */
    @Test
    public void exportsListsAndInboxesWithTheirItemsAsImportXmlThatImportsAgain() throws Exception {
        mRun.importFile("pools.xml", HEAD + "<section name='Sport'><unique-name>sport</unique-name></section>"
                + "<article source='w' sourceid='1' type='news'/><article source='w' sourceid='2' type='news'/>"
                + "<list name='Top' unique-name='sport'><content-ref source='w' sourceid='1'/>"
                + "<content-ref source='w' sourceid='2' position='1'/></list>"
                + "<inbox name='In' unique-name='sport'><content-ref source='w' sourceid='2'/></inbox></drasatia>");
        // The attributes both exported pools share. It ends at name= so that each expectation can
        // append its own quoted name.
        String pools = "source=\"drasatia\" sourceid=\"5\" exported-dbid=\"5\" unique-name=\"sport\" name=";

        // The exported list puts item 2, which carries position 1, before item 1, although the
        // import listed item 1 first.
        String[] exported = {mRun.awaitExport("pool_6.xml", "<list " + pools + "\"Top\">"
                + String.format(ITEM, 2, " position=\"1\"") + String.format(ITEM, 1, "") + "</list>"),
                mRun.awaitExport("pool_7.xml", "<inbox " + pools + "\"In\">" + String.format(ITEM, 2, "") + "</inbox>")};
        for (int i = 0; i < exported.length; i++) {
            // A re-imported export is expected to land in the archive directory.
            assertEquals(mRun.dir("archive"), mRun.importFile("again" + i + ".xml", exported[i]).getParentFile());
            assertFalse(mRun.messages().toString(), mRun.messages().toString().matches(".*(ERROR|FATAL).*"));
        }

        // After the removal, pool_6.xml is expected again with a single content-ref for source id
        // 1 right after the list's name.
        mRun.importFile("remove.xml", HEAD + "<list name='Top' unique-name='sport' action='remove'>"
                + "<content-ref source='w' sourceid='1'/></list></drasatia>");
        mRun.awaitExport("pool_6.xml", "name=\"Top\">" + String.format(ITEM, 1, "") + "</list>");
    }
}
