/*
 * Runs section-page imports through the plug-in rule and checks the stored active index page of
 * the section with unique name sport in the news publication. Each test imports XML built from
 * HEAD and SETUP, then reads the page back through sport(). describe() flattens an area into one
 * string, so a single assertion checks both the order and the kind of every element. messages()
 * reads the feedback of the latest import from the import service, so it has to be called after
 * the import it checks.
 */
package com.drasatia.syndication.xml.handler;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.syndication.PluginRun;
import com.drasatia.syndication.xml.ImportMessage;
import com.drasatia.syndication.xml.XMLImportService;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IndexPage;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Section;

/**
 * Section pages imported through the plug-in as the start runs it, on the example configuration's
 * page layouts "frontpage" (areas main and side, options title and style="plain") and "bare" (area
 * only, no options) and group type "two-columns" (areas left and right).
 */
public class SectionPageImportHandlerTest {
    /**
     * HEAD opens the root element without closing it; every import string appends its own body and
     * the closing root tag.
     */
    static final String HEAD = "<drasatia xmlns='http://xmlns.drasatia.com/2009/import' version='2.0'>";
    /** The root element, a section "sport" and two articles w/1 and w/2. */
    static final String SETUP = HEAD + "<section name='Sport'><unique-name>sport</unique-name></section>"
            + "<article source='w' sourceid='1' type='news'><field name='title'>One</field></article>"
            + "<article source='w' sourceid='2' type='news'><field name='title'>Two</field></article>";

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own PluginRun.
     */
    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void storesThePageWithTeasersListGroupAndOptionsSkippingAMissingArticle() throws Exception {
        // The content-ref with sourceid 99 has no article behind it, so it is expected to be
        // skipped with a warning. That leaves four elements in main: two teasers, the list and the
        // group.
        mRun.importFile("page.xml", SETUP + "<list name='Top' unique-name='sport'/>"
                + "<section-page unique-name='sport' name='Front' layout-name='frontpage'"
                + " activatedate='2020-01-31 08:00:00'><options><field name='title'>Sport</field></options>"
                + "<area name='main'><content-ref source='w' sourceid='1'><field name='title'>Big</field></content-ref>"
                + "<content-ref source='w' sourceid='99'><field name='title'>Gone</field></content-ref>"
                + "<content-ref source='w' sourceid='2'/><list-ref unique-name='sport' name='Top'/>"
                + "<group name='two-columns'><area name='left'><content-ref source='w' sourceid='2'/></area></group>"
                + "</area></section-page></drasatia>");

        // Exactly one message is expected, and it comes from the skipped reference 99.
        assertEquals("[WARNING Article not found; ignoring]", messages(mRun).toString());
        IndexPage page = sport().getActiveIndexPage();
        assertEquals("Front", page.getName());
        // The activatedate attribute is read in the form Timestamp.valueOf accepts.
        assertEquals(Timestamp.valueOf("2020-01-31 08:00:00"), page.getActivateDate());
        assertEquals("Sport", page.getElements().getOptions().get("title"));
        // The import sets only title, so style must come from the layout's default option.
        assertEquals("plain", page.getElements().getOptions().get("style"));
        Area main = page.getElements().getArea("main");
        // The list's URI is not known in advance, so it is read from the section and cut with the
        // same substring(13) that describe uses; this makes the strings comparable.
        String list = sport().getLists().iterator().next().getHashKey().toURI().toString();
        // The order follows the XML: article 1, then article 2 (99 dropped), then the list, then
        // the group named by its descriptor.
        assertEquals("[article:1, article:2, " + list.substring(13) + ", two-columns]", describe(main));
        // The field inside the content-ref overrides the summary title, giving Big instead of the
        // article's title One.
        assertEquals("Big", summary(main, 0));
        // Index 3 is the group (0 and 1 are teasers, 2 is the list). It is cast to Group to reach
        // its left area.
        assertEquals("[article:2]", describe(((Group) main.getProperties().get(3).getValue()).getArea("left")));
    }

    @Test
    public void replaceRefillsTheNamedAreasAndRemoveStartsFromAnEmptyGroup() throws Exception {
        // The first page fills both main and side; the second, with action replace, names only
        // main.
        mRun.importFile("page.xml", SETUP + "<section-page unique-name='sport' name='Front' layout-name='frontpage'>"
                + "<area name='main'><content-ref source='w' sourceid='1'/></area>"
                + "<area name='side'><content-ref source='w' sourceid='2'/></area></section-page>"
                + "<section-page unique-name='sport' name='Front' action='replace'>"
                + "<area name='main'><content-ref source='w' sourceid='2'/></area></section-page></drasatia>");
        Group group = sport().getActiveIndexPage().getElements();
        // Replace refills main only; side keeps article 2 from the first page.
        assertEquals("[article:2]", describe(group.getArea("main")));
        assertEquals("[article:2]", describe(group.getArea("side")));

        // The articles already exist from the first import, so HEAD alone is enough. After remove,
        // main holds only article 1 and side is empty, so the page is rebuilt from an empty group
        // rather than edited.
        mRun.importFile("remove.xml", HEAD + "<section-page unique-name='sport' name='Front' action='remove'>"
                + "<area name='main'><content-ref source='w' sourceid='1'/></area></section-page></drasatia>");
        group = sport().getActiveIndexPage().getElements();
        assertEquals("[article:1]", describe(group.getArea("main")));
        assertEquals("[]", describe(group.getArea("side")));

        // Area nowhere is not in the layout. Since main still holds article 1 afterwards, the
        // whole page is refused, including its valid main area.
        mRun.importFile("bad.xml", HEAD + "<section-page unique-name='sport' name='Front'><area name='main'>"
                + "<content-ref source='w' sourceid='2'/></area><area name='nowhere'/></section-page></drasatia>");
        assertEquals("[article:1]", describe(sport().getActiveIndexPage().getElements().getArea("main")));
    }

    @Test
    public void storesAPageOnALayoutWithoutOptions() throws Exception {
        // The bare layout has no options, so the import sends no options element.
        mRun.importFile("page.xml", SETUP + "<section-page unique-name='sport' name='Bare' layout-name='bare'>"
                + "<area name='only'><content-ref source='w' sourceid='1'/></area></section-page></drasatia>");
        assertEquals("[article:1]", describe(sport().getActiveIndexPage().getElements().getArea("only")));
    }

    /** @return the messages of the last import, as "TYPE text" */
    static List<String> messages(PluginRun pRun) {
        List<String> messages = new ArrayList<String>();
        // The service is looked up by component path each time, so it always reflects the last
        // import run.
        for (ImportMessage message : ((XMLImportService) pRun.component("/com/drasatia/syndication/XMLImportService"))
                .getImporter().getImportFeedback().getMessages()) {
            messages.add(message.getType() + " " + message.getMessage());
        }
        return messages;
    }

    static Section sport() {
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        return loader.getSectionByUniqueName(loader.getPublication("news").getId(), "sport");
    }

    /** @return the title in the summary of the area's teaser at that index */
    static Object summary(Area pArea, int pIndex) {
        // The index counts every element of the area, not only teasers; a non-teaser at that index
        // fails the cast.
        return ((Teaser) pArea.getProperties().get(pIndex).getValue()).getSummary().getProperty("title");
    }

    /** @return the area's elements: "article:ID" for teasers, "pool:ID" for lists, group names */
    static String describe(Area pArea) {
        List<String> elements = new ArrayList<String>();
        for (Property<Element> property : pArea) {
            Element element = property.getValue();
            // Teasers are named by their content link and lists by their list URI, both with the
            // first 13 characters cut. Any other element, such as a group, is named by its
            // descriptor.
            elements.add(element instanceof Teaser ? ((Teaser) element).getSummary().getContentLink().getHref()
                    .toString().substring(13) : element instanceof ListTeaser
                    ? ((ListTeaser) element).getListURI().toString().substring(13)
                    : element.getDescriptor().getName());
        }
        return elements.toString();
    }
}
