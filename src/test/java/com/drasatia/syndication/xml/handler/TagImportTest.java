/*
 * Imports tag structures and tagged articles through the plug-in, then checks the tagging registry
 * from the global bus and the stored article's tags. The three tests share TOPICS. It lists
 * cricket before its parent ballgames and gives polo a parent that never appears, so one import
 * covers both a parent resolved later and a parent that is missing. mRun.messages() returns the
 * import's messages as "TYPE: text" strings.
 */
package com.drasatia.syndication.xml.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.classification.Tag;
import com.drasatia.classification.TagStructure;
import com.drasatia.classification.TaggingRegistry;
import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;

/**
 * Tag structures and tagged articles dropped into the import directory of the plug-in as the
 * start runs it.
 */
public class TagImportTest {
    /**
     * HEAD leaves the root open; each import appends its content and the closing root tag.
     */
    private static final String HEAD = "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">";
    /** cricket names a parent that comes after it, polo one that never comes; sport has two aliases. */
    private static final String TOPICS = "<tag-structure scheme=\"topics\" name=\"Topics\" description=\"Editorial\">"
            + "<tag term=\"cricket\" parent-term=\"ballgames\" label=\"Cricket\">Bat and ball</tag>"
            + "<tag term=\"sport\" label=\"Sport\">All sport<alias>athletics</alias><alias> games </alias></tag>"
            + "<tag term=\"ballgames\" parent-term=\"sport\" label=\"Ball games\"/>"
            + "<tag term=\"polo\" parent-term=\"horses\"/><tag term=\"economy\" label=\"Economy\"/></tag-structure>";

    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void storesTheStructureWithAliasesAndParentsDefinedLater() throws Exception {
        mRun.importFile("topics.xml", HEAD + TOPICS + "</drasatia>");

        // Cricket's parent comes later in the file yet raises no warning; only polo's absent
        // parent horses does.
        assertEquals(Arrays.asList("WARNING: No parent tag found for tag topics:polo"), mRun.messages());
        TagStructure topics = registry().getTagStructure(URI.create("tag:topics"));
        // Five tags are listed but four are expected, so polo, whose parent is missing, is not
        // stored.
        assertEquals("Topics Editorial 4", topics.getName() + " " + topics.getDescription() + " "
                + topics.getTags().size());
        Tag sport = tag("topics:sport");
        // The tag's text becomes its description, and the alias " games " is stored trimmed.
        assertEquals("Sport All sport [athletics, games]", sport.getLabel() + " " + sport.getDescription() + " "
                + sport.getAliases());
        Tag cricket = tag("topics:cricket");
        assertEquals("Cricket Bat and ball []", cricket.getLabel() + " " + cricket.getDescription() + " "
                + cricket.getAliases());
        // Together these two checks trace the chain cricket to ballgames to sport.
        assertEquals(tag("topics:ballgames"), cricket.getParent());
        assertEquals(sport, tag("topics:ballgames").getParent());
    }

    @Test
    public void refusesAStructureWithATermThatIsNoURIAndImportsTheRest() throws Exception {
        // The term "ice hockey" contains a space, so it is not a valid URI. The games structure
        // fails, while TOPICS after it in the same file must still import fully.
        mRun.importFile("bad.xml", HEAD + "<tag-structure scheme=\"games\" name=\"Games\">"
                + "<tag term=\"ice hockey\" label=\"Ice hockey\"/></tag-structure>" + TOPICS + "</drasatia>");

        // Exactly one ERROR is expected, and it names the bad term.
        assertEquals(1, mRun.messages().stream().filter(m -> m.startsWith("ERROR: ") && m.contains("ice hockey")).count());
        assertEquals(4, registry().getTagStructure(URI.create("tag:topics")).getTags().size());
    }

    @Test
    public void tagsAnArticleAndReplacesItsTagsOnReimport() throws Exception {
        // The article element is left open, so each import adds its own tag elements and closing
        // tags.
        String article = "<article source=\"wire\" sourceid=\"1\" type=\"news\"><field name=\"title\">Match</field>";
        // topics:chess is not in the structure, so it is warned about and skipped; the relevance
        // 0.8 on topics:sport is kept.
        mRun.importFile("tagged.xml", HEAD + TOPICS + article
                + "<tag identifier=\"topics:sport\" relevance=\"0.8\"/><tag identifier=\"topics:chess\"/>"
                + "</article></drasatia>");

        assertTrue(mRun.messages().toString(), mRun.messages().contains(
                "WARNING: No tag found with identifier: topics:chess"));
        assertEquals("[MutableTagRelation[topics:sport, 0.8]]", tags());

        // This reimports the same source and sourceid. The tag with action remove and no
        // identifier clears the earlier tags, and economy is then added without a relevance, so it
        // shows 0.0.
        mRun.importFile("retagged.xml", HEAD + article
                + "<tag action=\"remove\"/><tag identifier=\"topics:economy\"/></article></drasatia>");

        assertEquals("[MutableTagRelation[topics:economy, 0.0]]", tags());
    }

    private static String tags() throws Exception {
        Article article = IOAPI.getAPI().getObjectLoader().getArticle("wire", "1", 1);
        // String.valueOf prints the list, and each relation prints as its class name with
        // identifier and relevance.
        return String.valueOf(article.getTags());
    }

    private static Tag tag(String pIdentifier) {
        return registry().getTag(URI.create(pIdentifier));
    }

    private static TaggingRegistry registry() {
        return (TaggingRegistry) neo.nursery.GlobalBus.lookupSafe("/com/drasatia/classification/TaggingRegistry");
    }
}
