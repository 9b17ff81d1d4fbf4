/*
 * Holds the settings for one XML import and checks them at start-up. Setters fill in file names,
 * directories, the publication, default section and user, a file comparator and filter chains
 * keyed by file extension, and callers read them back through getters. doStartService then uses
 * the ObjectLoader to validate ids and turn names into ids, and throws IllegalStateException on
 * the first problem. The publication must be resolved first, because the section lookup by name
 * and the user check both use its id.
 */
package com.drasatia.syndication.xml;

import com.drasatia.syndication.xml.filter.SAXFilter;
import com.drasatia.syndication.xml.filter.StreamFilter;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.nursery.GlobalBus;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.api.User;
import neo.xredsys.content.layout.LayoutGroupDefinitionManager;
import neo.xredsys.content.type.ContentDescriptorFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.xml.sax.ContentHandler;

public final class XMLImportConfiguration {

    /**
     * setContentDirectory appends these under the content directory, and File joins them as child
     * paths: a content directory of /data/feed gives /data/feed/success, /data/feed/error and
     * /data/feed/warning.
     */
    public static final String CONTENT_SUCCESS_DIR = "/success";
    public static final String CONTENT_ERROR_DIR = "/error";
    public static final String CONTENT_WARNING_DIR = "/warning";

    /**
     * Empty until setFileNames is called, and unmodifiable after it, so callers cannot change the
     * list they get back.
     */
    private List<String> mFileNames = Collections.emptyList();
    /**
     * -1 means unset. doStartService accepts an id of zero or more, or a non-empty name, and fills
     * this in from the name when the id is below 1.
     */
    private int mPublicationId = -1;
    private String mPublicationName;
    /**
     * -1 means unset. It is filled in from mDefaultSectionName only when it is below 1 at
     * start-up.
     */
    private int mDefaultSectionId = -1;
    private String mDefaultSectionName;
    /**
     * Defaults to true. This class only stores it for callers and never reads it.
     */
    private boolean mFailIfSectionDoesNotExist = true;
    /**
     * -1 means unset. It is filled in from mDefaultUserName only when it is below 1.
     */
    private int mDefaultUserId = -1;
    private String mDefaultUserName;
    private boolean mIgnoreUndefinedFields = false;

    /**
     * Held as File. The string getters return the path via toString, or null when unset.
     */
    private File mImportDirectory;
    private File mArchiveDirectory;
    private File mErrorDirectory;
    private File mContentDirectory;
    private File mContentSuccessDirectory;
    private File mContentErrorDirectory;
    private File mContentWarningDirectory;

    private ObjectLoader mObjectLoader;
    private Comparator<File> mFileComparator;
    private ContentDescriptorFactory mContentDescriptorFactory;
    private LayoutGroupDefinitionManager mLayoutGroupDefinitionManager;
    /**
     * Final maps from file extension to an unmodifiable filter list. A setter replaces the whole
     * list for its key and never appends to it.
     */
    private final Map<String, List<StreamFilter>> mPreFilters;
    private final Map<String, List<SAXFilter>> mSAXFilters;
    private ImportReporter mImportReporter;

    /**
     * Takes its ObjectLoader from the global IOAPI instance.
     */
    public XMLImportConfiguration() {
        this(IOAPI.getAPI().getObjectLoader());
    }

    public XMLImportConfiguration(ObjectLoader pObjectLoader) {
        mPreFilters = new HashMap<String, List<StreamFilter>>();
        mSAXFilters = new HashMap<String, List<SAXFilter>>();
        mObjectLoader = pObjectLoader;

        // Under the key "default", stores a pass-through filter that returns the stream unchanged.
        // Its toString gives it a readable name in the reflective toString output.
        mPreFilters.put("default",
                Collections.<StreamFilter>singletonList(new StreamFilter() {
                    public InputStream filter(InputStream pStream) {
                        return pStream;
                    }

                    @Override
                    public String toString() {
                        return "NullStreamFilter";
                    }
                }));

        // Same for SAX filters: the handler comes back unchanged and the parameters are ignored.
        mSAXFilters.put("default",
                Collections.<SAXFilter>singletonList(new SAXFilter() {
                    public ContentHandler filter(ContentHandler pHandler,
                            Map<Object, Object> pParameters) {
                        return pHandler;
                    }

                    @Override
                    public String toString() {
                        return "NullSAXFilter";
                    }
                }));
    }

    public void setIgnoreUndefinedFields(boolean pIgnore) {
        mIgnoreUndefinedFields = pIgnore;
    }

    public boolean getIgnoreUndefinedFields() {
        return mIgnoreUndefinedFields;
    }

    /**
     * The array is cloned, so later changes to the caller's array do not reach the stored list. A
     * null array causes a NullPointerException at the clone.
     */
    public void setFileNames(String... pFileNames) {
        mFileNames = Collections.unmodifiableList(Arrays.asList(pFileNames.clone()));
    }

    /**
     * Builds a new array on each call, so a caller can change it without touching the stored list.
     */
    public final String[] getFileNames() {
        List<String> fileNames = getFileNamesAsList();

        return fileNames.toArray(new String[fileNames.size()]);
    }

    public ImportReporter getImportReporter() {
        return mImportReporter;
    }

    public void setImportReporter(ImportReporter pImportReporter) {
        mImportReporter = pImportReporter;
    }

    public List<String> getFileNamesAsList() {
        return mFileNames;
    }

    public final String getImportDirectory() {
        return mImportDirectory != null
                ? mImportDirectory.toString() 
                : null;
    }

    public File getImportDirectoryAsFile() {
        return mImportDirectory;
    }

    /**
     * A null argument clears the directory, and the getters then return null.
     */
    public void setImportDirectory(String pDirectory) {
        mImportDirectory = pDirectory != null
                ? new File(pDirectory)
                : null;
    }

    public File getArchiveDirectoryAsFile() {
        return mArchiveDirectory;
    }

    public String getArchiveDirectory() {
        return mArchiveDirectory != null
                ? mArchiveDirectory.toString()
                : null;
    }

    public void setArchiveDirectory(String pDirectory) {
        mArchiveDirectory = pDirectory != null
                ? new File(pDirectory)
                : null;
    }

    public File getErrorDirectoryAsFile() {
        return mErrorDirectory;
    }

    public String getErrorDirectory() {
        return mErrorDirectory != null
                ? mErrorDirectory.toString()
                : null;
    }

    public void setErrorDirectory(String pDirectory) {
        mErrorDirectory = pDirectory != null
                ? new File(pDirectory)
                : null;
    }

    public File getContentDirectoryAsFile() {
        return mContentDirectory;
    }

    public String getContentDirectory() {
        return mContentDirectory != null
                ? mContentDirectory.toString()
                : null;
    }

    /**
     * A null argument clears only mContentDirectory. The three derived directories keep whatever
     * values an earlier call gave them.
     */
    public void setContentDirectory(String pDirectory) {
        mContentDirectory = pDirectory != null
                ? new File(pDirectory)
                : null;

        // All three subdirectories are rebuilt together, so they always share the current non-null
        // content directory.
        if (mContentDirectory != null) {
            mContentSuccessDirectory = new File(mContentDirectory, CONTENT_SUCCESS_DIR);
            mContentErrorDirectory = new File(mContentDirectory, CONTENT_ERROR_DIR);
            mContentWarningDirectory = new File(mContentDirectory, CONTENT_WARNING_DIR);
        }
    }

    public File getContentSuccessDirectoryAsFile() {
        return mContentSuccessDirectory;
    }

    public String getContentSuccessDirectory() {
        return mContentSuccessDirectory != null
                ? mContentSuccessDirectory.toString()
                : null;
    }

    public File getContentErrorDirectoryAsFile() {
        return mContentErrorDirectory;
    }

    public String getContentErrorDirectory() {
        return mContentErrorDirectory != null
                ? mContentErrorDirectory.toString()
                : null;
    }

    public File getContentWarningDirectoryAsFile() {
        return mContentWarningDirectory;
    }

    public String getContentWarningDirectory() {
        return mContentWarningDirectory != null
                ? mContentWarningDirectory.toString()
                : null;
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    public void setPublicationId(int pPublicationId) {
        mPublicationId = pPublicationId;
    }

    public void setPublicationName(String pPublicationName) {
        mPublicationName = pPublicationName;
    }

    public String getPublicationName() {
        return mPublicationName;
    }

    public int getDefaultSectionId() {
        return mDefaultSectionId;
    }

    public String getDefaultSectionName() {
        return mDefaultSectionName;
    }

    public void setDefaultSectionId(int pDefaultSectionId) {
        mDefaultSectionId = pDefaultSectionId;
    }

    public int getDefaultUserId() {
        return mDefaultUserId;
    }
    
    public String getDefaultUserName() {
        return mDefaultUserName;
    }

    public void setDefaultUserId(int pUserId) {
        mDefaultUserId = pUserId;
    }

    public void setDefaultSectionName(String pDefaultSectionName) {
        mDefaultSectionName = pDefaultSectionName;
    }

    public void setDefaultUserName(String pDefaultUserName) {
        mDefaultUserName = pDefaultUserName;
    }

    /**
     * A blank or null name sets the comparator to null. Otherwise the named class is loaded and
     * created, and each failure is turned into an IllegalArgumentException.
     */
    public void setFileComparatorClass(String pClassName) {
        setFileComparator(createComparator(pClassName));
    }

    private Comparator<File> createComparator(String pClassName) {
        if (StringUtils.isBlank(pClassName)) {
            return null;
        }

        try {
            // The runtime cast checks only that the class is a Comparator. A class that does not
            // implement it throws ClassCastException here, which is not wrapped. The File element
            // type is not checked at all.
            return (Comparator<File>)Class.forName(pClassName).newInstance();
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException("File comparator class could not be instantiated: " + pClassName,
                    ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("File comparator class does not have a public no-arg constructor: " + pClassName,
                    ex);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("File comparator class could not be found: " + pClassName,
                    ex);
        }
    }

    /**
     * Package-private, so code in the same package can set a comparator instance directly without
     * loading it by class name.
     */
    void setFileComparator(Comparator<File> pComparator) {
        mFileComparator = pComparator;
    }

    public Comparator<File> getFileComparator() {
        return mFileComparator;
    }

    /**
     * The varargs array is cloned and wrapped as unmodifiable. Passing "default" as the extension
     * replaces the pass-through filter put there by the constructor.
     */
    public void setPreFilters(String pExtension,
            StreamFilter ... pPreFilters) {
        mPreFilters.put(pExtension, Collections.unmodifiableList(Arrays.asList(pPreFilters.clone())));
    }

    /**
     * Returns null when no list is registered for the extension. This method does not fall back to
     * the "default" entry.
     */
    public final StreamFilter[] getPreFilters(String pExtension) {
        List<StreamFilter> list = getPreFiltersAsList(pExtension);

        return list != null
                ? list.toArray(new StreamFilter[list.size()])
                : null;
    }

    /**
     * Returns the stored unmodifiable list itself, not a copy.
     */
    public List<StreamFilter> getPreFiltersAsList(String pExtension) {
        return mPreFilters.get(pExtension);
    }

    public void setSAXFilters(String pExtension, SAXFilter ... pSAXFilters) {
        mSAXFilters.put(pExtension, Collections.unmodifiableList(Arrays.asList(pSAXFilters.clone())));
    }

    public final SAXFilter[] getSAXFilters(String pExtension) {
        List<SAXFilter> list = getSAXFiltersAsList(pExtension);

        return list != null
                ? list.toArray(new SAXFilter[list.size()])
                : null;
    }

    public List<SAXFilter> getSAXFiltersAsList(String pExtension) {
        return mSAXFilters.get(pExtension);
    }

    /**
     * Lists every field by reflection, including the resolved ids and both filter maps.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Looked up from GlobalBus on first use, unless a setter has already supplied one. If the
     * lookup yields null, the field stays null and the next call looks it up again.
     */
    public ContentDescriptorFactory getContentDescriptorFactory() {
        if (mContentDescriptorFactory == null) {
            mContentDescriptorFactory = (ContentDescriptorFactory)GlobalBus.lookupSafe(
                    "/neo/io/content/ContentDescriptorFactory");
        }

        return mContentDescriptorFactory;
    }

    public void setContentDescriptorFactory(ContentDescriptorFactory pContentDescriptorFactory) {
        mContentDescriptorFactory = pContentDescriptorFactory;
    }

    /**
     * Same lazy lookup as getContentDescriptorFactory, under its own bus path.
     */
    public LayoutGroupDefinitionManager getLayoutGroupDefinitionManager() {
        if (mLayoutGroupDefinitionManager == null) {
            mLayoutGroupDefinitionManager = (LayoutGroupDefinitionManager)GlobalBus.lookupSafe(
                    "/neo/io/managers/LayoutGroupDefinitionManager");
        }

        return mLayoutGroupDefinitionManager;
    }

    public void setLayoutGroupDefinitionManager(LayoutGroupDefinitionManager pLayoutGroupDefinitionManager) {
        mLayoutGroupDefinitionManager = pLayoutGroupDefinitionManager;
    }
    
    /**
     * The order matters. The publication id must be known before a section name is resolved within
     * that publication, and before the user id is checked against it. Each step throws
     * IllegalStateException on failure, so later steps do not run.
     */
    public void doStartService(){
        checkIfPublicationIdOrNameSet();
        validatePublicationId();
        setPublicationIdFromValidPublicationName();
        validateDefaultSectionId();
        setSectionIdFromValidSectionName();
        validateDefaultUserId();
        setUserIdFromValidUserName();
    }
    
    /**
     * Only an id below zero counts as missing. An id of 0 with no name passes here but then fails
     * in setSectionIdFromValidSectionName with "Publication id is not set".
     */
    private void checkIfPublicationIdOrNameSet() {
        if(mPublicationId < 0 && StringUtils.isEmpty(mPublicationName))
            throw new IllegalStateException(
                    "Either publication Id or publication name is required");
    }

    /**
     * Only positive ids are checked against the loader. Zero and negative ids are left for the
     * name lookup.
     */
    private void validatePublicationId() {
        if(mPublicationId > 0) {
            try {
                getObjectLoader().getPublicationById(mPublicationId);
            } catch(NoSuchObjectException ex) {
                throw new IllegalStateException(String.format(
                        "Publication with id %d does not exist",
                        mPublicationId),
                        ex);
            }
        }
    }
    
    private void setPublicationIdFromValidPublicationName() {
        // Runs only when no positive id was given. If the loader returns null without throwing,
        // the id stays below 1 and the section step then throws.
        if(mPublicationId <1 && !StringUtils.isEmpty(mPublicationName)) {
            Publication publication = null;
            try{
                publication = getObjectLoader().getPublication(mPublicationName);
            } catch (NoSuchObjectException ex) {
                throw new IllegalStateException(String.format(
                        "Publication with  name '%s' does not exist",
                         mPublicationName),ex);
            }
            if(publication != null)
                mPublicationId = publication.getId();
        }
    }

    /**
     * Fails both when the section does not exist and when it exists but is not allowed as a home
     * section.
     */
    private void validateDefaultSectionId() {
        if(mDefaultSectionId > 0){
            try{
                Section section = getObjectLoader().getSection(mDefaultSectionId);
                if(!section.isAllowedAsHomeSection())
                    throw new IllegalStateException(String.format(
                            "Unable to use the section %s as home section. aborting.",
                            section.getName()));
            } catch(NoSuchObjectException ex) {
                throw new IllegalStateException(String.format(
                        "Section with id %d does not exist",
                        mDefaultSectionId), ex);
            }
        }
    }

    /**
     * The only step that requires a resolved publication id, and it runs even when no section name
     * is configured.
     */
    private void setSectionIdFromValidSectionName() {
        if(mPublicationId < 1)
            throw new IllegalStateException("Publication id is not set");

        // First tries the name as the unique name within the publication. A NoSuchObjectException
        // there is swallowed so that the plain name lookup below gets its turn.
        if(mDefaultSectionId < 1 && !StringUtils.isEmpty(mDefaultSectionName)) {
            Section defaultSection = null; 
            try{
                defaultSection =
                        getObjectLoader().getSectionByUniqueName(
                        mPublicationId,mDefaultSectionName);
            }catch(NoSuchObjectException ex){}
            // Fall back to a lookup by section name.
            if(defaultSection == null) {
                try{
                    defaultSection = getObjectLoader().getSection(
                            mPublicationId,mDefaultSectionName);
                }catch(NoSuchObjectException ex) {
                    throw new IllegalStateException(String.format(
                            "No section with name %s exists in the " +
                            "publication with id %d",
                            mDefaultSectionName, mPublicationId));
                }
            }
            
            // A section found by either lookup must also be allowed as a home section before its
            // id is kept.
            if(defaultSection != null) {
                if(defaultSection.isAllowedAsHomeSection())
                    mDefaultSectionId = defaultSection.getId();
                else
                    throw new IllegalStateException(String.format(
                            "Unable to use the section %s as home section. aborting.",
                            defaultSection.getName()));
            }
        }
    }
    
    /**
     * Called after the publication is resolved, because the user lookup is scoped to
     * mPublicationId.
     */
    private void validateDefaultUserId() {
        if(mDefaultUserId > 0){
            try{
                getObjectLoader().getUser(mDefaultUserId, mPublicationId);
            } catch(NoSuchObjectException ex) {
                throw new IllegalStateException(String.format(
                        "User with id %d does not exist",
                        mDefaultUserId), ex);
            }
        }
    }
    
    /**
     * The name lookup, unlike the id check, does not pass the publication id.
     */
    private void setUserIdFromValidUserName() {
        if(mDefaultUserId < 1 && !StringUtils.isEmpty(mDefaultUserName)) {
            User user = null;
            try{
                user = getObjectLoader().getUser(mDefaultUserName);
            } catch (NoSuchObjectException ex) {
                throw new IllegalStateException(String.format(
                        "No user with name %s exists",
                        mDefaultUserName), ex);
            }
            
            if(user != null)
                mDefaultUserId = user.getId();
        }
    }

    public boolean isFailIfSectionDoesNotExist() {
        return mFailIfSectionDoesNotExist;
    }

    public void setFailIfSectionDoesNotExist(boolean pFailIfSectionDoesNotExist) {
        mFailIfSectionDoesNotExist = pFailIfSectionDoesNotExist;
    }
    
    ObjectLoader getObjectLoader() {
        return mObjectLoader;
    }
    
    /**
     * A null argument is ignored, so the current loader stays in place.
     */
    public void setObjectLoader(ObjectLoader pObjectLoader) {
        if(pObjectLoader != null) {
            this.mObjectLoader = pObjectLoader;
        }
    }
}
