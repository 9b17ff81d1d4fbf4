// Stand-in for the content engine's article and article transaction (in-memory).
package neo.xredsys.api;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.Validate;

import com.drasatia.classification.MutableTagRelation;
import com.drasatia.classification.Tag;
import com.drasatia.classification.TagRelation;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;

import neo.nursery.GlobalBus;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.ContentDescriptorFactory;

/**
 * An article, as handed out by the loader and, once locked, as its transaction. Field names and
 * relation type names are kept upper-cased; the title is the field TITLE.
 */
public class ArticleTransactionImpl extends IOObjectImpl implements ArticleTransaction {
    private static final String TITLE = "TITLE";

    private Type mState;
    private Type mOriginalState;
    private Type mType;
    private String mSource;
    private String mSourceId;
    private Timestamp mPublishDate;
    private Timestamp mActivateDate;
    private Timestamp mExpireDate;
    private Timestamp mCreationDate;
    private Timestamp mLastModified;
    private Timestamp mFirstPublished;
    private boolean mUpdateLastModified = true;
    private final Map<String, FieldValue> mFields = new LinkedHashMap<String, FieldValue>();
    private final Map<String, List<ContentSummary>> mSummaries = new LinkedHashMap<String, List<ContentSummary>>();
    private int mHomeSectionId;
    private final List<Integer> mSectionIds = new ArrayList<Integer>();
    private final Map<Integer, Integer> mLocalHomeSections = new HashMap<Integer, Integer>();
    private final Map<Type, List<Integer>> mRoleKeepers = new LinkedHashMap<Type, List<Integer>>();
    private final List<MutableTagRelation> mTags = new ArrayList<MutableTagRelation>();
    private int mPriority;
    private final List<URI> mRelativeURIs = new ArrayList<URI>();
    private URI mDefaultURI;
    boolean mStaged;

    /**
     * A new, unsaved draft article; lock it, fill it and call {@link #create()}.
     */
    public ArticleTransactionImpl() {
        super(1);
        mState = TypeManager.type(Type.ArticleStateType, "draft");
    }

    ArticleTransactionImpl(ArticleTransactionImpl pOther) {
        super(pOther);
        mState = pOther.mState;
        mOriginalState = pOther.mOriginalState;
        mType = pOther.mType;
        mSource = pOther.mSource;
        mSourceId = pOther.mSourceId;
        mPublishDate = pOther.mPublishDate;
        mActivateDate = pOther.mActivateDate;
        mExpireDate = pOther.mExpireDate;
        mCreationDate = pOther.mCreationDate;
        mLastModified = pOther.mLastModified;
        mFirstPublished = pOther.mFirstPublished;
        mUpdateLastModified = pOther.mUpdateLastModified;
        mFields.putAll(pOther.mFields);
        for (Map.Entry<String, List<ContentSummary>> entry : pOther.mSummaries.entrySet()) {
            mSummaries.put(entry.getKey(), new ArrayList<ContentSummary>(entry.getValue()));
        }
        mHomeSectionId = pOther.mHomeSectionId;
        mSectionIds.addAll(pOther.mSectionIds);
        mLocalHomeSections.putAll(pOther.mLocalHomeSections);
        for (Map.Entry<Type, List<Integer>> entry : pOther.mRoleKeepers.entrySet()) {
            mRoleKeepers.put(entry.getKey(), new ArrayList<Integer>(entry.getValue()));
        }
        for (MutableTagRelation tag : pOther.mTags) {
            mTags.add(new MutableTagRelation(tag.getTag(), tag.getRelevance()));
        }
        mPriority = pOther.mPriority;
        mRelativeURIs.addAll(pOther.mRelativeURIs);
        mDefaultURI = pOther.mDefaultURI;
        mStaged = pOther.mStaged;
    }

    @Override
    ArticleTransactionImpl copy() {
        return new ArticleTransactionImpl(this);
    }

    @Override
    String describe() {
        return quote(getTitle()) + " in section " + mHomeSectionId;
    }

    @Override
    void locked() {
        mOriginalState = mState;
        mUpdateLastModified = true;
    }

    @Override
    void prepareStore(boolean pCreate) throws IllegalOperationException {
        if (mType == null) {
            throw new IllegalOperationException("Article " + mId + " has no type");
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (mOwnerPublicationId <= 0 && getHomeSection() != null) {
            mOwnerPublicationId = getHomeSection().getOwnerPublicationId();
        }
        if (pCreate && mCreationDate == null) {
            mCreationDate = now;
        }
        if ((pCreate && mLastModified == null) || (!pCreate && mUpdateLastModified)) {
            mLastModified = now;
        }
        if ("published".equals(mState.getName())) {
            if (mPublishDate == null) {
                mPublishDate = now;
            }
            if (mFirstPublished == null) {
                mFirstPublished = mPublishDate;
            }
        }
    }

    List<Integer> getSectionIds() {
        return mSectionIds;
    }

    void clearRoleKeepers() {
        mRoleKeepers.clear();
    }

    @Override
    public ArticleTransaction lock() throws IllegalOperationException {
        return (ArticleTransactionImpl) lockObject();
    }

    @Override
    public void update(Transition pTransition) throws IllegalOperationException {
        Repository.getInstance().update(this, pTransition);
    }

    // ---- type and fields

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public void setType(Type pType) {
        mType = pType;
    }

    @Override
    public ArticleType getArticleType() {
        if (mType == null) {
            return null;
        }
        neo.xredsys.content.type.TypeManager manager = neo.xredsys.content.type.TypeManager.getInstance();
        if (mOwnerPublicationId > 0) {
            return manager.getArticleType(mOwnerPublicationId, mType.getName());
        }
        for (int publicationId : Repository.getInstance().getPublicationIds()) {
            ArticleType type = manager.getArticleType(publicationId, mType.getName());
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    @Override
    public Object getFieldValue(String pName) {
        FieldValue value = mFields.get(key(pName));
        return value == null ? null : value.getValue();
    }

    @Override
    public FieldValue getField(String pName) {
        FieldValue value = mFields.get(key(pName));
        return value == null ? new FieldValue(null, new LinkedHashMap<String, Object>()) : value;
    }

    @Override
    public void setField(String pName, FieldValue pValue) {
        Validate.notEmpty(pName, "Field name may not be empty");
        if (pValue == null) {
            mFields.remove(key(pName));
        } else {
            mFields.put(key(pName), pValue);
        }
    }

    /**
     * Sets a field to a text value, keeping its options.
     *
     * @param pName the field name, any case
     * @param pValue the value
     */
    public void setFieldValue(String pName, String pValue) {
        FieldValue old = mFields.get(key(pName));
        Map<String, Object> options = new LinkedHashMap<String, Object>();
        if (old != null) {
            options.putAll(old.getOptions());
        }
        setField(pName, new FieldValue(pValue, options));
    }

    @Override
    public String getTitle() {
        Object title = getFieldValue(TITLE);
        return title == null ? null : title.toString();
    }

    @Override
    public void setTitle(String pTitle) {
        setFieldValue(TITLE, pTitle);
    }

    private static String key(String pName) {
        return pName == null ? null : pName.toUpperCase(Locale.ENGLISH);
    }

    // ---- source, state, dates

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public void setSource(String pSource) {
        mSource = pSource;
    }

    @Override
    public String getSourceId() {
        return mSourceId;
    }

    @Override
    public void setSourceId(String pSourceId) {
        mSourceId = pSourceId;
    }

    @Override
    public Type getState() {
        return mState;
    }

    @Override
    public void setState(Type pState) {
        Validate.notNull(pState, "State may not be null");
        mState = pState;
    }

    @Override
    public Type getOriginalState() {
        return mOriginalState;
    }

    @Override
    public boolean isStaged() {
        return mStaged;
    }

    @Override
    public Article getPublishedVariant() {
        if (!mStaged) {
            return this;
        }
        ArticleTransactionImpl main = Repository.getInstance().getMainArticle(mId);
        return main != null && "published".equals(main.getState().getName()) ? main : null;
    }

    @Override
    public Timestamp getPublishDate() {
        return mPublishDate;
    }

    @Override
    public void setPublishDate(Timestamp pDate) {
        mPublishDate = pDate;
    }

    @Override
    public Timestamp getActivateDate() {
        return mActivateDate;
    }

    @Override
    public void setActivateDate(Timestamp pDate) {
        mActivateDate = pDate;
    }

    @Override
    public Timestamp getExpireDate() {
        return mExpireDate;
    }

    @Override
    public void setExpireDate(Timestamp pDate) {
        mExpireDate = pDate;
    }

    @Override
    public Timestamp getCreationDate() {
        return mCreationDate;
    }

    @Override
    public void setCreationDate(Timestamp pDate) {
        mCreationDate = pDate;
    }

    @Override
    public Timestamp getLastModified() {
        return mLastModified;
    }

    @Override
    public void setLastModified(Timestamp pDate) {
        mLastModified = pDate;
    }

    @Override
    public void setFirstPublished(Timestamp pDate) {
        mFirstPublished = pDate;
    }

    @Override
    public void setUpdateLastModified(boolean pUpdate) {
        mUpdateLastModified = pUpdate;
    }

    // ---- relations

    @Override
    public ContentSummary toContentSummary() {
        IOHashKey key = getHashKey();
        if (key == null) {
            throw new IllegalStateException("Article is not stored yet");
        }
        ContentDescriptorFactory factory = (ContentDescriptorFactory) GlobalBus
                .lookupSafe("/neo/io/content/ContentDescriptorFactory");
        if (factory == null) {
            factory = new ContentDescriptorFactory();
        }
        ContentDescriptor descriptor = factory.createContentDescriptorForArticle(getArticleType(), null)
                .getSummaryDescriptor();
        Link link = new Link(key.toURI(), "edit", MIMEType.getMIMEforContentType(descriptor.getContentType()), "");
        return new ContentSummary(descriptor, link);
    }

    @Override
    public List<ContentSummary> getContentSummaries(String pRelationType) {
        List<ContentSummary> summaries = mSummaries.get(key(pRelationType));
        return summaries == null ? new ArrayList<ContentSummary>() : new ArrayList<ContentSummary>(summaries);
    }

    @Override
    public Map<String, List<ContentSummary>> getContentSummaries() {
        Map<String, List<ContentSummary>> summaries = new LinkedHashMap<String, List<ContentSummary>>();
        for (Map.Entry<String, List<ContentSummary>> entry : mSummaries.entrySet()) {
            summaries.put(entry.getKey(), new ArrayList<ContentSummary>(entry.getValue()));
        }
        return summaries;
    }

    @Override
    public void setContentSummaries(String pRelationType, List<ContentSummary> pSummaries) {
        Validate.notEmpty(pRelationType, "Relation type may not be empty");
        if (pSummaries == null || pSummaries.isEmpty()) {
            mSummaries.remove(key(pRelationType));
        } else {
            mSummaries.put(key(pRelationType), new ArrayList<ContentSummary>(pSummaries));
        }
    }

    @Override
    public IORelation[] getReferredEntities() {
        List<IORelation> relations = new ArrayList<IORelation>();
        for (Type type : mRoleKeepers.keySet()) {
            Collections.addAll(relations, getRoleKeepers(type));
        }
        return relations.toArray(new IORelation[relations.size()]);
    }

    @Override
    public IORelation[] getRoleKeepers(Type pType) {
        List<Integer> ids = mRoleKeepers.get(pType);
        if (ids == null) {
            return new IORelation[0];
        }
        IORelation[] relations = new IORelation[ids.size()];
        for (int i = 0; i < relations.length; i++) {
            relations[i] = new IORelation(getHashKey(), new IOHashKey(4, ids.get(i), 0), pType);
        }
        return relations;
    }

    @Override
    public Person[] getPersonRoleKeepers(Type pType) {
        List<Person> persons = new ArrayList<Person>();
        for (IORelation relation : getRoleKeepers(pType)) {
            try {
                persons.add((Person) Repository.getInstance().get(relation.getRight()));
            } catch (NoSuchObjectException e) {
                // a deleted person is no longer a role keeper
            }
        }
        return persons.toArray(new Person[persons.size()]);
    }

    @Override
    public void addRoleKeeper(Person pPerson, Type pType) {
        Validate.notNull(pType, "Role keeper type may not be null");
        Validate.isTrue(pPerson != null && pPerson.getId() > 0, "Role keeper must be a stored person");
        List<Integer> ids = mRoleKeepers.get(pType);
        if (ids == null) {
            ids = new ArrayList<Integer>();
            mRoleKeepers.put(pType, ids);
        }
        if (!ids.contains(pPerson.getId())) {
            ids.add(pPerson.getId());
        }
    }

    @Override
    public void removeRoleKeeper(Person pPerson, Type pType) {
        List<Integer> ids = mRoleKeepers.get(pType);
        if (ids != null && pPerson != null) {
            ids.remove(Integer.valueOf(pPerson.getId()));
        }
    }

    // ---- tags

    @Override
    public List<TagRelation> getTags() {
        return new ArrayList<TagRelation>(mTags);
    }

    @Override
    public boolean has(Tag pTag) {
        return find(pTag) != null;
    }

    @Override
    public MutableTagRelation add(Tag pTag) {
        Validate.notNull(pTag, "Tag may not be null");
        MutableTagRelation relation = find(pTag);
        if (relation == null) {
            relation = new MutableTagRelation(pTag, 0);
            mTags.add(relation);
        }
        return relation;
    }

    @Override
    public void remove(Tag pTag) {
        MutableTagRelation relation = find(pTag);
        if (relation != null) {
            mTags.remove(relation);
        }
    }

    /** The relation to the tag: an equal tag, or one with the same identifier. */
    private MutableTagRelation find(Tag pTag) {
        for (MutableTagRelation relation : mTags) {
            Tag tag = relation.getTag();
            if (tag.equals(pTag) || (pTag != null && tag.getIdentifier() != null
                    && tag.getIdentifier().equals(pTag.getIdentifier()))) {
                return relation;
            }
        }
        return null;
    }

    // ---- placement

    @Override
    public Section[] getSections() {
        List<Section> sections = new ArrayList<Section>();
        for (int id : mSectionIds) {
            try {
                sections.add((Section) Repository.getInstance().get(new IOHashKey(2, id, 0)));
            } catch (NoSuchObjectException e) {
                // the section was deleted
            }
        }
        return sections.toArray(new Section[sections.size()]);
    }

    @Override
    public Section getHomeSection() {
        return mHomeSectionId > 0 ? section(mHomeSectionId) : null;
    }

    @Override
    public int getHomeSectionId() {
        return mHomeSectionId;
    }

    @Override
    public void setHomeSection(Section pSection) {
        Validate.isTrue(pSection != null && pSection.getId() > 0, "Home section must be a stored section");
        mHomeSectionId = pSection.getId();
        mLocalHomeSections.put(pSection.getOwnerPublicationId(), pSection.getId());
        addToSection(pSection);
    }

    @Override
    public void setLocalHomeSection(Section pSection) {
        Validate.isTrue(pSection != null && pSection.getId() > 0, "Home section must be a stored section");
        mLocalHomeSections.put(pSection.getOwnerPublicationId(), pSection.getId());
        addToSection(pSection);
    }

    @Override
    public Section getLocalHomeSection(int pPublicationId) {
        Integer id = mLocalHomeSections.get(pPublicationId);
        if (id == null && pPublicationId == mOwnerPublicationId && mHomeSectionId > 0) {
            id = mHomeSectionId;
        }
        if (id != null) {
            return section(id);
        }
        for (Section section : getSections()) {
            if (section.getOwnerPublicationId() == pPublicationId) {
                return section;
            }
        }
        return null;
    }

    @Override
    public void addToSection(Section pSection) {
        Validate.isTrue(pSection != null && pSection.getId() > 0, "Section must be a stored section");
        if (!mSectionIds.contains(pSection.getId())) {
            mSectionIds.add(pSection.getId());
        }
    }

    private static Section section(int pId) {
        try {
            return (Section) Repository.getInstance().get(new IOHashKey(2, pId, 0));
        } catch (NoSuchObjectException e) {
            return null;
        }
    }

    @Override
    public URI getRelativeURI() {
        return mDefaultURI;
    }

    @Override
    public void addRelativeURI(URI pURI, boolean pUseAsDefault) {
        Validate.notNull(pURI, "URI may not be null");
        if (!mRelativeURIs.contains(pURI)) {
            mRelativeURIs.add(pURI);
        }
        if (pUseAsDefault || mDefaultURI == null) {
            mDefaultURI = pURI;
        }
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public void setPriority(int pPriority) {
        mPriority = pPriority;
    }
}
