/*
 * Drives article imports through the plug-in run rule and checks what the object loader, type
 * manager, repository and storage hold afterwards. Documents are built from HEAD, the article
 * helper and full, which uses each kind of element and field value the tests cover. importArticles
 * wraps them and returns where the file was filed. Articles are found by source wire and source id
 * in publication news, not by database id. Feedback text is read from the importer of the
 * XMLImportService component. The count from getObjects(1) matches the number of articles each
 * test stores.
 */
package com.drasatia.syndication.xml.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.domain.Link;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.storage.Storage;
import com.drasatia.syndication.PluginRun;
import com.drasatia.syndication.xml.ImportMessage;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.XMLImportService;
import com.drasatia.syndication.xml.util.DateConverterUtil;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Repository;
import neo.xredsys.api.Section;
import neo.xredsys.api.Type;
import neo.xredsys.api.TypeManager;

/**
 * Articles dropped into the import directory of the plug-in as the start runs it.
 */
public class ContentImportHandlerTest {
    /**
     * Opens the import root in the 2009 import namespace; importArticles adds the closing tag.
     */
    private static final String HEAD = "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">\n";

    @Rule
    public PluginRun mRun = new PluginRun();

    /**
     * Source id and state are spliced in raw, so a caller adds attributes by closing the quote:
     * "1\" update-action=\"dont" yields sourceid="1" update-action="dont". The publish date is the
     * same for every article.
     */
    private static String article(String pSourceId, String pState, String pFields) {
        return "<article source=\"wire\" sourceid=\"" + pSourceId + "\" type=\"news\" state=\"" + pState + "\""
                + " publishdate=\"2011-05-01 10:00\">\n" + pFields + "\n</article>\n";
    }

    /**
     * Joins the articles in order between HEAD and the closing root tag and returns the filed
     * source file.
     */
    private File importArticles(String pName, String... pArticles) throws Exception {
        return mRun.importFile(pName, HEAD + String.join("", pArticles) + "</drasatia>");
    }

    /**
     * Looks the article up by its external key in publication news, so the same call finds it
     * again after an update.
     */
    private Article article(String pSourceId) {
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        return loader.getArticle("wire", pSourceId, loader.getPublication("news").getId());
    }

    /**
     * Maps each ImportMessage of the service's import feedback to its text, in the order the
     * feedback holds them.
     */
    private List<String> messages() {
        XMLImportService service = (XMLImportService) mRun.component("/com/drasatia/syndication/XMLImportService");
        return service.getImporter().getImportFeedback().getMessages().stream()
                .map(ImportMessage::getMessage).collect(Collectors.toList());
    }

    /**
     * Builds a published article with a home section, a sport section created if missing, and a
     * desk section per source id created with both layouts. It also gives an update element
     * pointing at itself, priority, URI, creator and author. Its fields cover rich HTML, an
     * enumerated value, a list, a nested factbox, a date, a number wrapped in newlines, a boolean
     * and a URI padded with spaces, a schedule in its own namespace, and an image named by a file
     * the test places in the import directory.
     */
    private static String full(String pSourceId) {
        return article(pSourceId, "published",
                "  <section-ref unique-name=\"news-default\" home-section=\"true\"/>\n"
                + "  <section-ref unique-name=\"sport\" name=\"Sport\" create=\"true\"/>\n  <section-ref unique-name=\"desk"
                + pSourceId + "\" name=\"Desk " + pSourceId + "\" create=\"true\" sectionLayout=\"Default section\""
                + " articleLayout=\"Default article\"/>\n  <update source=\"wire\" sourceid=\"" + pSourceId + "\"/>\n"
                + "  <priority value=\"2\"/>\n  <uri>news/budget-" + pSourceId + "</uri>\n"
                + "  <creator username=\"admin\"/>\n  <author first-name=\"Ada\" last-name=\"Lovelace\"/>\n"
                + "  <field name=\"title\">Budget " + pSourceId + "</field>\n"
                + "  <field name=\"body\"><p>See <a href=\"http://example.com/report\">the <b>report</b></a>.</p></field>\n"
                + "  <field name=\"category\"><value>sport</value></field>\n"
                + "  <field name=\"keywords\">\n    <value>budget</value>\n    <value>tax</value>\n  </field>\n"
                + "  <field name=\"factbox\">\n    <field name=\"heading\">Facts</field>\n"
                + "    <field name=\"text\">Many</field>\n  </field>\n"
                + "  <field name=\"eventdate\">2011-05-02 12:30</field>\n"
                + "  <field name=\"wordcount\">\n    120\n  </field>\n"
                + "  <field name=\"breaking\"> true </field>\n  <field name=\"website\"> http://example.com/ </field>\n"
                + "  <field name=\"schedule\"><schedule xmlns=\"http://xmlns.drasatia.com/2011/schedule\">"
                + "<event start=\"2011-05-01T10:00\">Premiere</event></schedule></field>\n"
                + "  <field name=\"image\">" + pSourceId + ".png</field>");
    }

    @Test
    public void importsArticlesWithFieldsSectionsCreatorAuthorAndBinaryThenUpdatesThem() throws Exception {
        // Holds the ids from the first run so the second run can check that the same articles were
        // updated rather than new ones added.
        int[] ids = new int[2];
        for (int run = 0; run < 2; run++) {
            // The images are written again before each run, since after a run the test finds them
            // in archive.
            for (String name : new String[] {"1.png", "2.png"}) {
                mRun.dir("import").mkdirs();
                ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(mRun.dir("import"), name));
            }
            // A different file name per run; both runs import the same two articles.
            File archived = importArticles("articles" + run + ".xml", full("1"), full("2"));

            assertEquals(mRun.dir("archive"), archived.getParentFile());
            TypeManager types = IOAPI.getAPI().getTypeManager();
            Type creator = types.getType(Type.PersonArticleRoleType, "creator");
            Type author = types.getType(Type.PersonArticleRoleType, "author");
            Section sport = IOAPI.getAPI().getObjectLoader()
                    .getSectionByUniqueName(article("1").getOwnerPublicationId(), "sport");
            Storage storage = (Storage) mRun.component("/com/drasatia/storage/Storage");
            for (int i = 0; i < 2; i++) {
                Article a = article(String.valueOf(i + 1));
                // On run 0 anything passes. On run 1 the id must equal the one recorded in run 0.
                assertTrue(run == 0 || ids[i] == a.getId());
                ids[i] = a.getId();
                assertEquals("published", a.getState().getName());
                assertEquals(2, a.getPriority());
                assertEquals("news/budget-" + (i + 1), a.getRelativeURI().toString());
                assertEquals("news-default", a.getHomeSection().getUniqueName());
                assertTrue(Arrays.asList(a.getSections()).contains(sport));
                Section desk = IOAPI.getAPI().getObjectLoader().getSectionByUniqueName(a.getOwnerPublicationId(), "desk" + (i + 1));
                assertEquals("Default section/Default article", desk.getLayoutName() + "/" + desk.getArticleLayoutName());
                assertEquals("<p>See <a href=\"http://example.com/report\">the <b>report</b></a>.</p>", a.getFieldValue("body"));
                assertEquals("sport", a.getFieldValue("category"));
                assertEquals(Arrays.asList("budget", "tax"), a.getFieldValue("keywords"));
                assertEquals("Facts", ((Map<?, ?>) a.getFieldValue("factbox")).get("heading"));
                assertEquals(DateConverterUtil.toDate("2011-05-02 12:30"), a.getFieldValue("eventdate"));
                // The value was 120 wrapped in newlines and indentation, yet it is expected as a
                // number.
                assertEquals(120, ((Number) a.getFieldValue("wordcount")).intValue());
                assertEquals(Boolean.TRUE, a.getFieldValue("breaking"));
                assertEquals(URI.create("http://example.com/"), a.getFieldValue("website"));
                assertEquals("Premiere", ((Schedule) a.getFieldValue("schedule")).getEntries().get(0).getText());
                assertEquals("admin", a.getPersonRoleKeepers(creator)[0].getUserName());
                assertEquals("Lovelace", a.getPersonRoleKeepers(author)[0].getSurName());
                // The image field is expected to become a Link whose href the storage component
                // resolves to non-empty content.
                assertTrue(storage.get(((Link) a.getFieldValue("image")).getHref(), null).getLength() > 0);
            }
            // Two articles after both runs, so the update path adds none.
            assertEquals(2, Repository.getInstance().getObjects(1).size());
            // This count stays at 4 on both runs, so the second import adds none of these objects
            // either.
            assertEquals(4, Repository.getInstance().getObjects(4).size());
            assertTrue(new File(mRun.dir("archive"), "1.png").exists() && new File(mRun.dir("archive"), "2.png").exists());
        }
    }

    @Test
    public void createsUnknownArticlesAndLeavesKnownOnesAloneWithUpdateActionDontOrAddsAnotherWithNew() throws Exception {
        importArticles("first.xml", article("1", "draft", "<field name=\"title\">Old</field>"));
        int id = article("1").getId();

        // Against existing article 1, update-action dont leaves it alone and update-action new
        // adds a twin. Article 3 is new, so the total reaches 1 + 1 + 1 = 3.
        importArticles("second.xml",
                article("1\" update-action=\"dont", "draft", "<field name=\"title\">New</field>"),
                article("1\" update-action=\"new", "draft", "<field name=\"title\">Twin</field>"),
                article("3", "draft", "<field name=\"title\">Other</field>"));

        // Lookup by source id still returns the original, unchanged and under the same id, not the
        // twin.
        assertEquals("Old", article("1").getTitle());
        assertEquals(id, article("1").getId());
        // The first feedback message comes from the skipped update; the message list itself is the
        // assertion text, for a readable failure.
        assertTrue(messages().get(0), messages().get(0).startsWith("Article exists, will not update."));
        assertEquals("Other", article("3").getTitle());
        assertEquals(3, Repository.getInstance().getObjects(1).size());
    }

    @Test
    public void updatesTheArticleFoundBySourceWhenItsDbidIsUnknown() throws Exception {
        importArticles("first.xml", article("1", "draft", "<field name=\"title\">Old</field>"));

        // dbid 999999 matches no stored article, so the handler is expected to fall back to the
        // source id and update article 1 in place, keeping the count at 1.
        importArticles("second.xml", article("1\" dbid=\"999999", "draft", "<field name=\"title\">New</field>"));

        assertEquals("New", article("1").getTitle());
        assertEquals(1, Repository.getInstance().getObjects(1).size());
    }

    @Test
    public void storesAnUnknownStateAsDraftWithAWarning() throws Exception {
        // A misspelt state does not fail the file: it is archived, one warning is given and the
        // article is stored as draft.
        File archived = importArticles("state.xml", article("1", "publishd", "<field name=\"title\">T</field>"));

        assertEquals(mRun.dir("archive"), archived.getParentFile());
        assertEquals(Arrays.asList("State publishd does not exists. Using draft."), messages());
        assertEquals("draft", article("1").getState().getName());
    }

    @Test
    public void skipsAnUndefinedFieldOnlyWhenConfiguredTo() throws Exception {
        // The undefined field holds several child elements, so skipping it must pass over its
        // whole subtree and still read wordcount after it.
        String fields = "<field name=\"title\">T</field><field name=\"nosuch\"><p>a</p><p>b</p></field><field name=\"wordcount\">7</field>";
        File refused = importArticles("refused.xml", article("1", "draft", fields));

        // By default an undefined field refuses the whole file: it goes to error and no article is
        // stored.
        assertEquals(mRun.dir("error"), refused.getParentFile());
        assertEquals(0, Repository.getInstance().getObjects(1).size());

        ((XMLImportConfiguration) mRun.component("/com/drasatia/syndication/import/Default")).setIgnoreUndefinedFields(true);
        File ignored = importArticles("ignored.xml", article("1", "draft", fields));

        assertEquals(mRun.dir("archive"), ignored.getParentFile());
        // The warning reports the field name upper-cased.
        assertEquals(Arrays.asList("Undefined field with name \"NOSUCH\". The field will be ignored."), messages());
        assertEquals(7, ((Number) article("1").getFieldValue("wordcount")).intValue());
    }

    @Test
    public void stagesAnArticleBesideItsPublishedVersionInAPublicationThatStages() throws Exception {
        // Dropped into the migration/weekly directory: two articles with the same source id, the
        // second marked staged.
        mRun.drop("migration/weekly", "staged.xml", HEAD + article("5", "published", "<field name=\"title\">Live</field>")
                + article("5\" staged=\"true", "published", "<field name=\"title\">Next</field>") + "</drasatia>");

        // awaitFiled returns where that directory's import filed the file, its own archive here.
        assertEquals(mRun.dir("migration/weekly/archive"), mRun.awaitFiled("migration/weekly/", "staged.xml").getParentFile());
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        Article staged = loader.getArticle("wire", "5", loader.getPublication("weekly").getId());
        assertEquals("Next", staged.getTitle());
        // The stored article carries the staged title, and its published variant keeps the first
        // one.
        assertEquals("Live", staged.getPublishedVariant().getTitle());
    }

    @Test
    public void storesABinaryNamedByAFileURIWithAnEscape() throws Exception {
        // A space in the name makes toURI escape it as %20, so the handler has to decode the URI
        // to find the file.
        File png = new File(mRun.dir("import"), "my photo.png");
        png.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        importArticles("escaped.xml", article("1", "draft", "<field name=\"image\">" + png.toURI() + "</field>"));

        assertTrue(article("1").getFieldValue("image") instanceof Link);
        // The binary is moved to archive under its unescaped name.
        assertTrue(new File(mRun.dir("archive"), "my photo.png").exists());
    }
}
