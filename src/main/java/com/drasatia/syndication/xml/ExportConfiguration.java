package com.drasatia.syndication.xml;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.xml.sax.EntityResolver;

/**
 * Representation of an Xml export configuration.
 *
 */
public class ExportConfiguration extends AbstractNurseryService {

    /**
     * Free-form key/value pairs, written with addProperty and read with getProperty; this class
     * does not interpret them.
     */
    private final Map<String, String> mProperties = new HashMap<String, String>();
    /**
     * An empty set means every object type is exported; see shouldExportObjectType.
     */
    private final Set<String> mObjectTypes = new HashSet<String>();
    /**
     * Filled only by startService from mSectionIds and mSectionNames, and only with sections that
     * resolved. equals and hashCode depend on it, so both can change once the service starts.
     */
    private final Set<Integer> mSections = new HashSet<Integer>();
    private String mName;
    private String mTemplateDirectory;
    private boolean mPreview;
    private boolean mImport;
    private boolean mIncludeReferredObjects;
    private boolean mReferredFile;
    private EntityResolver mEntityResolver;
    private ExportWriter mExportWriter;
    private ExportFilter mExportFilter;
    private boolean mCache;
    private ObjectLoader mObjectLoader;
    private int mPublicationId;
    private boolean mDisableEvents;
    private boolean mEnabled;
    private URI mExportURI;
    private ExportTransformer mTransformer;
    /**
     * Raw injected ids, kept only until startService turns them into mSections.
     */
    private int[] mSectionIds;
    private String[] mSectionNames;
    private boolean mExportStaged = false;

    /**
     * Get the name of this configuration.
     *
     * @return The name of this configuration.
     */
    public String getName() {

        return mName;
    }

    /**
     * Set the name of this configuration. Can only be set once.
     *
     * @param pName
     *            The name of this configuration.
     */
    public void setName(String pName) {

        // Throws when a name is already set or the new one is blank, so a second call always
        // fails, even with the same name.
        if (!(StringUtils.isBlank(mName)) || StringUtils.isBlank(pName)) {
            throw new IllegalArgumentException(
                    "You may only set the name once, and it must be non-empty");
        }

        mName = pName;
    }

    /**
     * Specify the object types that this configuration should export. To clear
     * all objectTypes, use '*'.
     *
     * @param pObjectTypes
     *            The object types.
     */
    public void setObjectTypes(String[] pObjectTypes) {

        // Merges into earlier calls rather than replacing them. Once "*" is present the set is
        // cleared, so the configuration accepts every type; types passed in later calls without
        // "*" narrow it again.
        mObjectTypes.addAll(Arrays.asList(pObjectTypes));

        if (mObjectTypes.contains("*")) {
            mObjectTypes.clear();
        }
    }

    /**
     * Get the object types accepted by this configuration.
     *
     * @return A string array of the object type names accepted by this
     *         configuration.
     */
    public String[] getObjectTypes() {

        // The array is sized from the live set and filled from the unmodifiable view of that same
        // set, so the two sizes match.
        return getObjectTypesAsSet().toArray(new String[mObjectTypes.size()]);
    }

    /**
     * Get the object types accepted by this configuration.
     *
     * @return An unmodifiable set of the object type names accepted by this
     *         configuration.
     */
    public Set<String> getObjectTypesAsSet() {

        return Collections.unmodifiableSet(mObjectTypes);
    }

    /**
     * Set the shouldExportStaged flag for this publication.
     *
     * @param pExportStaged
     */
    public void setExportStaged(boolean pExportStaged) {

        mExportStaged = pExportStaged;
    }

    /**
     * Get the shouldExportStaged flag for this publication.
     *
     * @return true if this configuration should export staged objects
     */
    public boolean getExportStaged() {

        return mExportStaged;
    }

    /**
     * Check whether this configuration should export objects of the given type.
     *
     * @param pObjectType
     *            The object type to check.
     * @return True iff this configuration would export objects of that type.
     */
    public boolean shouldExportObjectType(String pObjectType) {

        // An empty set means no restriction, so this returns true for any type, null included.
        return mObjectTypes.isEmpty() || mObjectTypes.contains(pObjectType);
    }

    /**
     * Get the template directory of this configuration.
     *
     * @return The template directory of this configuration.
     */
    public String getTemplateDirectory() {

        return mTemplateDirectory;
    }

    /**
     * Set the template directory for this configuration.
     *
     * @param pTemplate
     *            The template directory for this configuration.
     */
    public void setTemplateDirectory(String pTemplate) {

        mTemplateDirectory = pTemplate;
    }

    public boolean isPreview() {

        return mPreview;
    }

    public void setPreview(boolean pPreview) {

        mPreview = pPreview;
    }

    public boolean isImport() {

        return mImport;
    }

    public void setImport(boolean pImport) {

        mImport = pImport;
    }

    public boolean isIncludeReferredObjects() {

        return mIncludeReferredObjects;
    }

    public boolean isIncludeReferredFiles() {

        return mReferredFile;
    }

    public void setIncludeReferredFiles(boolean pIncludeReferredFiles) {

        mReferredFile = pIncludeReferredFiles;
    }

    public void setIncludeReferredObjects(boolean pReferred) {

        mIncludeReferredObjects = pReferred;
    }

    public EntityResolver getEntityResolver() {

        return mEntityResolver;
    }

    public void setEntityResolver(EntityResolver pEntityResolver) {

        mEntityResolver = pEntityResolver;
    }

    public ExportWriter getExportWriter() {

        return mExportWriter;
    }

    public void setExportWriter(ExportWriter pExportWriter) {

        mExportWriter = pExportWriter;
    }

    public ExportFilter getExportFilter() {

        return mExportFilter;
    }

    public void setExportFilter(ExportFilter pExportFilter) {

        mExportFilter = pExportFilter;
    }

    public boolean isCache() {

        return mCache;
    }

    public void setCache(boolean pCache) {

        mCache = pCache;
    }

    /**
     * Get a custom property of this configuration.
     *
     * @param pKey
     *            The key of the property.
     * @return The value of the property.
     */
    public String getProperty(String pKey) {

        return mProperties.get(pKey);
    }

    public void addProperty(String pKey, String pValue) {

        mProperties.put(pKey, pValue);
    }

    /**
     * Get the section ids that should be watched for changes by this
     * configuration.
     *
     * @return An unmodifiable set of the section ids.
     */
    public Set<Integer> getSectionsAsSet() {

        return Collections.unmodifiableSet(mSections);
    }

    /**
     * Inject section ids for the section that should be watched by this
     * configuration.
     *
     * @param pSections
     *            The array of section ids to watch for.
     */
    public void setSectionsById(int[] pSections) {

        // Ids are not checked here; startService checks each one against the object loader and
        // drops ids it cannot load.
        mSectionIds = pSections;
    }

    /**
     * Inject sections for the sections that should be watched by this
     * configuration.
     *
     * @param pSections
     *            The array of section unique names.
     */
    public void setSections(String[] pSections) {

        // Names are resolved in startService against mPublicationId, so the publication id must be
        // set by then. A "*" entry selects the publication's root section.
        mSectionNames = pSections;
    }

    public int getPublicationId() {

        return mPublicationId;
    }

    public void setPublicationId(int pPublicationId) {

        mPublicationId = pPublicationId;
    }

    public void setObjectLoader(ObjectLoader pObjectLoader) {

        mObjectLoader = pObjectLoader;
    }

    public ObjectLoader getObjectLoader() {

        return mObjectLoader;
    }

    public boolean isDisableEvents() {

        return mDisableEvents;
    }

    public void setDisableEvents(boolean pDisableEvents) {

        mDisableEvents = pDisableEvents;
    }

    public boolean isEnabled() {

        return mEnabled;
    }

    public void setEnabled(boolean pEnabled) {

        mEnabled = pEnabled;
    }

    public URI getExportURI() {

        return mExportURI;
    }

    /**
     * Set target uri for this configuration.
     *
     * @param pExportURI
     *            The uri of the target for this configuration.
     */
    public void setExportTarget(String pExportURI) {

        // URI.create throws IllegalArgumentException on malformed input, so a bad target fails at
        // configuration time, not during export.
        mExportURI = URI.create(pExportURI);
    }

    public ExportTransformer getTransformer() {

        return mTransformer;
    }

    public void setTransformer(ExportTransformer pTransformer) {

        mTransformer = pTransformer;
    }

    /**
     * Needs mObjectLoader. It keeps an id only if getSection returns a section for it, so unknown
     * ids are silently skipped.
     */
    private void initializeSectionIds() {

        Section section;

        if (mSectionIds != null) {

            for (int sectionID : mSectionIds) {
                section = mObjectLoader.getSection(sectionID);

                if (section != null) {
                    mSections.add(sectionID);
                }
            }
        }
    }

    /**
     * Tries the name as a unique name first, then as a plain section name in the same publication.
     * With "*" anywhere in the list, every other name is ignored and only the root section is
     * added. An unknown publication adds nothing.
     */
    private void initializeSectionNames() {

        Publication publication;
        Section section;
        Section root;

        if (mSectionNames != null) {

            if (Arrays.asList(mSectionNames).contains("*")) {
                publication = mObjectLoader.getPublicationById(mPublicationId);

                if (publication != null) {
                    root = publication.getRootSection();
                    mSections.add(root.getId());
                }

            } else {

                for (String sectionName : mSectionNames) {
                    section = mObjectLoader.getSectionByUniqueName(
                            mPublicationId, sectionName);

                    if (section == null) {
                        section = mObjectLoader.getSection(mPublicationId,
                                sectionName);
                    }

                    if (section != null) {
                        mSections.add(section.getId());
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSane() {

        // Sanity is running state only; the startService checks are what guarantee a usable
        // configuration.
        return isServiceRunning();
    }

    @Override
    protected void startService() throws IllegalStateException,
            IllegalArgumentException, Exception {

        // All of these must pass before the sections are resolved, because resolution uses
        // mObjectLoader and mPublicationId.
        Validate.notNull(mTransformer,
                "Transformer is not set. The service can not be started");
        Validate.notNull(mExportWriter,
                "ExportWriter is not set. The service can not be started");
        Validate.notNull(mObjectLoader,
                "ObjectLoader is not set. The service can not be started");
        Validate.notNull(mExportURI,
                "ExportURI is not set. The service can not be started");
        Validate
                .isTrue(mPublicationId > 0,
                        "PublicationId must be larger than 0. The service can not be started");
        initializeSectionIds();
        initializeSectionNames();
    }

    @Override
    protected void stopService() throws IllegalStateException, Exception {

        // Only the raw inputs are dropped; mSections keeps the ids resolved on the last start. A
        // restart without re-injecting ids or names adds nothing new.
        mSectionIds = null;
        mSectionNames = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses a class comparison, not instanceof, so subclasses never equal an
        // ExportConfiguration.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExportConfiguration that = (ExportConfiguration) o;

        if (mPublicationId != that.mPublicationId) {
            return false;
        }
        if (mExportURI != null ? !mExportURI.equals(that.mExportURI)
                : that.mExportURI != null) {
            return false;
        }
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
            return false;
        }
        // mSections is final and never null, so the null branch cannot be taken.
        if (mSections != null ? !mSections.equals(that.mSections)
                : that.mSections != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        // Uses the same four fields as equals, which keeps the two consistent. It hashes
        // mSections, which changes at startService, so a configuration stored in a hash set before
        // start can be lost in it.
        int result = mSections != null ? mSections.hashCode() : 0;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + mPublicationId;
        result = 31 * result + (mExportURI != null ? mExportURI.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {

        // Reflection dumps every field, including the collaborators.
        return ToStringBuilder.reflectionToString(this,
                ToStringStyle.MULTI_LINE_STYLE);
    }
}
