// Stand-in for the content engine's relation updater (memberships, access lists, role keepers).
package neo.xredsys.api;

import java.util.Collection;

import org.apache.commons.lang.Validate;

import neo.xredsys.acl.Role;

/**
 * Changes relations; every call is stored at once and keeps existing entries.
 */
public class RelationUpdater {
    private static IOHashKey stored(IOObject pObject, String pWhat) {
        if (pObject == null || pObject.getHashKey() == null) {
            throw new PersistentStoreException(pWhat + " is not stored");
        }
        return pObject.getHashKey();
    }

    /**
     * Removes all role keepers from the article, in the transaction and in the store.
     *
     * @param pArticle an article transaction
     */
    public void removeEntitiesFromArticle(ArticleTransaction pArticle) {
        Validate.notNull(pArticle, "Article may not be null");
        ((ArticleTransactionImpl) pArticle).clearRoleKeepers();
        if (pArticle.getHashKey() != null) {
            Repository.getInstance().changeStored(pArticle.getHashKey(),
                    a -> ((ArticleTransactionImpl) a).clearRoleKeepers());
        }
    }

    /**
     * @param pUser a user
     * @param pGroup the group it joins
     * @throws PersistentStoreException when either is not stored
     */
    public void addUserToGroup(User pUser, UserGroup pGroup) {
        IOHashKey user = stored(pUser, "User");
        Repository.getInstance().changeStored(stored(pGroup, "User group"), g -> ((UserGroupImpl) g).addMember(user));
    }

    /**
     * @param pMember a user group
     * @param pGroup the group it joins
     * @throws PersistentStoreException when either is not stored, or they are the same group
     */
    public void addUserGroupToUserGroup(UserGroup pMember, UserGroup pGroup) {
        IOHashKey member = stored(pMember, "User group");
        IOHashKey group = stored(pGroup, "User group");
        if (member.equals(group)) {
            throw new PersistentStoreException("A user group can't be a member of itself");
        }
        Repository.getInstance().changeStored(group, g -> ((UserGroupImpl) g).addMember(member));
    }

    /**
     * Gives users or user groups a role in a publication.
     *
     * @param pMembers users or user groups
     * @param pDomain the publication's protection domain
     * @param pRole the role
     */
    public void addMembersToProtectionDomain(Collection<? extends IOObject> pMembers, ProtectionDomain pDomain,
            Role pRole) {
        Validate.notNull(pMembers, "Members may not be null");
        Validate.notNull(pDomain, "Protection domain may not be null");
        Validate.notNull(pRole, "Role may not be null");
        for (IOObject member : pMembers) {
            IOHashKey key = stored(member, "Member");
            Repository.getInstance().changeStored(new IOHashKey(3, pDomain.getPublicationId(), pDomain.getPublicationId()),
                    p -> ((PublicationImpl) p).addMember(pRole, key));
        }
    }

    /**
     * @param pUser a user
     * @param pSection the section
     * @param pRole the role the user gets on the section
     */
    public void addUserToSection(User pUser, Section pSection, Role pRole) {
        addToSection(stored(pUser, "User"), pSection, pRole);
    }

    /**
     * @param pGroup a user group
     * @param pSection the section
     * @param pRole the role the group gets on the section
     */
    public void addUserGroupToSection(UserGroup pGroup, Section pSection, Role pRole) {
        addToSection(stored(pGroup, "User group"), pSection, pRole);
    }

    private void addToSection(IOHashKey pMember, Section pSection, Role pRole) {
        Validate.notNull(pRole, "Role may not be null");
        Repository.getInstance().changeStored(stored(pSection, "Section"),
                s -> ((SectionImpl) s).addMember(pRole, pMember));
    }
}
