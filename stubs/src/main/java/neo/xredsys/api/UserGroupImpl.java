// Stand-in for the content engine's user group and user group transaction (in-memory).
package neo.xredsys.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A user group with its members (users and user groups); it is created with an initial member.
 */
public class UserGroupImpl extends IOObjectImpl implements UserGroupTransaction {
    private String mName;
    private User mInitialMember;
    private final Set<IOHashKey> mMembers = new LinkedHashSet<IOHashKey>();

    UserGroupImpl() {
        super(5);
    }

    UserGroupImpl(UserGroupImpl pOther) {
        super(pOther);
        mName = pOther.mName;
        mInitialMember = pOther.mInitialMember;
        mMembers.addAll(pOther.mMembers);
    }

    @Override
    UserGroupImpl copy() {
        return new UserGroupImpl(this);
    }

    @Override
    String describe() {
        return quote(mName);
    }

    @Override
    void prepareStore(boolean pCreate) throws IllegalOperationException {
        if (StringUtils.isBlank(mName)) {
            throw new IllegalOperationException("A user group needs a name");
        }
        if (pCreate) {
            if (mInitialMember == null || mInitialMember.getId() <= 0) {
                throw new IllegalOperationException("User group " + quote(mName) + " needs a stored initial member");
            }
            mMembers.add(mInitialMember.getHashKey());
        }
    }

    void addMember(IOHashKey pMember) {
        mMembers.add(pMember);
    }

    /**
     * @return the keys of the member users and user groups
     */
    public Set<IOHashKey> getMembers() {
        return Collections.unmodifiableSet(mMembers);
    }

    @Override
    public UserGroupTransaction lock() throws IllegalOperationException {
        return (UserGroupImpl) lockObject();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String pName) {
        mName = pName;
    }

    @Override
    public void setInitialMember(User pUser) {
        mInitialMember = pUser;
    }
}
