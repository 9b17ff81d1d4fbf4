/*
 * Imports articles that carry relation elements and checks the content summaries, inline links and
 * unresolved-relation rows they leave. A target named by source and source id but not stored yet
 * is kept as a urn:x-external:wire link plus a row. Importing the target later is expected to
 * rewrite the link to the target's URI and leave no row. rows() reads the table through
 * UnresolvedRelationDAO. An unknown relation type rejects the whole article, with an error
 * message.
 */
package com.drasatia.syndication.xml.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;

import com.drasatia.domain.ContentSummary;
import com.drasatia.syndication.PluginRun;
import com.drasatia.syndication.xml.util.UnresolvedRelationHandler;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;

/**
 * Relations between articles imported through the plug-in as the start runs it: summaries,
 * inline relations, deferred targets and their resolution when the target arrives.
 */
public class RelationImportTest {
    private static final String HEAD = "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">";

    @Rule
    public PluginRun mRun = new PluginRun();

    /**
     * Finds the article by source wire in publication news; for an article never stored, the test
     * expects NoSuchObjectException.
     */
    private static Article article(String pSourceId) {
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        return loader.getArticle("wire", pSourceId, loader.getPublication("news").getId());
    }

    /**
     * The title is the source id upper-cased, so article a is titled A, the link text later
     * expected in inline relations.
     */
    private static String article(String pSourceId, String pContent) {
        return "<article source=\"wire\" sourceid=\"" + pSourceId + "\" type=\"news\"><field name=\"title\">"
                + pSourceId.toUpperCase() + "</field>" + pContent + "</article>";
    }

    @Test
    public void relatesArticlesDefersTheMissingOneAndResolvesItWhenItArrives() throws Exception {
        // x names an unknown relation type. b has an inline relation to a in its body, a related
        // summary of a with an overriding title, and a related summary of c, which is not imported
        // yet.
        mRun.importFile("ab.xml", HEAD + article("a", "")
                + article("x", "<relation type=\"nosuch\" source=\"wire\" sourceid=\"a\"/>")
                + article("b", "<field name=\"body\"><p>See <relation source=\"wire\" sourceid=\"a\"/>.</p></field>"
                        + "<relation type=\"related\" source=\"wire\" sourceid=\"a\"><field name=\"title\">Earlier</field></relation>"
                        + "<relation type=\"related\" source=\"wire\" sourceid=\"c\"/>")
                + "</drasatia>");

        assertEquals(Collections.singletonList("ERROR: No relation type with name \"NOSUCH\" found"), mRun.messages());
        try {
            article("x");
            throw new AssertionError("x stored");
        } catch (NoSuchObjectException expected) {
        }
        String a = article("a").getHashKey().toURI().toString();
        Article b = article("b");
        List<ContentSummary> related = b.getContentSummaries("RELATED");
        // Both RELATED summaries are kept in document order, including the one to the missing
        // target c.
        assertEquals(2, related.size());
        assertEquals(a, related.get(0).getContentLink().getHref().toString());
        assertEquals("Earlier", related.get(0).getProperty("title"));
        assertEquals("urn:x-external:wire:c", related.get(1).getContentLink().getHref().toString());
        // The inline relation in the body becomes a PART-OF summary, and its link text is a's
        // title.
        assertEquals(a, b.getContentSummaries("PART-OF").get(0).getContentLink().getHref().toString());
        assertTrue(b.getFieldValue("body").toString().contains(">A</a>"));
        // Only b's relation to c waits for its target, as a single row.
        assertEquals("[" + b.getId() + " RELATED urn:x-external:wire:c]", rows());

        mRun.importFile("c.xml", HEAD + article("c", "") + "</drasatia>");

        ContentSummary c = article("b").getContentSummaries("RELATED").get(1);
        assertEquals(article("c").getHashKey().toURI(), c.getContentLink().getHref());
        // Resolution keeps the summary's synthetic id, so only its link changes.
        assertEquals(related.get(1).getSyntheticID(), c.getSyntheticID());
        assertEquals("[]", rows());
        // A new handler pass over unresolved relations finds nothing left under "unresolved".
        assertEquals(Collections.emptyList(),
                new UnresolvedRelationHandler().updateAllUnresolvedContentRelation().get("unresolved"));
    }

    @Test
    public void defersInlineRelationsAndRelationsNamedBySourceOnly() throws Exception {
        // b relates inline to missing d, to d in a publication named nosuch, and to dbid 99. e
        // relates to d.
        mRun.importFile("be.xml", HEAD
                + article("b", "<field name=\"body\"><p>See <relation source=\"wire\" sourceid=\"d\"/>.</p></field>"
                        + "<relation source=\"wire\" sourceid=\"d\" publication-name=\"nosuch\"><field name=\"title\">T</field></relation>"
                        + "<relation dbid=\"99\"/>")
                + article("e", "<relation source=\"wire\" sourceid=\"d\"/>")
                + "</drasatia>");

        Article b = article("b");
        // Neither the nosuch publication relation nor the dbid 99 relation leaves a summary, and
        // they leave no row either, as the rows check shows.
        assertEquals(Collections.emptyList(), b.getContentSummaries("RELATED"));
        // Until d arrives, the inline link points at the external URN with the text Related
        // content.
        assertTrue(b.getFieldValue("body").toString().contains("href=\"urn:x-external:wire:d\">Related content</a>"));
        assertEquals(Arrays.asList(b.getId() + " PART-OF urn:x-external:wire:d",
                article("e").getId() + " RELATED urn:x-external:wire:d").toString(), rows());

        mRun.importFile("d.xml", HEAD + article("d", "") + "</drasatia>");

        String d = article("d").getHashKey().toURI().toString();
        b = article("b");
        assertEquals(d, b.getContentSummaries("PART-OF").get(0).getContentLink().getHref().toString());
        assertTrue(b.getFieldValue("body").toString().contains("href=\"" + d + "\">D</a>"));
        // Resolving e's RELATED summary writes nothing into e's body.
        assertTrue(StringUtils.isEmpty((String) article("e").getFieldValue("body")));
        assertEquals("[]", rows());
    }

    /**
     * Formats each row as "contentID type URI", joined by ", " in brackets, the same shape
     * List.toString gives, so it can be compared with Arrays.asList(...).toString().
     */
    private String rows() throws Exception {
        StringBuilder rows = new StringBuilder();
        for (UnresolvedRelation row : UnresolvedRelationDAO.newInstance().findUnresolvedRelation()) {
            rows.append(rows.length() == 0 ? "" : ", ").append(row.getContentID()).append(' ')
                    .append(row.getRelationType()).append(' ').append(row.getRelationURI());
        }
        return "[" + rows + "]";
    }
}
