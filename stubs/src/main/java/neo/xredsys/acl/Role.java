// Stand-in for the content engine's access control role.
package neo.xredsys.acl;

/**
 * A role, in the context "publication" or "section". Roles are made by the engine's store.
 */
public final class Role {
    private final String mName;
    private final String mContext;

    /**
     * @param pName the role name
     * @param pContext "publication" or "section"
     */
    public Role(String pName, String pContext) {
        mName = pName;
        mContext = pContext;
    }

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof Role && ((Role) pOther).mName.equals(mName)
                && ((Role) pOther).mContext.equals(mContext);
    }

    @Override
    public int hashCode() {
        return 31 * mName.hashCode() + mContext.hashCode();
    }

    @Override
    public String toString() {
        return mName + " (" + mContext + ")";
    }
}
