// Stand-in for the content engine's user group transaction.
package neo.xredsys.api;

/**
 * An editable user group; a new group needs an initial member.
 */
public interface UserGroupTransaction extends UserGroup, IOTransaction {
    /**
     * @param pName the name
     */
    void setName(String pName);

    /**
     * @param pUser the first member of a new group
     */
    void setInitialMember(User pUser);
}
