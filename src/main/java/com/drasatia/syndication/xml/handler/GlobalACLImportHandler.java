/*
 * Grants a role to users and user groups in a publication's protection domain. When a supported
 * element starts, it resolves the role from the "name" attribute, picks the publication, and
 * starts empty user and group sets. Child handlers for user and user-group references add to those
 * same sets while the element's content is parsed. When the element ends, both sets are added to
 * the publication's protection domain with the role. The role, sets and publication are shared by
 * the start callback, the child handlers and the end callback, so handleStartElement must run
 * first.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import neo.xredsys.acl.Role;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.RelationUpdater;
import neo.xredsys.api.User;
import neo.xredsys.api.UserGroup;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GlobalACLImportHandler extends AbstractImportHandler {
    /**
     * Set by handleStartElement; while it is null, createChildHandlers returns no children, so
     * nested references are not collected.
     */
    private Role mRole;
    private Set<User> mUsers;
    private Set<UserGroup> mUserGroups;
    private Publication mPublication;

    public GlobalACLImportHandler(ImportHandlerSpi pProvider, XMLImportConfiguration pImportConfiguration, SAXConfiguration pSAXConfiguration) {
        super(pProvider, pImportConfiguration, pSAXConfiguration);
    }

    @Override
    public void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException {
        mLogger.debug(getSystemId() + ": " + "endElement: " + pLocalName);
        try {
            if (supportsElement(pNamespaceURI, pLocalName, null)) {
                RelationUpdater updater = getAPI().getRelationUpdater();
                // Users and groups are added in two separate calls that use the same protection
                // domain and role.
                updater.addMembersToProtectionDomain(mUsers, mPublication.getProtectionDomain(), mRole);
                updater.addMembersToProtectionDomain(mUserGroups, mPublication.getProtectionDomain(), mRole);
            }
        } catch (Exception e) {
            // Any exception from looking up the updater or adding members is reported through
            // error instead of being thrown directly.
            error("Error while setting attribute " + pLocalName + ".", e);
        }
    }

    @Override
    public void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException {
        mLogger.debug(getSystemId() + ": " + "startElement: " + pLocalName);
        if (supportsElement(pNamespaceURI, pLocalName, pAttributes)) {
            String roleName = pAttributes.getValue("name");
            try {
                // The role is looked up in the "publication" scope first, and any exception falls
                // back to the "section" scope. If that lookup also fails, fatalError is called and
                // the method returns before the sets and the publication are set up.
                mRole = getAPI().getObjectLoader().getRole(roleName, "publication");
            } catch (Exception e) {
                try {
                    mRole = getAPI().getObjectLoader().getRole(roleName, "section");
                } catch (Exception ex) {
                    fatalError("No role " + roleName, ex);
                    return;
                }
            }
            // This covers a lookup that returns null instead of throwing.
            if (mRole == null) {
                fatalError("Illegal role " + roleName, null);
            }
            // New sets for each element keep members gathered for an earlier element from being
            // granted again.
            mUsers = new HashSet<User>();
            mUserGroups = new HashSet<UserGroup>();
            String publicationIdStr = pAttributes.getValue("publication-id");
            String publicationName = pAttributes.getValue("publication-name");
            ObjectLoader loader = getAPI().getObjectLoader();
            // The publication-id attribute wins over publication-name, which wins over the
            // configured publication id. A non-numeric id such as "abc" is reported as
            // NoSuchObjectException.
            if (!StringUtils.isEmpty(publicationIdStr)) {
                try {
                    mPublication = loader.getPublicationById(Integer.parseInt(publicationIdStr));
                } catch (NumberFormatException e) {
                    throw new NoSuchObjectException("No publication with id=" + pAttributes.getValue("publication-id"));
                }
            } else if (!StringUtils.isEmpty(publicationName)) {
                mPublication = loader.getPublication(publicationName);
            } else {
                mPublication = loader.getPublicationById(mImportConfiguration.getPublicationId());
            }
        }
    }

    @Override
    protected List<? extends ImportHandler> createChildHandlers() {
        if (mRole == null)
            return Collections.emptyList();
        // Both children get the set instances held in this handler, so what they add is what
        // handleEndElement grants.
        return Arrays.asList(new UserReferenceImportHandler(mImportConfiguration, mSAXConfiguration, mUsers),
                new UserGroupReferenceImportHandler(mImportConfiguration, mSAXConfiguration, mUserGroups));
    }
}
