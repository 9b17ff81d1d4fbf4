/*
 * Tests the export manager in two ways. Through a running plug-in, saves trigger exports into the
 * run's export directory. Directly, a hand-built configuration with a recording writer shows which
 * objects, and which article variants, each event exports. The first test round-trips: exported
 * import XML, imported again, updates the same article instead of creating one. The helpers
 * exports and variants feed one event at a time and collect the outcomes, with a null event
 * standing for an export on request.
 */
package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.FieldValue;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Repository;

/**
 * Exports of the plug-in as the start runs it: on the engine's events and on request.
 */
public class ExportManagerTest {
    /**
     * Root element of the import documents; the exports below must write the same two attributes
     * in the opposite order.
     */
    private static final String HEAD = "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">";
    /**
     * Component path of the default export configuration.
     */
    private static final String EXPORT = "/com/drasatia/syndication/export/Default";

    @Rule
    public PluginRun mRun = new PluginRun();

    /**
     * Looks up imported objects by source, source id and publication 1.
     */
    private final ObjectLoader mLoader = IOAPI.getAPI().getObjectLoader();

    @Test
    public void exportsImportedObjectsAsImportXmlThatImportsAgainAsUpdate() throws Exception {
        File picture = new File(mRun.dir("."), "pic.png");
        FileUtils.writeByteArrayToFile(picture, new byte[] {1, 2, 3});
        // One document covers each exported kind (a section, a user and two articles) and each
        // field value shape: plain and rich text, number, boolean, date, multi-value, nested
        // field, schedule, link and collection.
        mRun.importFile("all.xml", HEAD
                + "<section name=\"Sport\" source=\"feed\" sourceid=\"s1\"><unique-name>sport</unique-name></section>"
                + "<user source=\"hr\" sourceid=\"u1\" username=\"jdoe\"><field name=\"first-name\">Jane</field></user>"
                + "<article source=\"wire\" sourceid=\"a1\" type=\"news\" state=\"published\">"
                + "<section-ref unique-name=\"sport\" home-section=\"true\"/><field name=\"title\">Hello</field>"
                + "<field name=\"body\"><p>Some <b>text</b></p></field><field name=\"wordcount\">42</field>"
                + "<field name=\"breaking\">true</field><field name=\"eventdate\">2011-05-01 10:00:00</field>"
                + "<field name=\"category\"><value>sport</value></field>"
                + "<field name=\"keywords\"><value>a</value><value>b</value></field>"
                + "<field name=\"factbox\"><field name=\"heading\">H</field></field>"
                + "<field name=\"schedule\"><schedule xmlns=\"http://xmlns.drasatia.com/2011/schedule\">"
                + "<event start=\"2011-05-01T10:00\" title=\"Opening\"/></schedule></field>"
                + "<field name=\"website\">http://example.com/x</field>"
                + "<field name=\"collection\"><section-ref unique-name=\"sport\"/><title>Sp</title><value>Sport</value></field>"
                + "</article><article source=\"wire\" sourceid=\"a2\" type=\"picture\">"
                + "<field name=\"binary\" title=\"pic.png\">" + picture.getAbsolutePath() + "</field>"
                + "</article></drasatia>");

        // Loaded before the re-import so its id and field values can be compared with the updated
        // article later.
        Article article = mLoader.getArticle("wire", "a1", 1);
        int section = mLoader.getSectionByUniqueName(1, "sport").getId();
        // Waits until the file exists and holds the closing root tag, so the checks see a complete
        // document.
        String xml = mRun.awaitExport("article_a1.xml", "</drasatia>");
        // Each snippet must appear verbatim. The article's element becomes content with its
        // database id in exported-dbid, the date gains the "T" separator, and the schedule start
        // gains seconds.
        for (String part : new String[] {"<drasatia version=\"2.0\" xmlns=\"http://xmlns.drasatia.com/2009/import\">",
                "<content source=\"wire\" sourceid=\"a1\" exported-dbid=\"" + article.getId() + "\" type=\"news\"",
                "<section-ref unique-name=\"sport\" home-section=\"true\"/>", "<field name=\"title\">Hello</field>",
                "<field name=\"body\"><p>Some <b>text</b></p></field>", "<field name=\"wordcount\">42</field>",
                "<field name=\"breaking\">true</field>", "<field name=\"eventdate\">2011-05-01T10:00:00",
                "<field name=\"category\"><value>sport</value></field>",
                "<field name=\"keywords\"><value>a</value><value>b</value></field>",
                "<field name=\"factbox\"><field name=\"heading\">H</field></field>",
                "<event start=\"2011-05-01T10:00:00\" title=\"Opening\"/>",
                "<field name=\"website\">http://example.com/x</field>",
                "<field name=\"collection\"><section-ref unique-name=\"sport\"/><title>Sp</title>"}) {
            assertTrue(part + " in " + xml, xml.contains(part));
        }
        // A binary is exported as the article's database id plus the title, not the absolute path
        // it was imported from.
        assertTrue(mRun.awaitExport("article_a2.xml", "</drasatia>").contains("<field name=\"binary\" title=\"pic.png\">"
                + mLoader.getArticle("wire", "a2", 1).getId() + "/pic.png</field>"));
        // A section's export file is named by its database id, a user's by its source id with the
        // person prefix.
        assertTrue(mRun.awaitExport("section_" + section + ".xml", "</drasatia>").contains(
                "<section unique-name=\"sport\" source=\"feed\" sourceid=\"s1\""));
        assertTrue(mRun.awaitExport("person_u1.xml", "</drasatia>").contains(
                "<user source=\"hr\" sourceid=\"u1\" exported-dbid=\"" + mLoader.getUser("jdoe").getId()
                + "\"><field name=\"first-name\">Jane</field>"));

        // Importing the exported text succeeds, so the file is moved to the archive directory.
        assertEquals(mRun.dir("archive"), mRun.importFile("article_a1.xml", xml).getParentFile());
        Article again = mLoader.getArticle("wire", "a1", 1);
        assertEquals(article.getId(), again.getId());
        // Publication 1 still holds only the two articles, so the export's source and source id
        // matched the existing article.
        assertEquals(2, Repository.getInstance().getObjects(1).size());
        for (String field : new String[] {"eventdate", "keywords", "factbox", "schedule", "collection"}) {
            // Comparing string forms checks that the structured fields survive the round trip
            // unchanged.
            assertEquals(field, String.valueOf(article.getFieldValue(field)), String.valueOf(again.getFieldValue(field)));
        }
    }

    @Test
    public void writesNothingForImportsWithImportOffButExportsOnRequest() throws Exception {
        ((ExportConfiguration) mRun.component(EXPORT)).setImport(false);
        // Article template for exports on request: it reduces an article to "title=" followed by
        // its title.
        FileUtils.writeStringToFile(new File(mRun.dir("templates"), "article.xsl"),
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:i=\"http://xmlns.drasatia.com/2009/import\"><xsl:output method=\"text\"/>"
                + "<xsl:template match=\"/\">title=<xsl:value-of select=\"//i:field[@name='title']\"/>"
                + "</xsl:template></xsl:stylesheet>", StandardCharsets.UTF_8);
        // Two articles without source; only the on-request exports below write files for them.
        mRun.importFile("two.xml", HEAD + "<article type=\"news\"><field name=\"title\">One</field></article>"
                + "<article type=\"news\"><field name=\"title\">Two</field></article></drasatia>");
        // A change made outside the import is exported after the import's events were handled.
        int probe = Repository.getInstance().createUser("probe", "Pro", "Be").getId();
        // Waiting for the probe's file shows the worker is past the import's events, so the
        // listing below is final.
        mRun.awaitExport("person_" + probe + ".xml", "</drasatia>");
        // The probe's file is the only one, so the import's saves wrote nothing.
        assertEquals(Collections.singletonList("person_" + probe + ".xml"), Arrays.asList(mRun.dir("export").list()));

        ExportManager manager = (ExportManager) mRun.component("/com/drasatia/syndication/ExportManager");
        for (IOObject article : Repository.getInstance().getObjects(1)) {
            // An export on request by hash key ignores the import setting, applies the template,
            // and names the file by the article's database id.
            manager.export(article.getHashKey());
            assertEquals("title=" + ((Article) article).getTitle(), FileUtils.readFileToString(new File(
                    mRun.dir("export"), "article_" + article.getId() + ".xml"), StandardCharsets.UTF_8));
        }
        // Two article files plus the probe's.
        assertEquals(3, mRun.dir("export").list().length);
    }

    @Test
    public void exportsOnlyWhatTheConfigurationAllows() throws Exception {
        // One published and one preview article, to check the state rules.
        mRun.importFile("two.xml", HEAD + "<article source=\"w\" sourceid=\"p\" type=\"news\" state=\"published\"/>"
                + "<article source=\"w\" sourceid=\"v\" type=\"news\" state=\"preview\"/></drasatia>");
        Article published = mLoader.getArticle("w", "p", 1);
        Article preview = mLoader.getArticle("w", "v", 1);
        List<IOObject> written = new ArrayList<IOObject>();
        // The recording writer adds each object handed to it to written.
        ExportConfiguration configuration = configuration((pObject, pConfiguration) -> written.add(pObject));
        // A manager built here with only this configuration, so only its rules decide.
        ExportManager manager = new ExportManager();
        manager.addConfiguration("test", configuration);
        // The "import" argument marks the first event as caused by the import; the second, without
        // it, stands for an edit.
        IOEvent imported = new IOEvent(IOEvent.SAVE, "import", published.getHashKey(), null, null);
        IOEvent edited = new IOEvent(IOEvent.SAVE, null, published.getHashKey(), null, null);

        // By default the import's save is skipped, while an edit and an export on request are
        // written.
        assertEquals(Arrays.asList(false, true, true), exports(manager, written, published, imported, edited, null));
        // A preview article is not exported, not even on request, while preview is off.
        assertEquals(Arrays.asList(false), exports(manager, written, preview, (IOEvent) null));
        configuration.setImport(true);
        // Allowing imports makes the import's save export.
        assertEquals(Arrays.asList(true), exports(manager, written, published, imported));
        configuration.setPreview(true);
        // With preview allowed, a filter rejecting every event stops the event export but not the
        // one on request.
        configuration.setExportFilter(pEvent -> false);
        assertEquals(Arrays.asList(false, true), exports(manager, written, preview, edited, null));
        configuration.setExportFilter(null);
        // Disabling events leaves only exports on request.
        configuration.setDisableEvents(true);
        assertEquals(Arrays.asList(false, true), exports(manager, written, published, edited, null));
        // A type list without articles blocks even exports on request; "*" below allows all types
        // again.
        configuration.setObjectTypes(new String[] {"section"});
        assertEquals(Arrays.asList(false), exports(manager, written, published, (IOEvent) null));
        configuration.setObjectTypes(new String[] {"*"});
        // A disabled configuration exports nothing, not even on request.
        configuration.setEnabled(false);
        assertEquals(Arrays.asList(false), exports(manager, written, published, (IOEvent) null));
    }

    @Test
    public void exportsStagedArticlesOnlyWhenAskedTo() throws Exception {
        mRun.importFile("one.xml", HEAD + "<article source=\"w\" sourceid=\"s\" type=\"news\" state=\"published\">"
                + "<field name=\"title\">Main</field></article></drasatia>");
        // Staging is switched on after the import, so the update below stages a variant while the
        // published one keeps "Main".
        Repository.getInstance().setStagingEnabled(1, true);
        ArticleTransaction transaction = mLoader.getArticle("w", "s", 1).lock();
        transaction.setField("title", new FieldValue("Staged", null));
        transaction.update(ArticleTransaction.Transition.STAGE);
        transaction.release();
        Article staged = mLoader.getArticle("w", "s", 1);
        Article main = staged.getPublishedVariant();
        assertTrue(staged.isStaged() && !main.isStaged());
        // A save carrying the staged event type, and a plain save of the same article.
        IOEvent stagedEvent = new IOEvent(IOEvent.SAVE, null, staged.getHashKey(), null,
                Collections.singletonMap(IOEvent.EVENT_TYPE_PARAMETER, IOEvent.STAGED));
        IOEvent event = new IOEvent(IOEvent.SAVE, null, staged.getHashKey(), null, null);
        ExportManager manager = new ExportManager();
        ExportConfiguration configuration = configuration((pObject, pConfiguration) -> { });

        // Without staged exports, the staged event resolves to no article; the plain save and the
        // request resolve to the published variant.
        assertEquals(Arrays.asList(null, "Main", "Main"), variants(manager, configuration, staged, stagedEvent, event, null));
        configuration.setExportStaged(true);
        // With staged exports on, the staged event and the request take the staged variant, while
        // a plain save still takes the published one.
        assertEquals(Arrays.asList("Staged", "Main", "Staged"),
                variants(manager, configuration, staged, stagedEvent, event, null));
        // Starting from the published variant, neither event nor request reaches the staged one.
        assertEquals(Arrays.asList(null, "Main", "Main"), variants(manager, configuration, main, stagedEvent, event, null));
    }

    @Test
    public void refusesToStartWithoutAWriter() throws Exception {
        // Only a transformer is set, no writer.
        ExportConfiguration configuration = new ExportConfiguration();
        configuration.setTransformer(new ExportTransformer());
        try {
            // startService must reject the missing writer with exactly this message.
            configuration.startService();
            throw new AssertionError("started");
        } catch (IllegalArgumentException e) {
            assertEquals("ExportWriter is not set. The service can not be started", e.getMessage());
        }
        // start does not throw; the service simply stays off.
        configuration.start();
        assertFalse(configuration.isServiceRunning());
    }

    @Test
    public void theWorkerEndsWhenTheServiceStops() throws Exception {
        // After a restart exactly one worker named ExportManager exists, so the previous run's
        // worker has ended.
        mRun.restart();
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(pThread -> "ExportManager".equals(pThread.getName())).count());
    }

    /**
     * Builds and starts a configuration for publication 1 and all sections that hands objects to
     * the given writer.
     */
    private ExportConfiguration configuration(ExportWriter pWriter) {
        ExportConfiguration configuration = new ExportConfiguration();
        configuration.setName("test");
        configuration.setPublicationId(1);
        configuration.setSections(new String[] {"*"});
        configuration.setObjectLoader(mLoader);
        configuration.setExportWriter(pWriter);
        configuration.setTransformer(new ExportTransformer());
        configuration.setExportTarget("file:///nowhere/");
        configuration.setEnabled(true);
        // The service must be running, or no object would reach the writer and the outcomes below
        // would say nothing.
        configuration.start();
        assertTrue(configuration.isServiceRunning());
        return configuration;
    }

    /** Tells the title of the variant to export for each event (null: on request), null for none. */
    private static List<String> variants(ExportManager pManager, ExportConfiguration pConfiguration, Article pArticle,
            IOEvent... pEvents) {
        List<String> result = new ArrayList<String>();
        for (IOEvent event : pEvents) {
            // Picks the variant of the article that the event exports, or null for none.
            Article article = pManager.resolveArticleToBeExported(pConfiguration, event, pArticle);
            result.add(article == null ? null : article.getTitle());
        }
        return result;
    }

    /** Exports the object once per event (null: on request) and tells for each whether it was written. */
    private static List<Boolean> exports(ExportManager pManager, List<IOObject> pWritten, IOObject pObject,
            IOEvent... pEvents) throws Exception {
        List<Boolean> result = new ArrayList<Boolean>();
        for (IOEvent event : pEvents) {
            // Cleared for each event, so each entry describes that event alone.
            pWritten.clear();
            pManager.exportObject(pObject, event);
            // True only if this object itself was handed to the writer.
            result.add(pWritten.contains(pObject));
        }
        return result;
    }
}
