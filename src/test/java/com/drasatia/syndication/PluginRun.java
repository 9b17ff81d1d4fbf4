package com.drasatia.syndication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.drasatia.syndication.xml.ImportMessage;
import com.drasatia.syndication.xml.XMLImportService;

import neo.nursery.Launcher;

/**
 * Runs the plug-in from the start, on a copy of the example configuration in a temporary folder,
 * and lets a test drop files into its import directory.
 */
public class PluginRun extends ExternalResource {
    /**
     * This folder is created and deleted by before() and after() below, not by JUnit as a rule.
     */
    private final TemporaryFolder mFolder = new TemporaryFolder();
    private Launcher mLauncher;
    private File mRun;
    private File mConfig;
    private final List<String[]> mSettings = new ArrayList<String[]>();

    @Override
    protected void before() throws Throwable {
        mFolder.create();
        File config = mConfig = new File(mFolder.getRoot(), "config");
        // Copied so that tests can append settings without touching the example configuration.
        FileUtils.copyDirectory(new File("example/config"), config);
        for (String[] setting : mSettings) {
            // Appended after a newline, so each setting starts on its own line. In a properties
            // file, the later duplicate key wins. set() must be called before before() runs.
            FileUtils.writeStringToFile(new File(config, setting[0] + ".properties"), "\n" + setting[1] + "\n",
                    StandardCharsets.UTF_8, true);
        }
        mRun = new File(mFolder.getRoot(), "run");
        dir("export").mkdirs();
        mLauncher = new Launcher(config);
        mLauncher.start();
    }

    @Override
    protected void after() {
        // The plug-in is stopped before the folder is deleted, so it does not keep working in
        // removed directories.
        mLauncher.stop();
        mFolder.delete();
    }

    /**
     * Sets a property of a component in the copied configuration before the start (a later line
     * overrides an earlier one), e.g. a port known only then.
     *
     * @return this rule
     */
    public PluginRun set(String pComponent, String pKey, Object pValue) {
        mSettings.add(new String[] {pComponent, pKey + "=" + pValue});
        return this;
    }

    /** @return the copied configuration directory the plug-in starts from */
    public File config() {
        return mConfig;
    }

    /** Stops the plug-in and starts it again on the same folders, e.g. after adding components. */
    public void restart() throws Exception {
        mLauncher.stop();
        // Starts again from the same configuration folder; the settings are already in its files.
        mLauncher = new Launcher(mConfig);
        mLauncher.start();
    }

    /** @return the directory the example configuration's runs work in */
    public File dir(String pName) {
        return new File(mRun, pName);
    }

    /** @return the component started under that path */
    public Object component(String pPath) {
        return mLauncher.getComponent(pPath);
    }

    /**
     * Drops a file into the import directory and waits until the import has filed it away.
     *
     * @return the file as archived, or as filed under error
     */
    public File importFile(String pName, String pContent) throws IOException, InterruptedException {
        return importFile(pName, pContent.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Drops a file into the import directory, or a directory below it if the name has a path, and
     * waits until the import has filed it away.
     *
     * @return the file as archived, or as filed under error
     */
    public File importFile(String pName, byte[] pContent) throws IOException, InterruptedException {
        drop("import", pName, pContent);
        return awaitFiled(pName);
    }

    /** Drops a file into the import directory at once (written aside, then moved in). */
    public void drop(String pName, String pContent) throws IOException {
        drop("import", pName, pContent);
    }

    /** Drops a file into that directory of the run at once, e.g. "migration/news". */
    public void drop(String pDir, String pName, String pContent) throws IOException {
        drop(pDir, pName, pContent.getBytes(StandardCharsets.UTF_8));
    }

    private void drop(String pDir, String pName, byte[] pContent) throws IOException {
        // Written outside the import directory and then moved in, so the plug-in never sees a
        // half-written file.
        File tmp = new File(mFolder.getRoot(), FilenameUtils.getName(pName));
        FileUtils.writeByteArrayToFile(tmp, pContent);
        // The path part of the name, such as "a/" in "a/b.xml", becomes a subdirectory, created if
        // needed.
        FileUtils.moveFileToDirectory(tmp, new File(dir(pDir), FilenameUtils.getPath(pName)), true);
    }

    /**
     * Waits until the import has filed the dropped file away.
     *
     * @return the file as archived, or as filed under error
     */
    public File awaitFiled(String pName) throws InterruptedException {
        return awaitFiled("", pName);
    }

    /**
     * Waits until the import has filed the dropped file under <code>pDir</code>'s archive or error
     * directory, e.g. "migration/news/".
     *
     * @return the file as archived, or as filed under error
     */
    public File awaitFiled(String pDir, String pName) throws InterruptedException {
        String base = FilenameUtils.getBaseName(pName);
        // 300 tries of 100 ms give about 30 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            // The archive directory is checked before the error directory.
            for (String dir : new String[] {pDir + "archive", pDir + "error"}) {
                // Filed copies are named after the base name, a dash and more text. A directory
                // that does not exist yet lists as null. Another file whose name starts with the
                // same base and a dash would also match.
                File[] filed = dir(dir).listFiles((d, n) -> n.startsWith(base + "-"));
                if (filed != null && filed.length > 0) {
                    return filed[0];
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Not imported: " + pName);
    }

    /** @return the texts of the messages of the last import, with their types, e.g. "WARNING: …" */
    public List<String> messages() {
        List<String> texts = new ArrayList<String>();
        // These are the messages of the last import only, since started() forgets the previous
        // handlers.
        for (ImportMessage message : ((XMLImportService) component("/com/drasatia/syndication/XMLImportService"))
                .getImporter().getImportFeedback().getMessages()) {
            texts.add(message.getType() + ": " + message.getMessage());
        }
        return texts;
    }

    /**
     * Waits until the export directory holds a file of that name containing the text.
     *
     * @return the file's content
     */
    public String awaitExport(String pName, String pText) throws IOException, InterruptedException {
        File file = new File(dir("export"), pName);
        for (int i = 0; i < 300; i++) {
            // A missing file reads as empty and the loop keeps waiting. A partly written file is
            // read again on the next try.
            String content = file.isFile() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
            if (content.contains(pText)) {
                return content;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Not exported: " + pName + " with " + pText);
    }
}
