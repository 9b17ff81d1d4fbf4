/*
 * Imports article b with relations to wire:c and wire:d while neither exists, creates c directly
 * through the engine's API, and then runs the batch resolution. The result map keeps the pending
 * rows under "resolved" and "unresolved". c's row must be resolved and b must now link to c's own
 * URI. d's row must stay pending, b must keep the external URN for d, and the stored rows left
 * afterwards must equal the unresolved list.
 */
package com.drasatia.syndication.xml.util;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;
import com.drasatia.syndication.xml.handler.UnresolvedRelation;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Type;

/**
 * The batch resolution of pending relations, on articles imported through the plug-in.
 */
public class UnresolvedRelationHandlerTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void resolvesTheRowsWhoseTargetNowExistsAndKeepsTheOthers() throws Exception {
        // b is imported first, so both relations are stored as pending.
        mRun.importFile("b.xml", "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">"
                + "<article source=\"wire\" sourceid=\"b\" type=\"news\"><field name=\"title\">B</field>"
                + "<relation source=\"wire\" sourceid=\"c\"/><relation source=\"wire\" sourceid=\"d\"/></article></drasatia>");
        // c arrives in the engine by another way than the import
        IOAPI api = IOAPI.getAPI();
        ObjectLoader loader = api.getObjectLoader();
        int pub = loader.getPublication("news").getId();
        // The article is locked to get a transaction, created, and then released.
        ArticleTransaction c = (ArticleTransaction) api.getObjectFactory().createArticle().lock();
        c.setSource("wire");
        c.setSourceId("c");
        c.setType(api.getTypeManager().getType(Type.ArticleType, "news"));
        ((IOTransaction) c).setOwnerPublicationId(pub);
        c.create();
        c.release();

        UnresolvedRelationHandler handler = new UnresolvedRelationHandler();
        Map<String, List<UnresolvedRelation>> result = handler.updateAllUnresolvedContentRelation();

        assertEquals("urn:x-external:wire:c", result.get("resolved").get(0).getRelationURI());
        assertEquals(1, result.get("resolved").size());
        assertEquals("urn:x-external:wire:d", result.get("unresolved").get(0).getRelationURI());
        assertEquals(1, result.get("unresolved").size());
        Article b = loader.getArticle("wire", "b", pub);
        // The first related summary now points at c's hash-key URI, and the second still holds d's
        // external URN, so the import order of relations is kept.
        assertEquals(c.getHashKey().toURI(), b.getContentSummaries("RELATED").get(0).getContentLink().getHref());
        assertEquals("urn:x-external:wire:d", b.getContentSummaries("RELATED").get(1).getContentLink().getHref().toString());
        // Only the rows that stayed unresolved remain in the store.
        assertEquals(result.get("unresolved"), handler.getUnresolvedRelationDAO().findUnresolvedRelation());
    }
}
