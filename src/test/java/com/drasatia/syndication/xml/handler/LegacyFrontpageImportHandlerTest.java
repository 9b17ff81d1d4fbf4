/*
 * Imports legacy frontpage elements through the plug-in run rule and checks the index pages of
 * section sport. HEAD, SETUP and the describe, messages, sport and summary helpers are taken from
 * SectionPageImportHandlerTest. Articles of source w with ids 1 and 2 are referenced here but not
 * defined, and the tests expect SETUP to supply them. Each test imports a first document starting
 * with SETUP and then one or more starting with HEAD, so later frontpages act on pages the first
 * import made.
 */
package com.drasatia.syndication.xml.handler;

import static com.drasatia.syndication.xml.handler.SectionPageImportHandlerTest.HEAD;
import static com.drasatia.syndication.xml.handler.SectionPageImportHandlerTest.SETUP;
import static com.drasatia.syndication.xml.handler.SectionPageImportHandlerTest.describe;
import static com.drasatia.syndication.xml.handler.SectionPageImportHandlerTest.messages;
import static com.drasatia.syndication.xml.handler.SectionPageImportHandlerTest.sport;
import static com.drasatia.syndication.xml.handler.SectionPageImportHandlerTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.domain.index.Group;
import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.IndexPage;

/**
 * Legacy frontpages on the example configuration's grid layout "frontpage" (placement 1 in area
 * main, 2 in side), and published articles placed on the active page by priority.
 */
public class LegacyFrontpageImportHandlerTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void replacesTheActivePageAndPlacesPublishedArticlesOnIt() throws Exception {
        // Gives sport an active page named Front, whose id is kept to show that the frontpage
        // replaces it.
        mRun.importFile("page.xml", SETUP + "<section-page unique-name='sport' name='Front' layout-name='frontpage'>"
                + "<area name='main'><content-ref source='w' sourceid='1'/></area></section-page></drasatia>");
        int oldPage = sport().getActiveIndexPage().getId();
        // Placement 2 puts article 1 in side and placement 1 puts article 2 in main. Article 3 is
        // published to sport with priority 1 and lands in main after article 2.
        mRun.importFile("front.xml", HEAD + "<frontpage uniqueName='sport' layoutname='frontpage'>"
                + "<articleref source='w' sourceid='1' placement='2'/>"
                + "<articleref source='w' sourceid='2' placement='1'/></frontpage>"
                + "<article source='w' sourceid='3' type='news'><field name='title'>Three</field>"
                + "<section-ref unique-name='sport' todesk='published' priority='1'/></article></drasatia>");

        assertEquals("[]", messages(mRun).toString());
        Collection<IndexPage> pages = sport().getIndexPages();
        // Only one page remains, so replacing does not keep the old page beside the new one.
        assertEquals(1, pages.size());
        IndexPage page = pages.iterator().next();
        // The new page carries over the old page's name and becomes active under a new id.
        assertEquals("Front", page.getName());
        assertEquals(page.getId(), sport().getActiveIndexPage().getId());
        assertNotEquals(oldPage, page.getId());
        Group group = page.getElements();
        assertEquals("[article:2, article:3]", describe(group.getArea("main")));
        assertEquals("[article:1]", describe(group.getArea("side")));
        // Two is the title of article 2, the first item in main.
        assertEquals("Two", summary(group.getArea("main"), 0));
    }

    @Test
    public void replacesInPlaceWithoutReplaceActiveAndAddsAPageForActionNew() throws Exception {
        // With replaceactive false the frontpage edits the active page in place: side loses
        // article 1, main gains article 2, and the page keeps its name and count.
        mRun.importFile("page.xml", SETUP + "<section-page unique-name='sport' name='Front' layout-name='frontpage'>"
                + "<area name='side'><content-ref source='w' sourceid='1'/></area></section-page>"
                + "<frontpage uniqueName='sport' replaceactive='false'>"
                + "<articleref source='w' sourceid='2' placement='1'/></frontpage></drasatia>");
        assertEquals(1, sport().getIndexPages().size());
        IndexPage page = sport().getActiveIndexPage();
        assertEquals("Front", page.getName());
        assertEquals("[article:2]", describe(page.getElements().getArea("main")));
        assertEquals("[]", describe(page.getElements().getArea("side")));

        // action new adds a second page and makes it active. The test checks only that its name
        // starts with Sport 20.
        mRun.importFile("new.xml", HEAD + "<frontpage uniqueName='sport' action='new' layoutname='frontpage'>"
                + "<articleref source='w' sourceid='1' placement='2'/></frontpage></drasatia>");
        assertEquals(2, sport().getIndexPages().size());
        assertTrue(sport().getActiveIndexPage().getName().startsWith("Sport 20"));
        assertEquals("[article:1]", describe(sport().getActiveIndexPage().getElements().getArea("side")));
    }

    @Test
    public void createsThePageForASectionWithoutActivePageAtItsActivateDate() throws Exception {
        // sport has no active page yet, so the frontpage creates one carrying the given activate
        // date.
        mRun.importFile("front.xml", SETUP + "<frontpage uniqueName='sport' layoutname='frontpage'"
                + " activatedate='2099-01-01 00:00:00'><articleref source='w' sourceid='1' placement='1'/></frontpage>"
                + "</drasatia>");
        assertEquals("[]", messages(mRun).toString());
        assertEquals(Timestamp.valueOf("2099-01-01 00:00:00"),
                sport().getIndexPages().iterator().next().getActivateDate());

        // The in-place edit is expected to leave only article 2 in main of the page the section
        // reports active.
        mRun.importFile("again.xml", HEAD + "<frontpage uniqueName='sport' replaceactive='false'"
                + " layoutname='frontpage'><articleref source='w' sourceid='2' placement='1'/></frontpage></drasatia>");
        assertEquals("[article:2]", describe(sport().getActiveIndexPage().getElements().getArea("main")));
    }
}
