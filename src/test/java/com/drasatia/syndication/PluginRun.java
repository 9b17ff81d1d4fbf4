package com.drasatia.syndication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import neo.nursery.Launcher;

/**
 * Runs the plug-in from the start, on a copy of the example configuration in a temporary folder,
 * and lets a test drop files into its import directory.
 */
public class PluginRun extends ExternalResource {
    private final TemporaryFolder mFolder = new TemporaryFolder();
    private Launcher mLauncher;
    private File mRun;

    @Override
    protected void before() throws Throwable {
        mFolder.create();
        File config = new File(mFolder.getRoot(), "config");
        FileUtils.copyDirectory(new File("example/config"), config);
        mRun = new File(mFolder.getRoot(), "run");
        mLauncher = new Launcher(config);
        mLauncher.start();
    }

    @Override
    protected void after() {
        mLauncher.stop();
        mFolder.delete();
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
     * Drops a file into the import directory, or a directory below it if the name has a path.
     *
     * @return the file as archived, or as filed under error
     */
    public File importFile(String pName, byte[] pContent) throws IOException, InterruptedException {
        File tmp = new File(mFolder.getRoot(), FilenameUtils.getName(pName));
        FileUtils.writeByteArrayToFile(tmp, pContent);
        FileUtils.moveFileToDirectory(tmp, new File(dir("import"), FilenameUtils.getPath(pName)), true);
        String base = FilenameUtils.getBaseName(pName);
        for (int i = 0; i < 300; i++) {
            for (String dir : new String[] {"archive", "error"}) {
                File[] filed = dir(dir).listFiles((d, n) -> n.startsWith(base + "-"));
                if (filed != null && filed.length > 0) {
                    return filed[0];
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Not imported: " + pName);
    }
}
