// Stand-in for the content engine's pool base (lists, inboxes and index pages of a section).
package neo.xredsys.api;

import org.apache.commons.lang.Validate;

/**
 * Common part of lists, inboxes and index pages: owning section, name and pool type.
 */
abstract class PoolImpl extends IOObjectImpl implements Pool {
    int mSectionId;
    private String mName;
    private Type mType;

    PoolImpl(int pObjectType, Type pType) {
        super(pObjectType);
        mType = pType;
    }

    PoolImpl(PoolImpl pOther) {
        super(pOther);
        mSectionId = pOther.mSectionId;
        mName = pOther.mName;
        mType = pOther.mType;
    }

    @Override
    String describe() {
        return quote(mName) + " in section " + mSectionId;
    }

    @Override
    void prepareStore(boolean pCreate) throws IllegalOperationException {
        SectionImpl section = Repository.getInstance().getStoredSection(mSectionId);
        if (section == null) {
            throw new IllegalOperationException(objectTypeAsString(getObjectType()) + " " + quote(mName)
                    + " needs an existing section, not " + mSectionId);
        }
        mOwnerPublicationId = section.getOwnerPublicationId();
    }

    @Override
    public Type getType() {
        return mType;
    }

    /**
     * @param pType the pool type
     */
    public void setType(Type pType) {
        Validate.notNull(pType, "Pool type may not be null");
        mType = pType;
    }

    @Override
    public Section getSection() {
        return (Section) Repository.getInstance().get(new IOHashKey(2, mSectionId, 0));
    }

    /**
     * @param pSectionId the owning section
     */
    public void setSectionId(int pSectionId) {
        mSectionId = pSectionId;
    }

    @Override
    public String getName() {
        return mName == null ? "" : mName;
    }

    /**
     * @param pName the name
     */
    public void setName(String pName) {
        mName = pName;
    }
}
