/*
 * Applies an access control list to a section. At the start element it resolves the role from the
 * "name" attribute within the "section" scope, then the target section from its reference
 * attributes, and rejects a section that inherits access from its parent. While the element is
 * open, child handlers receive the user and user group sets. At the end element, every collected
 * user and group is granted the role on the section.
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
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.RelationUpdater;
import neo.xredsys.api.Section;
import neo.xredsys.api.User;
import neo.xredsys.api.UserGroup;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the acl element inside a section.
 * 
 */
public class SectionACLImportHandler extends AbstractImportHandler {

	private Role mRole;

	/**
	 * The same set instance is handed to the user reference child handler, so whatever it holds at
	 * the end element receives the role.
	 */
	private Set<User> mUsers;

	private Set<UserGroup> mUserGroups;

	private Section mSection;

	public SectionACLImportHandler(
			final ImportHandlerSpi pProvider,
			final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration) {
		super(pProvider, pImportConfiguration, pSAXConfiguration);
	}

	@Override
	public void handleEndElement(
			final String pNamespaceURI,
			final String pLocalName) throws SAXException {
		mLogger.debug(getSystemId() + ": " + "endElement: " + pLocalName);

		try {
			// Attributes are passed as null because only the element name and namespace matter
			// when matching the closing acl element.
			if (supportsElement(pNamespaceURI, pLocalName, null)) {
				final RelationUpdater ru;

				try {
					ru = getAPI().getRelationUpdater();

					for (User user : mUsers) {
						ru.addUserToSection(user, mSection, mRole);
					}

					for (UserGroup userGroup : mUserGroups) {
						ru.addUserGroupToSection(userGroup, mSection, mRole);
					}
				} catch (Exception e) {
					// Grants are applied one by one, so a failure part way through leaves the
					// earlier grants in place.
					fatalError("Error while replacing acl for section.", e);
				}
			}
		} catch (Exception e) {
			error("Error while setting attribute " + pLocalName + ".", e);
		}
	}

	@Override
	public void handleStartElement(String pNamespaceURI, final String pLocalName,
			Attributes pAttributes) throws SAXException {
		mLogger.debug(getSystemId() + ": " + "startElement: " + pLocalName);

		if (supportsElement(pNamespaceURI, pLocalName, pAttributes)) {
			final String roleName = pAttributes.getValue("name");

			try {
				// An exception from the loader is reported with the same message as a missing
				// role, and processing of this element stops.
				mRole = getAPI().getObjectLoader().getRole(roleName, "section");
			} catch (Exception e) {
				fatalError("Illegal role " + roleName, e);
				return;
			}

			if (mRole == null) {
				fatalError("Illegal role " + roleName, null);

				return;
			}

			// The sets are recreated for each acl element so members from an earlier element are
			// not granted again.
			mUsers = new HashSet<User>();
			mUserGroups = new HashSet<UserGroup>();

			// Look up the section.
			try {
				mSection = findSection(pAttributes);
			} catch (NumberFormatException nfe) {
				fatalError("Not a number: " + nfe.getMessage(), nfe);
			} catch (PersistentStoreException pe) {
				fatalError("Exception in Persistent Store while fetching section.", pe);
			} catch (NoSuchObjectException e) {
				fatalError("Section does not exist: " + e.getMessage(), e);
			} catch (Exception e) {
				fatalError("Error while getting section: " + e.getMessage(), e);
			} 

			// A section that takes its access list from its parent is reported along with the
			// parent's name and id.
			if (mSection != null && mSection.getInheritAccess()) {
				fatalError(mSection.getName() + "(" + mSection.getId()
					+ ") inherits access control list from parent "
					+ mSection.getParent().getName() + "("
					+ mSection.getParent().getId() + ").", null);
			}
		}
	}

	@Override
	protected List<? extends ImportHandler> createChildHandlers() {
		// Until a role has been resolved, no child handlers are created, so nested user references
		// are not collected.
		if (mRole == null) {
			return Collections.emptyList();
		}

		return Arrays.asList(new UserReferenceImportHandler(
				mImportConfiguration, mSAXConfiguration, mUsers),
				new UserGroupReferenceImportHandler(mImportConfiguration,
						mSAXConfiguration, mUserGroups));
	}
	private Section findSection(final Attributes pAttributes) {
		final String uniqueName = pAttributes.getValue("unique-name");
		final String dbid = pAttributes.getValue("dbid");
		final String source = pAttributes.getValue("source");
		final String sourceId = pAttributes.getValue("sourceid");
		final String idRef = pAttributes.getValue("id-ref");

		// The section may be identified by any one of dbid, source with sourceid, id-ref or
		// unique-name.
		return new UniqueSectionReference(this, getAPI().getObjectLoader(),
				mImportConfiguration, dbid, source, sourceId, idRef,
				uniqueName, null, null, true).getSection();
	}	
}
