/*
 * Checks the migration set-up the plug-in runs at start. Each of news and weekly gets its own
 * directory tree, and a file dropped into weekly's directory is archived and imported with
 * weekly_admin as creator. The second test has the service write its import configurations into a
 * jar, copies every entry into the configuration directory and restarts, then checks that the
 * written configurations are loaded and imports still work. The shared helper takes a fresh source
 * id on each call, so each drop creates a new article.
 */
package com.drasatia.syndication.xml.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;
import com.drasatia.syndication.xml.XMLImportService;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Type;

/**
 * The migration set-up as the start runs it: an import configuration and directories per
 * publication, and the configurations written as component files.
 */
public class MigrationSetupServiceTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    /** Imports an article into the weekly publication's directory; its creator is weekly_admin. */
    private void importsIntoWeeklyAsItsAdmin(String pSourceId) throws Exception {
        // The file carries a field named gone beside the title, yet it is still expected to be
        // archived.
        mRun.drop("migration/weekly", pSourceId + ".xml", "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\""
                + " version=\"2.0\"><article source=\"old\" sourceid=\"" + pSourceId + "\" type=\"news\">"
                + "<field name=\"title\">Moved</field><field name=\"gone\">x</field></article></drasatia>");
        // The filed copy must sit in weekly's archive directory, not in its error directory.
        assertEquals(mRun.dir("migration/weekly/archive"), mRun.awaitFiled("migration/weekly/", pSourceId + ".xml")
                .getParentFile());
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        Article article = loader.getArticle("old", pSourceId, loader.getPublication("weekly").getId());
        // The creator role type is looked up by name, and the first person holding it must be the
        // publication's admin.
        Type creator = IOAPI.getAPI().getTypeManager().getType(Type.PersonArticleRoleType, "creator");
        assertEquals("weekly_admin", article.getPersonRoleKeepers(creator)[0].getUserName());
    }

    @Test
    public void setsUpEachPublicationAtStartAndImportsWithItsAdmin() throws Exception {
        for (String publication : new String[] {"news", "weekly"}) {
            // Each publication needs all five of these subdirectories.
            for (String dir : new String[] {"archive", "error", "content/success", "content/error", "content/warning"}) {
                assertTrue(publication + "/" + dir, mRun.dir("migration/" + publication + "/" + dir).isDirectory());
            }
        }
        importsIntoWeeklyAsItsAdmin("1");

        File plain = mRun.dir("plain");
        FileUtils.touch(plain);
        // The AssertionError is not an IllegalArgumentException, so it escapes the catch and fails
        // the test if the plain file is accepted.
        try {
            new MigrationSetupService().setMigrationDirectory(plain.getPath());
            throw new AssertionError("a plain file taken");
        } catch (IllegalArgumentException e) {
            assertEquals("migrationDirectory has to be a directory", e.getMessage());
        }
    }

    @Test
    public void writtenConfigurationsLoadInTheStartInsteadOfGeneratedOnes() throws Exception {
        ((MigrationSetupService) mRun.component("/com/drasatia/syndication/migration/MigrationSetupService"))
                .writeImportConfigurationsToDisk();
        // try-with-resources closes the jar even if an assertion inside fails.
        try (JarFile jar = new JarFile(mRun.dir("migration/migration-import-configurations.jar"))) {
            for (JarEntry entry : jar.stream().toArray(JarEntry[]::new)) {
                String content = IOUtils.toString(jar.getInputStream(entry), StandardCharsets.ISO_8859_1);
                // No "${" may remain, which shows that placeholders were filled before the
                // configurations were written.
                assertFalse(entry.getName(), content.contains("${"));
                // ISO-8859-1 maps every byte to one character, so reading and writing with it
                // copies the bytes unchanged.
                FileUtils.writeStringToFile(new File(mRun.config(), entry.getName()), content, StandardCharsets.ISO_8859_1);
            }
        }
        assertTrue(new File(mRun.config(), "com/drasatia/migration/news.properties").isFile());
        // The restart makes the start read the written files from the configuration directory.
        mRun.restart();

        assertTrue(Arrays.asList(((XMLImportService) mRun.component("/com/drasatia/syndication/XMLImportService"))
                .getImportConfigurations()).contains(mRun.component("/com/drasatia/migration/weekly")));
        importsIntoWeeklyAsItsAdmin("2");
    }
}
