/*
 * Runs scheduled imports of XML files, one configuration at a time: each run (singleExecute to
 * spawnImport) skips a configuration whose stop file exists, takes its lock file, lists the
 * matching files in its import directory and hands them one by one to the XMLImporter, then
 * releases the lock. Startup deals with lock files left behind by a run that did not finish. Lock
 * and stop file names are resolved against the configuration's import directory unless they are
 * absolute, and that directory is created on demand. Wildcard names match without regard to case,
 * and files modified within the threshold are skipped.
 */
package com.drasatia.syndication.xml;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import neo.util.stats.HitCollector;
import neo.xredsys.api.services.SingleThreadedExecutor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Imports the files named by each configured {@link XMLImportConfiguration} from that
 * configuration's import directory. File names may contain <code>*</code> wildcards.
 * </p>
 * 
 * <p>
 * A lock file guards against concurrent imports of the same configuration, and a stop file
 * temporarily suspends importing until it is removed.
 * </p>
 */
public final class XMLImportService extends SingleThreadedExecutor {

    /**
     * A CopyOnWriteArrayList, so the iterators in startExecutor and spawnImport walk a snapshot
     * and the setters can replace configurations during a run without a
     * ConcurrentModificationException.
     */
    private List<XMLImportConfiguration> mImportConfigurations;
    /**
     * Receives every listed file together with its configuration; it can be swapped with
     * setImporter.
     */
    private XMLImporter mImporter;
    /**
     * Optional; while null, no per-file timing is recorded.
     */
    private HitCollector mHitCollector;

    /** Amount of milliseconds that have to pass before an import file is considered stable */
    private int mModificationThreshold;

    /**
     * Whether to remove the lock on startup (if set to <code>true</code>) or issue instructions to
     * the operator on how to do that himself.
     */
    private boolean mRemoveLockOnStartup = true;
    /**
     * A relative name gives each configuration its own lock inside its import directory, while an
     * absolute name is one file shared by all configurations.
     */
    private String mLockFilename;
    private String mStopFilename;

    /**
     * Initializes this <code>XMLImportService</code>.
     * 
     */
    public XMLImportService()
    {
        super();

        mImportConfigurations = new CopyOnWriteArrayList<>();
        mImporter = new XMLImporter();

        mLockFilename = "XMLImportService.lock";
        mStopFilename = "XMLImportService.stop";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startExecutor() throws Exception
    {
        // A lock file found here was not removed by deleteOnExit, which only runs when the JVM
        // exits normally, so an earlier import did not finish.
        Iterator<XMLImportConfiguration> iterator = mImportConfigurations.iterator();
        while (iterator.hasNext()) {
            XMLImportConfiguration configuration = iterator.next();

            File lockFile = getLockFile(configuration);
            if (lockFile.exists()) {
                if (getRemoveLockOnStartup()) {
                    mLogger.warn(String.format("Server was shut down while importing."
                            + " Removing file %s.", lockFile.getAbsolutePath()));
                    unlock(configuration);
                } else {
                    // The lock is left in place, so lock() fails and this configuration is skipped
                    // on every run until the file is removed by hand.
                    mLogger.warn(String.format("Server was shut down while importing."
                            + " Remove file %s to start import.", lockFile.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void stopExecutor() throws Exception
    {
        // nothing to do.
    }

    public String getRevision()
    {
        return "$Revision: #1 $";
    }

    @Override
    protected final void checkServiceRunning()
    {
        assertServiceRunning();
    }

    @Override
    public boolean isServiceStarted()
    {
        return isServiceRunning();
    }

    public boolean getRemoveLockOnStartup()
    {
        return mRemoveLockOnStartup;
    }

    public void setRemoveLockOnStartup(boolean pRemoveLock)
    {
        mRemoveLockOnStartup = pRemoveLock;
    }

    /**
     * Returns the directory even when creating it failed, and null when the configuration has
     * none; callers must check it is actually a directory.
     */
    final File getCurrentImportDirectory(XMLImportConfiguration pImportConfiguration)
    {
        File importDirectory = pImportConfiguration.getImportDirectoryAsFile();
        if (importDirectory != null) {
            try {
                if (importDirectory.exists() == false) {
                    mLogger.warn(String.format(
                            "Import directory %s does not exist. Creating.",
                            importDirectory.getAbsolutePath()));

                    // A failed mkdirs is only logged; performImport later refuses the import
                    // because isDirectory is false.
                    if (importDirectory.mkdirs() == false) {
                        mLogger.error(String
                                        .format("Import directory %s does not exist and could not be created"
                                        , importDirectory.getAbsolutePath()));
                    }
                }
            } catch (SecurityException e) {
                mLogger.error(String
                                .format("SecurityException caught when trying to create import directory %s: %s"
                                , importDirectory.getAbsolutePath(), e.getMessage()));
            }
        }

        return importDirectory;
    }
    
    public void setImporter(XMLImporter pImporter) {
        this.mImporter = pImporter;
    }
    
    public XMLImporter getImporter() {
        return this.mImporter;
    }
    
    public String getLockFilename()
    {
        return mLockFilename;
    }
    
    public void setLockFilename(String pFilename)
    {
        mLockFilename = pFilename;
    }

    public String getStopFilename()
    {
        return mStopFilename;
    }
    
    public void setStopFilename(String pFilename)
    {
        mStopFilename = pFilename;
    }

    /**
     * Checked before a configuration is locked and again after each imported file, so a stop file
     * takes effect between files.
     */
    private boolean isStopped(XMLImportConfiguration pConfiguration)
    {
        File stopFile = getStopFile(pConfiguration);
        if (stopFile.exists()) {
            mLogger.warn("The import is temporarily stopped. To restart, remove the file "
                    + stopFile.getAbsolutePath());

            return true;
        }

        return false;
    }

    File getStopFile(XMLImportConfiguration pConfiguration)
    {
        return getFile(pConfiguration, getStopFilename());
    }
    
    File getLockFile(XMLImportConfiguration pConfiguration)
    {
        return getFile(pConfiguration, getLockFilename());
    }
    
    /**
     * With the import directory /data/in, "XMLImportService.lock" becomes
     * /data/in/XMLImportService.lock, while "/tmp/x.lock" is used as it stands; with a null
     * directory the name stays relative to the working directory.
     */
    private File getFile(XMLImportConfiguration pConfiguration, String pFilename)
    {
        File file = new File(pFilename);
        if (file.isAbsolute() == false) {
            file = new File(getCurrentImportDirectory(pConfiguration), pFilename);
        }

        return file;
    }

    /**
     * Synchronized together with unlock, so within this service the existence check and the
     * creation of the lock happen as one step.
     */
    private synchronized boolean lock(XMLImportConfiguration pConfiguration)
    {
        File lockFile = getLockFile(pConfiguration);
        if (lockFile.exists()) {
            mLogger.info("Trying to start new import while another import is running: "
                    + lockFile.getAbsolutePath());
            
            return false;
        }
        
        // If the lock cannot be created this returns false and the configuration is skipped for
        // this run.
        return touch(lockFile);
    }

    private boolean touch(File pLockFile)
    {
        try {
            FileUtils.touch(pLockFile);
            // Removes the lock on a normal JVM exit; startExecutor handles the case where that did
            // not happen.
            pLockFile.deleteOnExit();

            return true;
        } catch (IOException ioe) {
            mLogger.warn("Can't touch file " + pLockFile.getAbsolutePath()
                    + ". Will not import before this is resolved.");
            
            return false;
        }
    }
    
    private synchronized void unlock(XMLImportConfiguration pConfiguration) {
        File lockFile = getLockFile(pConfiguration);
        // A lock that is already gone is not reported; only a failed delete is logged.
        if (lockFile.exists()
            && lockFile.delete() == false) {

            mLogger.warn("Could not delete lock file " + lockFile.getAbsolutePath());
        }
    }

    @Override
    protected void singleExecute()
    {
        spawnImport();
    }

    public void spawnImport()
    {
        assertServiceRunning();

        Iterator<XMLImportConfiguration> iter = mImportConfigurations.iterator();
        while (iter.hasNext()) {
            XMLImportConfiguration configuration = iter.next();
           
            // Short-circuit order matters: a stopped configuration is never locked, so it leaves
            // no lock file behind.
            if (isStopped(configuration) == false
                && lock(configuration)) {

                // The finally releases the lock even if the importer throws; without it, later
                // runs would treat the configuration as still busy.
                try {
                    performImport(configuration);
                }
                finally {
                    unlock(configuration);
                }
            }
        }
    }

    private void performImport(XMLImportConfiguration pConfiguration)
    {
        File dir = getCurrentImportDirectory(pConfiguration);
        if (dir == null) {
            mLogger.error("Import directory not set. Please check configuration."
                    + " Will not import.");

            return;
        }
        if (dir.isDirectory() == false) {
            mLogger.error(dir + " is not a directory. Will not import.");
            return;
        }

        // An empty name list refuses the import, but a list of only blank names gets through here
        // and yields no files later.
        List<String> fileNames = pConfiguration.getFileNamesAsList();
        if (fileNames.isEmpty()) {
            mLogger.error("File names not set. Please check configuration."
                    + " Will not import.");
            return;
        }

        // Files come grouped in the order of the configured names, and each wildcard group is
        // sorted on its own.
        List<File> files = listImportFiles(dir, fileNames, pConfiguration.getFileComparator());
        if (files.isEmpty()) {
            mLogger.info("No files to import.");
        }

        Iterator<File> iterator = files.iterator();

        while (iterator.hasNext()) {
            File file = iterator.next();
            mLogger.debug("Importing file " + file.getAbsolutePath());
            // Wall-clock milliseconds spent on this file, reported only when a collector is set.
            long startTime = System.currentTimeMillis();
            mImporter.importData(file, pConfiguration);
            if (mHitCollector != null) {
                mHitCollector.hit(System.currentTimeMillis() - startTime);
            }

            // The current file always finishes, the remaining ones are skipped, and spawnImport's
            // finally still releases the lock.
            if (isStopped(pConfiguration)) { 
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Import was stopped.");
                }
                
                break;
            }
        }
    }

    private List<File> listImportFiles(File pDir, List<String> pFileNames,
            Comparator<File> pComparator)
    {
        List<File> files = new ArrayList<File>();
        Iterator<String> iterator = pFileNames.iterator();
        while (iterator.hasNext()) {
            String fileName = iterator.next();
            if (StringUtils.isBlank(fileName)) {
                continue;
            }

            // Only '*' marks a pattern; a name such as "a?.xml" is looked up literally, and
            // literal names bypass both the age threshold and sorting.
            if (fileName.indexOf('*') < 0) {
                // fast lane: if it's not a wildcard expression, we don't need
                // to care about sorting
                File file = new File(pDir, fileName);
                if (file.exists()) {
                    files.add(file);
                }
            } else {
                // Each match is tested against the age threshold first and the pattern second.
                File[] matchingFiles = pDir.listFiles(new ImportFileFilter(fileName));

                if (pComparator == null) {
                    // Without a comparator, File's natural ordering compares the abstract
                    // pathnames, which within one directory orders the files by name.
                    Arrays.sort(matchingFiles);
                } else {
                    Arrays.sort(matchingFiles, pComparator);
                }
                // Files from every entry are appended without removing duplicates, so a file
                // matched by two entries is imported twice.
                files.addAll(Arrays.asList(matchingFiles));
            }
        }

        return files;
    }

    /**
     * An inner class so it can use the service's logger and current modification threshold.
     */
    private class ImportFileFilter implements FileFilter
    {
        private final WildcardFileFilter mFilter;

        public ImportFileFilter(String pFilename)
        {
            mFilter = new WildcardFileFilter(pFilename, IOCase.INSENSITIVE);
        }

        @Override
        public boolean accept(File pFile)
        {
            // The age test runs before the pattern, so "Skipping" is also logged for recent files
            // the pattern would have rejected anyway.
            if (isFileTooNew(pFile)) {
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("Skipping file " + pFile.getName()
                            + " because it's recently been modified: "
                            + new Date(pFile.lastModified()) + " .");
                }

                return false;
            }

            return mFilter.accept(pFile);    
        }
        
        public boolean isFileTooNew(File pFile)
        {
            // With a threshold of 60000 and the current time 1000000, a file modified after 940000
            // counts as too new; a threshold of zero or below turns the check off.
            return getModificationThreshold() > 0 && pFile.lastModified() > System
                .currentTimeMillis() - getModificationThreshold();
        }
    }

    /**
     * Allows you to inject a collector for time spent per import operation.
     * 
     * @param pCollector the collector to use.
     */
    public void setHitCollector(HitCollector pCollector)
    {
        this.mHitCollector = pCollector;
    }

    public HitCollector getHitCollector()
    {
        return mHitCollector;
    }

    public int getModificationThreshold()
    {
        return mModificationThreshold;
    }

    public void setModificationThreshold(int pModificationThreshold)
    {
        this.mModificationThreshold = pModificationThreshold;
    }
    
    public XMLImportConfiguration[] getImportConfigurations() {
        // Returns a new array, so changes to it do not reach the configuration list.
        return mImportConfigurations.toArray(new XMLImportConfiguration[mImportConfigurations.size()]);
    }
    
    /**
     * A null argument clears every configuration; otherwise the given ones replace the current
     * list.
     */
    public void setImportConfigurations(XMLImportConfiguration... pConfigurations) {
        if (pConfigurations != null) {
            mImportConfigurations.clear();
            mImportConfigurations.addAll(Arrays.asList(pConfigurations));
        }
        else {
            mImportConfigurations.clear();
        }
    }
    
    public void addImportConfigurations(XMLImportConfiguration... pConfigurations) {
        // Appends to the current list without checking for configurations that are already
        // present.
        mImportConfigurations.addAll(Arrays.asList(pConfigurations));
    }

}
