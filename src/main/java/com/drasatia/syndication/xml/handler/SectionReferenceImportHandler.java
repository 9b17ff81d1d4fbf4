/*
 * Resolves one section or section-ref element of an article and attaches the article to that
 * section. It first looks the section up by the unique reference attributes, then by name within a
 * publication. When create is "true" it creates the section or updates and possibly moves it.
 * createSection works on the lower-level section through SectionManager: it resolves a parent,
 * fills in the fields and layouts, then reloads the result through the API loader. Once a section
 * is known, the article gets home-section flags, membership and optional desk placement; otherwise
 * the configuration chooses between an error and a warning.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neo.nursery.GlobalBus;
import neo.xredsys.Layout;
import neo.xredsys.Publication;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Section;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.SectionUniqueMap;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.persistent.PersistentFactory;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Resolves the section references of an article, either by looking the
 * sections up, or by creating them with the correct parent.
 */

class SectionReferenceImportHandler extends AbstractImportHandler {

	private static final String SECTION = "section";

	private static final String SECTION_REF = "section-ref";

	/**
	 * Article being imported; receives home-section settings and section membership.
	 */
	private final ArticleTransaction mArticle;

	/**
	 * When true, the article's existing sections are checked so that a section is not added twice.
	 */
	private final boolean mUpdate;

	/**
	 * Receives the inbox or active-index-page placement requested by todesk.
	 */
	private final ContentImportHandler mContentImportHandler;

	public SectionReferenceImportHandler(
			final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration,
			final ArticleTransaction pArticle, final boolean pUpdate,
			final ContentImportHandler pContentImportHandler) {
		// The provider accepts only section and section-ref elements in the import namespace.
		super(
				new ProviderStub(
						"1.0",
						"Handles section references in the default namespace") {

					@Override
					public boolean supportsElement(String pNamespaceURI,
							String pLocalName, Attributes pAttributes) {

						return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
								&& (SECTION.equals(pLocalName) || SECTION_REF
										.equals(pLocalName));
					}

				}, pImportConfiguration, pSAXConfiguration);
		mArticle = pArticle;
		mUpdate = pUpdate;
		mContentImportHandler = pContentImportHandler;

	}

	@Override
	public void handleStartElement(String pNamespaceURI, String pLocalName,
			Attributes pAttributes) throws SAXException {
		// Support unique-name as attribute
		String uniqueName = pAttributes.getValue("unique-name");
		String sectionName = pAttributes.getValue("name");
		String dbid = pAttributes.getValue("dbid");
		String toDesk = pAttributes.getValue("todesk");
		String priority = pAttributes.getValue("priority");
		String homeSection = pAttributes.getValue("home-section");
		String source = pAttributes.getValue("source");
		String sourceId = pAttributes.getValue("sourceid");
		String publicationName = pAttributes.getValue("publication-name");
		// Fall-back for old naming conventions
		if (StringUtils.isBlank(uniqueName)) {
			uniqueName = pAttributes.getValue("uniquename");
		}
		if (StringUtils.isBlank(uniqueName)) {
			uniqueName = pAttributes.getValue("uniqueName");
		}
		if (StringUtils.isBlank(sectionName)) {
			sectionName = pAttributes.getValue("name");
		}
	  
		if (StringUtils.isBlank(homeSection)) {
			homeSection = pAttributes.getValue("homeSection");//old naming
		}
		if (StringUtils.isBlank(toDesk)) {
			toDesk = pAttributes.getValue("toDesk");// old naming
		}

		Section section = null;

		ObjectLoader loader = getAPI().getObjectLoader();

		NoSuchObjectException lookupException = null; //We can't throw the exception.
	 
		try {
			  // A NoSuchObjectException is kept rather than thrown so that its message can head
			  // the report if every later lookup also fails.
			  section = new UniqueSectionReference(this, loader, mImportConfiguration,dbid,source,sourceId,null,uniqueName,sectionName,  publicationName,true)
		        .getSection();
		} catch (NoSuchObjectException e) {
			 lookupException = e;	
		}
		
		
		// Fall back to looking up the section by its name in the publication.
		if(section == null && !StringUtils.isEmpty(sectionName))
		{
			try
			{
				int pubID;
				
				if (!StringUtils.isEmpty(publicationName))
				{
					// publication-name selects the publication for the name lookup; without it the
					// configured publication is used.
					pubID = getAPI().getObjectLoader().getPublication(publicationName).getId();
				}
				else
				{
					//Otherwise use current pub id.
					pubID = mImportConfiguration.getPublicationId();
				}
				section = getAPI().getObjectLoader().getSection(pubID, sectionName);
			}
			catch(NoSuchObjectException e)
			{
				//not found -> section still is null.
			}
		}
		
		// Create is attempted even when a section was found; then that section is updated and
		// possibly moved. A failure is only a warning and leaves section as it was found (or null).
		if ("true".equals(pAttributes.getValue("create"))) {
			mLogger.debug(getSystemId() + ": " + "Create/update section.");

			try {
				Section created = createSection(pAttributes, section);
				// createSection returns null for a blank name or when it cannot resolve the parent
				// or layouts; the section found earlier is then kept.
				section = created != null ? created : section;
			} catch (SQLException sqle) {
				warning("Database error while creating section.", sqle);
			} catch (NoSuchObjectException nsoe) {
				warning("Error while creating section.", nsoe);
			} catch (Exception e) {
				warning("Error while create/update section: ", e);

			}

		}

		if (section != null) {

			// BooleanUtils.toBoolean accepts true, on and yes in any case. A section owned by the
			// article's publication becomes the home section; otherwise it becomes the local home
			// section.
			if (BooleanUtils.toBoolean(homeSection)) {
				if (mArticle.getOwnerPublicationId() == section
						.getOwnerPublicationId()) {
					mArticle.setHomeSection(section);
				} else {
					mArticle.setLocalHomeSection(section);
				}
			}

			// For a new article the list is empty, so the section is always added.
			List<Section> oldSections = mUpdate ? Arrays.asList(mArticle
					.getSections()) : Collections.<Section> emptyList();

			if (!oldSections.contains(section)) {
				mArticle.addToSection(section);
			}

			// todesk desked puts the section in the default inbox and published puts it on the
			// active index page. Blank, false or any other value adds no placement.
			if (!StringUtils.isBlank(toDesk)
					&& !"false".equalsIgnoreCase(toDesk)) {
				if ("desked".equalsIgnoreCase(toDesk)) {
					mContentImportHandler.addToDefaultInbox(section);
				} else if ("published".equalsIgnoreCase(toDesk)) {
					// A blank priority becomes 0.
					int intPriority = StringUtils.isBlank(priority) ? 0 : Integer
							.parseInt(priority.trim());
					mContentImportHandler.addToActiveIndexPage(section,
							intPriority);
				}

			}
		} else {
			// The lookup exception's message, when there is one, heads the report.
			String messagePrototype = lookupException == null ? "Could not get Section" : lookupException.getMessage();
					
			// The configuration decides whether a missing section stops the article or only drops
			// this reference.
			if (mImportConfiguration
					.isFailIfSectionDoesNotExist()) {
				error(messagePrototype + ". Article "
						+ mArticle + " will not be imported", null);
			} else {
				warning(messagePrototype + ". Article "
						+ mArticle
						+ " will be imported, but a reference to the section will not be created.", null);
			}

		}
	}

	/**
	 * Returns the API section after creating or updating it. It returns null when the name is
	 * blank, when parent.dbid is not a number, or when the top section or a layout cannot be read.
	 * Other SQL and lookup errors propagate to the caller, which turns them into warnings.
	 */
	private Section createSection(Attributes pAttributes,
			Section pSection) throws SQLException,
			NoSuchObjectException, SAXException
	{
		String sectionName = pAttributes.getValue("name");
		String directoryName = pAttributes.getValue("directoryName");
		// The unique name the section was looked up by serves when sectionUniqueName is not given.
		String sectionUniqueName = StringUtils.defaultIfBlank(pAttributes.getValue("sectionUniqueName"),
				pAttributes.getValue("unique-name"));
		
		if (StringUtils.isBlank(sectionName))
		{

			return null;

		}

		// Get the parent section.
		neo.xredsys.Section parentSection = null;

		neo.xredsys.Section section = null;
		String parentSectionName = pAttributes.getValue("parent.name");
		String parentDbid = pAttributes.getValue("parent.dbid");
		String parentSource = pAttributes.getValue("parent.source");
		String parentSourceID = pAttributes.getValue("parent.sourceid");

		SectionManager sectionManager = SectionManager.getSectionManager();

		// Parent resolution order: parent.dbid, then the parent.source and parent.sourceid pair in
		// the configured publication, then parent.name.
		if (!StringUtils.isBlank(parentDbid))
		{
			try
			{
				int id = Integer.parseInt(parentDbid);
				parentSection=sectionManager.getSection(id);
			}
			catch (NumberFormatException nfe)
			{
				warning(parentDbid + " is not a number.", nfe);
				return null;
			}

		}
		else if (!StringUtils.isBlank(parentSource)
				&& !StringUtils.isBlank(parentSourceID))
		{
			parentSection = sectionManager.getSection(
					mImportConfiguration.getPublicationId(), parentSource,
					parentSourceID);

		}
		else if (!StringUtils.isBlank(parentSectionName))
		{
			SectionUniqueMap map = SectionUniqueMap.getInstance();
			// parent.name is tried first as a unique name; a positive id selects that section, and
			// otherwise the name is looked up as a section name.
			int sectionID = map.getSectionID(
					mImportConfiguration.getPublicationId(), parentSectionName, true);

			if (sectionID > 0) {
				parentSection = sectionManager.getSection(sectionID);

			} 
			
			else {
				parentSection = sectionManager.getSection(
						mImportConfiguration.getPublicationId(),
						parentSectionName);
			}

		}
		// With no parent resolved, the new or moved section goes under the configured
		// publication's top section.
		if (parentSection == null) {
			Publication publication = PublicationManager
					.getPublicationManager().getPublication(
							mImportConfiguration.getPublicationId());

			try {
				parentSection = publication.getTopSection();
			} catch (SQLException de) {
				warning("Could not get top section when ceating new section.",
						de);
				return null;
			}
		}

		boolean update = false;
		boolean moved = false;
		if (pSection != null)
		{
			// Check section move
			Section oldParent = pSection.getParent();
			// A move happens only when the section already has a parent and the resolved parent
			// differs from it; a root section is never moved here.
			if (oldParent != null
					&& (parentSection != null && parentSection.getSectionID() != oldParent
							.getId()))
			{
				// Move section
				sectionManager.moveSection(pSection.getId(), oldParent.getId(),
						parentSection.getSectionID());
				moved = true;
			}

			update = true;
			// Reloads the lower-level section by id so the fields below can be changed and written
			// with updateSection.
			section = sectionManager.getSection(pSection.getId());
		}
		if (!update)
		{
			// A new section starts as a copy of the parent's settings, then has its identity
			// fields replaced.
			section = ((PersistentFactory) GlobalBus.lookupSafe(
					"/neo/io/content/PersistentFactory"))
					.createSection();

			sectionManager.copySection(parentSection, section);

			// The id copied from the parent is overwritten.
			section.setSectionID(0);
			section.setPublicationID(mImportConfiguration.getPublicationId());
			section.setSectionType(sectionManager
					.getSectionType("normal"));
			section.setInheritAccess(true);
			section.setCreationDate(new Timestamp(System.currentTimeMillis()));

			section.setSectionName(sectionName);
			section.setSource(pAttributes.getValue("source"));
			section.setSourceID(pAttributes.getValue("sourceid"));
			section.setUniqueName(sectionUniqueName);
			// Reset the directory name copied from the parent section
			section.setDirectoryName(null);

		} else {
			// On update, only non-blank attributes overwrite the stored values.
			if (!StringUtils.isBlank(sectionName))
			{
				section.setSectionName(sectionName);
			}
			if (!StringUtils.isBlank(pAttributes.getValue("source")))
			{
				section.setSource(pAttributes
						.getValue("source"));
			}
			if (!StringUtils.isBlank(pAttributes
					.getValue("sourceid")))
			{
				section.setSourceID(pAttributes
						.getValue("sourceid"));
			}
			if (!StringUtils.isBlank(sectionUniqueName))
			{
				section.setUniqueName(sectionUniqueName);
			}

		}

		if (!StringUtils.isBlank(directoryName))
		{
			section.setDirectoryName(directoryName);	 
		}

		try
		{
			// A missing or non-numeric priority makes parseInt throw NumberFormatException, which
			// is only logged, so the current priority stays.
			section.setPriority(Integer.parseInt(pAttributes.getValue("priority")));
		} catch (NumberFormatException nfe) {
			mLogger.debug(getSystemId() + ": "
					+ pAttributes.getValue("priority")
					+ " is not a number. " + nfe);
		}

		// check special use of htmlCache attribute
		boolean htmlCacheChanged = false;
		if (pAttributes.getValue("htmlCache") != null)
		{
			// Boolean.valueOf is true only for "true" in any case; the change is recorded so the
			// cache is refreshed only when it is switched off.
			boolean htmlCache = Boolean.valueOf(pAttributes
					.getValue("htmlCache")).booleanValue();
			htmlCacheChanged = htmlCache != section.getHtmlCache();
			section.setHtmlCache(htmlCache);
		}

		// Get relevant layouts
		try
		{
			Layout sectionLayout = null;
			LayoutManager layoutManager = LayoutManager.getLayoutManager();

			// Get section layout
			String layoutName = pAttributes.getValue("sectionLayout");

			// A layout is looked up only when the attribute names a different layout from the
			// current one.
			if (layoutName != null
					&& !layoutName.equals(section.getSectionLayout().getName()))
			{
				sectionLayout = layoutManager
						.getLayout(layoutName, "section");
			}
			// A new section without a layout attribute inherits the parent's layout; an updated
			// one keeps its own.
			if (sectionLayout == null && !update)
			{
				sectionLayout = parentSection.getSectionLayout();
			}

			Layout articleLayout = null;

			// Get article layout
			layoutName = pAttributes.getValue("articleLayout");
			if (layoutName != null
					&& !layoutName.equals(section.getArticleLayout().getName()))
			{
				articleLayout = layoutManager
						.getLayout(layoutName, "article");
			}
			if (articleLayout == null && !update)
			{
				articleLayout = parentSection.getArticleLayout();
			}

			if (articleLayout != null)
			{
				section.setArticleLayout(articleLayout);
			}
			if (sectionLayout != null)
			{
				section.setSectionLayout(sectionLayout);
			}
			// Updates are written here, and the html cache is refreshed only when htmlCache has
			// just been switched off.
			if (update)
			{
				sectionManager.updateSection(section);
				if (htmlCacheChanged && !section.getHtmlCache())
				{
					if (mLogger.isDebugEnabled())
					{
						mLogger.debug(
								getSystemId()
										+ ": Remove html cache for section "
										+ section.getSectionName() + " ("
										+ section.getSectionID() + ")");
					}
					section.updateHtmlCache();
				}
			}
			// The resolved parent is assigned on both paths.
			section.setParent(parentSection);
		} catch (SQLException dbe)
		{
			warning("Error while creating section.", dbe);
			return null;
		}

		if (!update)
		{
			mLogger.debug(getSystemId() + ": Inserting section: "
					+ section.getSectionID());
		} else
		{
			mLogger.debug(getSystemId() + ": Updating section: "
					+ section.getSectionID());
		}

		// Reloads by id through the API loader, so the caller gets an API Section rather than the
		// lower-level object.
		return getAPI().getObjectLoader().getSection(section.getSectionID());

	}



}
