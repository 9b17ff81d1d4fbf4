// Stand-in for the content engine's user and user transaction (in-memory).
package neo.xredsys.api;

import org.apache.commons.lang.StringUtils;

/**
 * A user: a person with a unique user name and a password.
 */
public class UserImpl extends PersonImpl implements User {
    UserImpl() {
    }

    UserImpl(UserImpl pOther) {
        super(pOther);
    }

    @Override
    UserImpl copy() {
        return new UserImpl(this);
    }

    @Override
    String describe() {
        return quote(getUserName());
    }

    @Override
    void prepareStore(boolean pCreate) throws IllegalOperationException {
        if (StringUtils.isBlank(getUserName())) {
            throw new IllegalOperationException("A user needs a user name");
        }
        if (Repository.getInstance().isUserNameUsed(getUserName(), mId)) {
            throw new IllegalOperationException("User name " + getUserName() + " is already used");
        }
    }
}
