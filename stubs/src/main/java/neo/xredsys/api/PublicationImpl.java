// Stand-in for the content engine's publication (in-memory).
package neo.xredsys.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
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
    private final Map<Role, Set<IOHashKey>> mMembers = new LinkedHashMap<Role, Set<IOHashKey>>();

    PublicationImpl(String pName) {
        super(3);
        mName = pName;
    }

    PublicationImpl(PublicationImpl pOther) {
        super(pOther);
        mName = pOther.mName;
        mRootSectionId = pOther.mRootSectionId;
        mDefaultSectionId = pOther.mDefaultSectionId;
        for (Map.Entry<Role, Set<IOHashKey>> entry : pOther.mMembers.entrySet()) {
            mMembers.put(entry.getKey(), new LinkedHashSet<IOHashKey>(entry.getValue()));
        }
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
        Set<IOHashKey> members = mMembers.get(pRole);
        if (members == null) {
            members = new LinkedHashSet<IOHashKey>();
            mMembers.put(pRole, members);
        }
        members.add(pMember);
    }

    Set<IOHashKey> getMembers(Role pRole) {
        Set<IOHashKey> members = mMembers.get(pRole);
        return members == null ? Collections.<IOHashKey>emptySet() : Collections.unmodifiableSet(members);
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
