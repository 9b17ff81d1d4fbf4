// Stand-in for the content engine's section and section transaction (in-memory).
package neo.xredsys.api;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

import neo.xredsys.acl.Role;

/**
 * A section, as handed out by the loader and, once locked, as its transaction. Keeps parent,
 * names, layouts, mirror flag, access inheritance and the members per role of its access control
 * list; its pools are separate objects that name it.
 */
public class SectionImpl extends IOObjectImpl implements SectionTransaction {
    private String mName;
    private String mUniqueName;
    private String mDirectoryName;
    private String mSource;
    private String mSourceId;
    private String mSectionUrl;
    int mParentId;
    private int mPriority;
    private int mLayoutId;
    private int mArticleLayoutId;
    private boolean mVirtualSource;
    private boolean mInheritAccess;
    private RoleMembers mMembers = new RoleMembers();

    /**
     * A placeholder for a section known only by id, e.g. one that was deleted.
     *
     * @param pSectionId the section id
     * @param pPublicationId the owning publication
     */
    public SectionImpl(int pSectionId, int pPublicationId) {
        super(2);
        mId = pSectionId;
        mOwnerPublicationId = pPublicationId;
        mName = "";
    }

    SectionImpl() {
        super(2);
    }

    SectionImpl(SectionImpl pOther) {
        super(pOther);
        mName = pOther.mName;
        mUniqueName = pOther.mUniqueName;
        mDirectoryName = pOther.mDirectoryName;
        mSource = pOther.mSource;
        mSourceId = pOther.mSourceId;
        mSectionUrl = pOther.mSectionUrl;
        mParentId = pOther.mParentId;
        mPriority = pOther.mPriority;
        mLayoutId = pOther.mLayoutId;
        mArticleLayoutId = pOther.mArticleLayoutId;
        mVirtualSource = pOther.mVirtualSource;
        mInheritAccess = pOther.mInheritAccess;
        mMembers = new RoleMembers(pOther.mMembers);
    }

    @Override
    SectionImpl copy() {
        return new SectionImpl(this);
    }

    @Override
    String describe() {
        return quote(mName) + " (parent " + mParentId + ")";
    }

    @Override
    void prepareStore(boolean pCreate) throws IllegalOperationException {
        Repository repository = Repository.getInstance();
        if (StringUtils.isBlank(mName)) {
            throw new IllegalOperationException("A section needs a name");
        }
        SectionImpl parent = mParentId > 0 ? repository.getStoredSection(mParentId) : null;
        if (parent == null) {
            if (pCreate || !repository.isRootSection(mId)) {
                throw new IllegalOperationException("Section " + quote(mName) + " needs an existing parent section");
            }
        } else {
            for (SectionImpl ancestor = parent; ancestor != null;
                    ancestor = ancestor.mParentId > 0 ? repository.getStoredSection(ancestor.mParentId) : null) {
                if (mId > 0 && ancestor.mId == mId) {
                    throw new IllegalOperationException("Section " + mId + " can't be moved below itself");
                }
            }
            if (mOwnerPublicationId <= 0) {
                mOwnerPublicationId = parent.mOwnerPublicationId;
            }
            if (pCreate && mLayoutId == 0) {
                mLayoutId = parent.mLayoutId;
            }
            if (pCreate && mArticleLayoutId == 0) {
                mArticleLayoutId = parent.mArticleLayoutId;
            }
        }
        if (StringUtils.isBlank(mDirectoryName)) {
            mDirectoryName = mName.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", "-");
        }
        if (!StringUtils.isBlank(mUniqueName)
                && repository.isUniqueNameUsed(mOwnerPublicationId, mUniqueName, mId)) {
            throw new IllegalOperationException("Unique name " + mUniqueName + " is already used in publication "
                    + mOwnerPublicationId);
        }
    }

    void addMember(Role pRole, IOHashKey pMember) {
        mMembers.add(pRole, pMember);
    }

    /**
     * @param pRole a role
     * @return the keys of the users and user groups having the role on this section
     */
    public Set<IOHashKey> getMembers(Role pRole) {
        return mMembers.get(pRole);
    }

    @Override
    public SectionTransaction lock() throws IllegalOperationException {
        return (SectionImpl) lockObject();
    }

    @Override
    public String getName() {
        return mName == null ? "" : mName;
    }

    @Override
    public void setName(String pName) {
        mName = pName;
    }

    @Override
    public String getUniqueName() {
        return mUniqueName;
    }

    @Override
    public void setUniqueName(String pUniqueName) {
        mUniqueName = StringUtils.isBlank(pUniqueName) ? null : pUniqueName.trim();
    }

    @Override
    public String getDirectoryName() {
        return mDirectoryName == null ? "" : mDirectoryName;
    }

    @Override
    public void setDirectoryName(String pDirectoryName) {
        mDirectoryName = pDirectoryName;
    }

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
    public Section getParent() {
        if (mParentId <= 0) {
            return null;
        }
        try {
            return (Section) Repository.getInstance().get(new IOHashKey(2, mParentId, 0));
        } catch (NoSuchObjectException e) {
            return null;
        }
    }

    @Override
    public void setParent(Section pParent) {
        Validate.isTrue(pParent != null && pParent.getId() > 0, "Parent must be a stored section");
        mParentId = pParent.getId();
    }

    @Override
    public boolean isAllowedAsHomeSection() {
        return true;
    }

    @Override
    public boolean isVirtualSource() {
        return mVirtualSource;
    }

    @Override
    public void setVirtualSource(boolean pVirtualSource) {
        mVirtualSource = pVirtualSource;
    }

    @Override
    public boolean getInheritAccess() {
        return mInheritAccess;
    }

    @Override
    public void setInheritAccess(boolean pInheritAccess) {
        mInheritAccess = pInheritAccess;
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public void setPriority(int pPriority) {
        mPriority = pPriority;
    }

    @Override
    public String getSectionUrl() {
        return mSectionUrl;
    }

    @Override
    public void setSectionUrl(String pSectionUrl) {
        mSectionUrl = pSectionUrl;
    }

    @Override
    public int getLayoutId() {
        return mLayoutId;
    }

    @Override
    public void setSectionLayoutId(int pLayoutId) {
        mLayoutId = pLayoutId;
    }

    @Override
    public int getArticleLayoutId() {
        return mArticleLayoutId;
    }

    @Override
    public void setArticleLayoutId(int pLayoutId) {
        mArticleLayoutId = pLayoutId;
    }

    @Override
    public String getLayoutName() {
        return Repository.getInstance().getLayoutName(mLayoutId);
    }

    @Override
    public String getArticleLayoutName() {
        return Repository.getInstance().getLayoutName(mArticleLayoutId);
    }

    @Override
    public Collection<IndexPage> getIndexPages() {
        return Repository.getInstance().getPools(mId, IndexPage.class, null);
    }

    @Override
    public IndexPage getActiveIndexPage() {
        long now = System.currentTimeMillis();
        IndexPage active = null;
        for (IndexPage page : Repository.getInstance().getPools(mId, IndexPage.class, "frontpage")) {
            Timestamp activate = page.getActivateDate();
            long time = activate == null ? Long.MIN_VALUE : activate.getTime();
            if (time > now) {
                continue;
            }
            long activeTime = active == null || active.getActivateDate() == null ? Long.MIN_VALUE
                    : active.getActivateDate().getTime();
            if (active == null || time > activeTime || (time == activeTime && page.getId() > active.getId())) {
                active = page;
            }
        }
        return active;
    }

    @Override
    public Collection<ListPool> getLists() {
        return Repository.getInstance().getPools(mId, ListPool.class, "list");
    }

    @Override
    public Collection<ListPool> getInboxes() {
        return Repository.getInstance().getPools(mId, ListPool.class, "inbox");
    }

}
