package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.IOAPI;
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
        File archived = mRun.importFile("sections.xml", HEAD
                + "<section name=\"Sport\"><unique-name>sport</unique-name><directory>sport</directory>"
                + "<priority value=\"10\"/></section>"
                + "<section name=\"Football\"><parent unique-name=\"sport\"/><unique-name>football</unique-name>"
                + "<directory>football</directory><priority value=\"3\"/></section>"
                + "<section name=\"Orphan\"><parent unique-name=\"no-such\"/><unique-name>orphan</unique-name></section>"
                + "</drasatia>");

        assertEquals(mRun.dir("archive"), archived.getParentFile());
        assertTrue(archived.getName(), archived.getName().matches(
                "sections-\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.\\d{3}\\.xml"));
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        Publication news = loader.getPublication("news");
        Section sport = loader.getSectionByUniqueName(news.getId(), "sport");
        Section football = loader.getSectionByUniqueName(news.getId(), "football");
        Section orphan = loader.getSectionByUniqueName(news.getId(), "orphan");
        assertEquals(news.getRootSection().getId(), sport.getParent().getId());
        assertEquals(sport.getId(), football.getParent().getId());
        assertEquals(news.getRootSection().getId(), orphan.getParent().getId());
        assertEquals("football", football.getDirectoryName());
        assertEquals(3, football.getPriority());
        assertEquals(10, sport.getPriority());
    }

    @Test
    public void filesAnUnknownRootUnderError() throws Exception {
        File filed = mRun.importFile("unknown.xml", "<catalogue><section name=\"X\"/></catalogue>");

        assertEquals(mRun.dir("error"), filed.getParentFile());
    }
}
