/*
 * Imports sections through the running plug-in and checks the stored tree. A parent is found by
 * unique name, and the publication's root is used when the name is unknown. The tests also cover
 * directory names and priorities, deletion that moves subsections up, access inheritance of a
 * mirror section, and filing of a document with an unknown root element under error. Files
 * imported without error are archived under a timestamped name.
 */
package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;

/**
 * Sections dropped into the import directory of the plug-in as the start runs it.
 */
public class SectionImportTest {
    private static final String HEAD = "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">";

    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void importsSectionsUnderTheirParentsAndArchivesTheFile() throws Exception {
        // Each parent precedes its children in the document; the orphan's parent name matches no
        // section.
        File archived = mRun.importFile("sections.xml", HEAD
                + "<section name=\"Sport\"><unique-name>sport</unique-name><directory>sport</directory>"
                + "<gridLayout>frontpage</gridLayout><priority value=\"10\"/></section>"
                + "<section name=\"Football\"><parent unique-name=\"sport\"/><unique-name>football</unique-name>"
                + "<directory>football</directory><priority value=\"3\"/></section>"
                + "<section name=\"Orphan\"><parent unique-name=\"no-such\"/><unique-name>orphan</unique-name></section>"
                + "</drasatia>");

        assertEquals(mRun.dir("archive"), archived.getParentFile());
        // The archived name keeps the base name and adds the date and time down to milliseconds.
        assertTrue(archived.getName(), archived.getName().matches(
                "sections-\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.\\d{3}\\.xml"));
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        Publication news = loader.getPublication("news");
        Section sport = loader.getSectionByUniqueName(news.getId(), "sport");
        Section football = loader.getSectionByUniqueName(news.getId(), "football");
        Section orphan = loader.getSectionByUniqueName(news.getId(), "orphan");
        assertEquals(news.getRootSection().getId(), sport.getParent().getId());
        assertEquals(sport.getId(), football.getParent().getId());
        // The unknown parent does not fail the import; the section is placed under the root.
        assertEquals(news.getRootSection().getId(), orphan.getParent().getId());
        assertEquals("football", football.getDirectoryName());
        assertEquals(3, football.getPriority());
        assertEquals(10, sport.getPriority());
    }

    @Test
    public void deletesASectionAndMovesItsSubsectionsToItsParent() throws Exception {
        // The third element finds the first by its unique-name attribute and deletes it;
        // move-sections asks for its children to be moved to its parent.
        File archived = mRun.importFile("delete.xml", HEAD
                + "<section name=\"Orphan\"><unique-name>orphan</unique-name></section>"
                + "<section name=\"Child\"><parent unique-name=\"orphan\"/><unique-name>child</unique-name></section>"
                + "<section unique-name=\"orphan\"><delete move-sections=\"true\"/></section></drasatia>");

        assertEquals(mRun.dir("archive"), archived.getParentFile());
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        Publication news = loader.getPublication("news");
        // The child now hangs under the root, which was the deleted section's parent.
        assertEquals(news.getRootSection().getId(), loader.getSectionByUniqueName(news.getId(), "child").getParent().getId());
        try {
            // A removed section makes the loader throw NoSuchObjectException; reaching the next
            // line means it still exists.
            loader.getSectionByUniqueName(news.getId(), "orphan");
            throw new AssertionError("not removed");
        } catch (NoSuchObjectException expected) {
        }
    }

    @Test
    public void aNewMirrorSectionInheritsAccessFromItsParent() throws Exception {
        // Arts is marked as a mirror source; the mirror names it, and the parent reference asks
        // for the access control list to be inherited.
        mRun.importFile("mirror.xml", HEAD
                + "<section name=\"Culture\"><unique-name>culture</unique-name></section>"
                + "<section name=\"Arts\" mirror-source=\"true\"><unique-name>arts</unique-name></section>"
                + "<section name=\"Mirror\"><parent unique-name=\"culture\" inherit-access-control-list=\"true\"/>"
                + "<unique-name>mirror</unique-name><mirror-source unique-name=\"arts\"/></section></drasatia>");

        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        assertTrue(loader.getSectionByUniqueName(loader.getPublication("news").getId(), "mirror").getInheritAccess());
    }

    @Test
    public void filesAnUnknownRootUnderError() throws Exception {
        // A root element that the importer does not know.
        File filed = mRun.importFile("unknown.xml", "<catalogue><section name=\"X\"/></catalogue>");

        assertEquals(mRun.dir("error"), filed.getParentFile());
    }
}
