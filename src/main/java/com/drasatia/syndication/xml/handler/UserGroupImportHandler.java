/*
 * Imports one user-group element. Its start tag fixes the group name and owning publication.
 * Nested user and user-group references are gathered into this handler's shared sets by two child
 * handlers. Its end tag loads the group or creates it, then adds the gathered members and
 * registers the group's real id. Creating a group needs at least one resolved user, because the
 * first referenced user becomes the initial member and is removed from the user set so it is not
 * added a second time. Member additions that fail are logged and skipped, so one bad member does
 * not stop the others.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.User;
import neo.xredsys.api.UserGroup;
import neo.xredsys.api.UserGroupTransaction;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loads a user-group, or creates it with the first referenced user as initial member, and adds the referenced users
 * and user-groups as members.
 */
public class UserGroupImportHandler extends AbstractImportHandler {
    /**
     * Holds the group once handleEndElement has loaded or created it, and is null before that;
     * addRealId skips registration while it is null.
     */
    private UserGroup mUserGroup;

    /**
     * Filled by the UserReferenceImportHandler built in createChildHandlers. The linked set keeps
     * document order, which decides the initial member, and drops repeated references to the same
     * user.
     */
    private Set<User> mUsers = new LinkedHashSet<User>();
    /**
     * Filled by the UserGroupReferenceImportHandler built in createChildHandlers; each referenced
     * group is kept once, in document order.
     */
    private Set<UserGroup> mMemberGroups = new LinkedHashSet<UserGroup>();

    // collects attributes
    private String mGroupName;
    /**
     * -1 marks the publication as not yet chosen; collectPublicationName and
     * validatePublicationAttribute only fill it while it still holds -1.
     */
    private int mPublicationId = -1;
    /**
     * First user taken from mUsers when a new group has to be created; it stays null when no user
     * reference resolved.
     */
    private User mInitialMember;

    public UserGroupImportHandler(ImportHandlerSpi pProvider, XMLImportConfiguration pImportConfiguration,
            SAXConfiguration pSAXConfiguration) {
        super(pProvider, pImportConfiguration, pSAXConfiguration);
    }

    public void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException {
        mLogger.debug(getSystemId() + ": " + "handleStartElement: " + pLocalName);

        collectUserGroupAttributes(pAttributes);
    }

    /**
     * The order matters: publication-id is read before publication-name, so an explicit id wins,
     * and the configured publication applies last, only when neither attribute gave one. For
     * example publication-id="7" with publication-name="news" yields 7, and an element with no
     * publication attributes yields the configuration's id.
     */
    private void collectUserGroupAttributes(Attributes pAttributes) throws SAXException {
        collectName(pAttributes);
        collectPublicationId(pAttributes);
        collectPublicationName(pAttributes);
        validatePublicationAttribute();
    }

    private void validatePublicationAttribute() {
        if (mPublicationId == -1) {
            mPublicationId = mImportConfiguration.getPublicationId();
        }
    }

    private void collectPublicationName(Attributes pAttributes) throws SAXException {
        String publicationName = pAttributes.getValue("publication-name");

        if (!StringUtils.isEmpty(publicationName) && (mPublicationId == -1)) {
            // Resolves the name through the object loader, and is skipped when publication-id has
            // already set a value.
            mPublicationId = getAPI().getObjectLoader().getPublication(publicationName).getId();
        }
    }

    private void collectPublicationId(Attributes pAttributes) throws SAXException {
        String publicationId = pAttributes.getValue("publication-id");

        if (!StringUtils.isEmpty(publicationId)) {
            try {
                // A value such as "abc" fails parsing and is reported as a fatal error.
                mPublicationId = Integer.valueOf(publicationId);
            } catch (NumberFormatException e) {
                fatalError("Publication id should be a number", e);
            }
        }
    }

    private void collectName(Attributes pAttributes) throws SAXException {
        mGroupName = pAttributes.getValue("name");

        if (StringUtils.isEmpty(mGroupName)) {
            fatalError("Group name may not be empty", null);
        }
    }

    public void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException {
        mLogger.debug(getSystemId() + ": " + "handleEndElement: " + pLocalName);
        // Runs after the child handlers have filled mUsers and mMemberGroups. The group must exist
        // before members are added, and its real id can only be registered once the group is
        // known.
        createOrLoadUserGroup();
        addMembers();
        addRealId();
    }

    private void createOrLoadUserGroup() throws SAXException {
        try {
            // A lookup miss is only a warning here; the group is then created in the same
            // publication with the first referenced user as its initial member.
            mUserGroup = getAPI().getObjectLoader().getUserGroup(mGroupName, mPublicationId);
        } catch (NoSuchObjectException ignore) {
            mLogger.warn(String.format("UserGroup named %s is not found in publication with id %s", mGroupName,
                    mPublicationId));

            extractInitialMember();
            failIfInitialMemberNotFound();
            createGroupTransaction();
        }
    }

    private void addRealId() {
        if (mUserGroup != null) {
            RootImportHandler.addRealId(mUserGroup);
        }
    }

    /**
     * Copies the set to a list to reach its first element. With references to users A, B and C,
     * the group is created with A, and only B and C are added afterwards. An empty set leaves
     * mInitialMember null.
     */
    private void extractInitialMember() {
        if (mUsers.isEmpty()) {
            return;
        }

        List<User> users = new ArrayList<User>(mUsers);

        mInitialMember = users.get(0);

        mUsers.remove(mInitialMember);
    }

    private void failIfInitialMemberNotFound() throws SAXException {
        if (mInitialMember == null) {
            String msg = String.format("Group %s can not be created. No initial member defined", mGroupName);

            fatalError(msg, null);
        }
    }

    private void createGroupTransaction() throws SAXException {
        UserGroupTransaction transaction = null;

        try {
            // Locks a new group object to obtain a transaction; name, owner publication and
            // initial member are set on it before create.
            transaction = (UserGroupTransaction) getAPI().getObjectFactory().createUserGroup().lock();
            transaction.setName(mGroupName);
            transaction.setOwnerPublicationId(mPublicationId);
            transaction.setInitialMember(mInitialMember);

            transaction.create();

            // The transaction itself serves as the group for the member additions that follow.
            mUserGroup = transaction;
        } catch (IllegalOperationException e) {
            fatalError("Could not lock the transaction.", e);
        } finally {
            // Releases the lock whether create succeeded or failed; releaseTransaction does
            // nothing for a null or unlocked transaction.
            releaseTransaction(transaction);
        }
    }

    private void addMembers() {
        addUsersToGroup();
        addUserGroupsToGroup();
    }

    private void releaseTransaction(UserGroupTransaction pUserGroupTransaction) throws SAXException {
        if ((pUserGroupTransaction != null) && pUserGroupTransaction.isLocked()) {
            try {
                pUserGroupTransaction.release();
            } catch (IllegalOperationException e) {
                fatalError("Could not release UserGroupTransaction", e);
            }
        }
    }

    /**
     * Adds each user on its own, so a PersistentStoreException for one user is logged and the loop
     * goes on with the rest.
     */
    private void addUsersToGroup() {
        if (mUsers.isEmpty()) {
            return;
        }

        for (User user : mUsers) {
            addUserToGroup(user);
        }
    }

    private void addUserGroupsToGroup() {
        for (UserGroup memberGroup : mMemberGroups) {
            addUserGroupToGroup(memberGroup);
        }
    }

    private void addUserToGroup(User pUser) {
        try {
            getAPI().getRelationUpdater().addUserToGroup(pUser, mUserGroup);
        } catch (PersistentStoreException e) {
            mLogger.warn(String.format("Could not add user %s to group", pUser.getUserName()), e);
        }
    }

    /**
     * Works like addUserToGroup: a store failure is logged with both group names, and the
     * remaining groups are still added.
     */
    private void addUserGroupToGroup(UserGroup pUserGroup) {
        try {
            getAPI().getRelationUpdater().addUserGroupToUserGroup(pUserGroup, mUserGroup);
        } catch (PersistentStoreException e) {
            mLogger.warn(String.format("Could not add user-group %s to user-group %s as a member", pUserGroup
                    .getName(), mUserGroup.getName()));
        }
    }

    /**
     * Both child handlers receive this handler's sets, which is how nested user-ref and
     * user-group-ref elements reach the membership step in handleEndElement.
     */
    protected List<? extends ImportHandler> createChildHandlers() {
        return Arrays.asList(new AbstractImportHandler[] {
                new UserReferenceImportHandler(mImportConfiguration, mSAXConfiguration, mUsers),
                new UserGroupReferenceImportHandler(mImportConfiguration, mSAXConfiguration, mMemberGroups) });
    }

    public void rollback() {
    }

}
