/*
 * Imports inboxes and lists into section sport through the plug-in run rule and reads back their
 * items as source ids with pins. HEAD declares the section, article and ref build articles and
 * content-refs of source wire, and items flattens every pool of a given name into text such as "[2
 * pinned at 1, 1, 3]". The default inbox has the empty name. Each test imports several files in
 * turn, so later documents act on pools the earlier ones created.
 */
package com.drasatia.syndication.xml.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.EditableContentList;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ListPool;
import neo.xredsys.api.Section;

/**
 * Inboxes and lists dropped into the import directory of the plug-in as the start runs it.
 */
public class InboxAndListImportTest {
    /**
     * Every document repeats the section declaration first, so its inbox, list and section-refs
     * can name sport.
     */
    private static final String HEAD = "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">"
            + "<section name=\"Sport\"><unique-name>sport</unique-name></section>";
    private static final String LIST = "<list name=\"L\" unique-name=\"sport\"";

    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void storesAnInboxAndAListAndRefillsTheListOnRemove() throws Exception {
        // Article 2 is desked into sport through its section-ref, which is how it reaches the
        // default inbox checked below.
        mRun.importFile("articles.xml", HEAD + article(1, "") + article(2, "<section-ref unique-name=\"sport\" "
                + "todesk=\"desked\"/>") + "</drasatia>");
        int second = IOAPI.getAPI().getObjectLoader().getArticle("wire", "2", 1).getId();
        // The four refs name articles four ways: by source id, by source id 9 that no article has,
        // by database id pinned at position 1, and by id-ref to an article in the same document.
        // The unknown one gives one warning in the inbox and one in the list.
        String refs = "<content-ref source=\"wire\" sourceid=\"1\"/><content-ref source=\"wire\" sourceid=\"9\"/>"
                + "<content-ref dbid=\"" + second + "\" position=\"1\"/><content-ref id-ref=\"a3\"/>";
        // The replace adds id="a3" to article 3, so the id-ref in refs can reach it.
        mRun.importFile("pools.xml", HEAD + article(3, "").replace("<article", "<article id=\"a3\"")
                + "<inbox name=\"Top stories\" unique-name=\"sport\">" + refs + "</inbox>"
                + "<list name=\"Top stories\" unique-name=\"sport\">" + refs + "</list>"
                + article(4, "<section-ref unique-name=\"sport\" todesk=\"desked\"/>") + "</drasatia>");

        assertEquals(Arrays.asList("WARNING: Article not found; ignoring", "WARNING: Article not found; ignoring"),
                mRun.messages());
        // Id 9 is dropped, article 2 is first because it is pinned at 1, and articles 1 and 3
        // follow in document order.
        assertEquals("[2 pinned at 1, 1, 3]", items(sport().getInboxes(), "Top stories"));
        assertEquals("[2 pinned at 1, 1, 3]", items(sport().getLists(), "Top stories"));
        // The default inbox holds the desked articles, article 4 before article 2.
        assertEquals("[4, 2]", items(sport().getInboxes(), ""));

        mRun.importFile("again.xml", HEAD + "<list name=\"Top stories\" unique-name=\"sport\" action=\"remove\">"
                + "<content-ref source=\"wire\" sourceid=\"3\"/></list></drasatia>");

        assertEquals(1, sport().getLists().size());
        assertEquals("[3]", items(sport().getLists(), "Top stories"));
    }

    @Test
    public void prependsInDocumentOrderKeepsPinnedItemsAndUnpinsOnlyOnRemove() throws Exception {
        // The first list pins article 1 at position 1 and then adds 2 and 4.
        mRun.importFile("first.xml", HEAD + article(1, "") + article(2, "") + article(3, "") + article(4, "")
                + LIST + ">" + ref(1, " position=\"1\"") + ref(2, "") + ref(4, "") + "</list></drasatia>");
        assertEquals("[1 pinned at 1, 2, 4]", items(sport().getLists(), "L"));

        // The second import places 3 and 2 in document order ahead of 4, while 1 keeps its pin at
        // 1 and its new position 2 is ignored with a warning.
        mRun.importFile("second.xml", HEAD + LIST + ">" + ref(3, "") + ref(1, " position=\"2\"") + ref(2, "")
                + "</list></drasatia>");
        assertTrue(mRun.messages().toString(), mRun.messages().contains(
                "WARNING: urn:x-object:article:1 is already pinned and will be ignored"));
        assertEquals("[1 pinned at 1, 3, 2, 4]", items(sport().getLists(), "L"));

        mRun.importFile("third.xml", HEAD + LIST + " action=\"remove\">" + ref(4, "") + ref(1, " position=\"2\"")
                + "</list></drasatia>");
        assertEquals("[4, 1 pinned at 2]", items(sport().getLists(), "L"));
    }

    @Test
    public void anInboxWithoutNameIsTheDefaultOneAndABlankNameIsFatal() throws Exception {
        // An inbox without a name attribute fills the default inbox, the one items finds under "".
        mRun.importFile("default.xml", HEAD + article(1, "") + "<inbox unique-name=\"sport\">" + ref(1, "")
                + "</inbox></drasatia>");
        assertEquals("[1]", items(sport().getInboxes(), ""));

        // A name of only a space is fatal: the file goes to error and no further inbox is created.
        assertEquals(mRun.dir("error"), mRun.importFile("blank.xml", HEAD + "<inbox name=\" \" unique-name=\"sport\">"
                + ref(1, "") + "</inbox></drasatia>").getParentFile());
        assertEquals(1, sport().getInboxes().size());
    }

    /**
     * pChildren is inserted after the title field, for example a section-ref.
     */
    private static String article(int pNumber, String pChildren) {
        return "<article source=\"wire\" sourceid=\"" + pNumber + "\" type=\"news\"><field name=\"title\">A" + pNumber
                + "</field>" + pChildren + "</article>";
    }

    /**
     * pPosition is raw attribute text appended to the ref, for example " position=\"2\"", or empty
     * for an unpinned ref.
     */
    private static String ref(int pNumber, String pPosition) {
        return "<content-ref source=\"wire\" sourceid=\"" + pNumber + "\"" + pPosition + "/>";
    }

    private static Section sport() {
        return IOAPI.getAPI().getObjectLoader().getSectionByUniqueName(1, "sport");
    }

    /** @return the pool's items as source ids of the articles, with their pins */
    private static String items(Collection<ListPool> pPools, String pName) throws Exception {
        List<String> items = new ArrayList<String>();
        for (ListPool pool : pPools) {
            if (pool.getName().equals(pName)) {
                // Pools of the same name are concatenated in collection order, each in its handle
                // order.
                for (EditableContentList.Handle handle : pool.getContentList().getItems().getHandles()) {
                    // The handle holds an article id that is narrowed to int for the loader; the
                    // entry shows the source id and, only for pinned handles, the priority.
                    String sourceId = IOAPI.getAPI().getObjectLoader().getArticle((int) handle.getArticleId())
                            .getSourceId();
                    items.add(sourceId + (handle.isPinned() ? " pinned at " + handle.getPriority() : ""));
                }
            }
        }
        return items.toString();
    }
}
