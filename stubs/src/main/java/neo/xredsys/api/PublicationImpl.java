// Stand-in for the content engine's publication (in-memory).
package neo.xredsys.api;

import java.util.Set;

import neo.xredsys.acl.Role;

/**
 * A publication with its root and default section and the members per role of its protection
 * domain. Created only through {@link Repository#createPublication(String)}.
 */
public class PublicationImpl extends IOObjectImpl implements Publication {
    private final String mName;
    int mRootSectionId;
    int mDefaultSectionId;
    private RoleMembers mMembers = new RoleMembers();

    PublicationImpl(String pName) {
        super(3);
        mName = pName;
    }

    PublicationImpl(PublicationImpl pOther) {
        super(pOther);
        mName = pOther.mName;
        mRootSectionId = pOther.mRootSectionId;
        mDefaultSectionId = pOther.mDefaultSectionId;
        mMembers = new RoleMembers(pOther.mMembers);
    }

    @Override
    PublicationImpl copy() {
        return new PublicationImpl(this);
    }

    @Override
    String describe() {
        return quote(mName);
    }

    void addMember(Role pRole, IOHashKey pMember) {
        mMembers.add(pRole, pMember);
    }

    Set<IOHashKey> getMembers(Role pRole) {
        return mMembers.get(pRole);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Section getDefaultSection() {
        return (Section) Repository.getInstance().get(new IOHashKey(2, mDefaultSectionId, mId));
    }

    @Override
    public Section getRootSection() {
        return (Section) Repository.getInstance().get(new IOHashKey(2, mRootSectionId, mId));
    }

    @Override
    public ProtectionDomain getProtectionDomain() {
        return new ProtectionDomain(mId);
    }
}
