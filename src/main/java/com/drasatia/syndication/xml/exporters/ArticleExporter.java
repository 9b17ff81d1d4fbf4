/*
 * Builds one XOM "content" element per Article, holding its identity and date attributes, section
 * references, relative URI, relations, priority, creator and author persons, field values and
 * tags, in that order. build creates a FieldExporterHelper bound to the article; field values from
 * the article type and from related summaries pass through it to the FieldExporter registered for
 * their field type. Text fields with no configured exporter go through an inner exporter that runs
 * ExportInlineObjectConverter, which turns inline a and img links to the article's PART-OF items
 * into relation elements. startService requires the ObjectLoader and TypeManager to be set before
 * any build.
 */
package com.drasatia.syndication.xml.exporters;

import com.drasatia.classification.TagRelation;
import com.drasatia.content.InlineObjectConverter;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.syndication.xml.ExportConfiguration;
import com.drasatia.syndication.xml.exporters.fields.BasicFieldExporter;
import com.drasatia.syndication.xml.exporters.fields.FieldExporter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.Article;
import neo.xredsys.api.ExternalId;
import neo.xredsys.api.FieldValue;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Person;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.api.Type;
import neo.xredsys.api.TypeManager;
import neo.xredsys.api.util.ArticleUtils;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.RelationType;
import neo.xredsys.content.type.Summary;
import neo.xredsys.content.type.TypeImpl;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Exports Articles as XML
 */
public class ArticleExporter extends AbstractExporter<Article> {

	/**
	 * Loads related and linked articles and resolves publication names; startService rejects a
	 * null value.
	 */
	private ObjectLoader mObjectLoader;

	/**
	 * The types we export and how we export them.
	 */
	private Map<Integer, FieldExporter> mFieldExporters = new HashMap<Integer, FieldExporter>();

	/**
	 * Resolves the creator and author role types in addRoleKeepers; startService rejects a null
	 * value.
	 */
	private TypeManager mTypeManager;

	/**
	 * A field exporter that translates export internal URLs (aka hashkeys) to
	 * external URLs.
	 */
	private class RewriteInlineElementsBasicFieldExporter extends
			BasicFieldExporter {

		/**
		 * The article whose text is being exported; each converter created in toXML is bound to
		 * it.
		 */
		private final Article mArticle;
		/**
		 * Assigned by createFieldHelper after construction, because the helper needs this exporter
		 * in its map before the helper itself exists.
		 */
		private FieldExporterHelper mFieldHelper;

		private RewriteInlineElementsBasicFieldExporter(final Article pArticle) {
			mArticle = pArticle;
		}

		@Override
		protected String toXML(final Field pField, final String pValue) {
			// Blank values give null rather than an empty string, so the helper can skip the
			// field.
			String contents = null;
			if (!StringUtils.isBlank(pValue)) {
				// A fresh converter is created for every value, so its current-link state never
				// leaks between fields.
				contents = InlineObjectConverter.translate(pValue,
						createExportInlineObjectConverter(mArticle,
								mFieldHelper));
			}
			return contents;
		}

	}

	public Map<Integer, FieldExporter> getFieldExporters() {
		// Read-only view; registration only goes through addFieldExporter.
		return Collections.unmodifiableMap(mFieldExporters);
	}

	public ObjectLoader getObjectLoader() {
		return mObjectLoader;
	}

	public void setObjectLoader(final ObjectLoader pObjectLoader) {
		mObjectLoader = pObjectLoader;
	}

	public TypeManager getTypeManager() {
		return mTypeManager;
	}

	public void setTypeManager(final TypeManager pTypeManager) {
		mTypeManager = pTypeManager;
	}

	public void addFieldExporter(final Integer pType,
			final FieldExporter pFieldExporter) {
		// A second exporter for the same field type replaces the first.
		mFieldExporters.put(pType, pFieldExporter);
	}

	@Override
	protected void startService() throws Exception {
		super.startService();
		// Both dependencies are checked at start so build never has to handle them being null.
		Validate.notNull(mObjectLoader, "ObjectLoader may not be null");
		Validate.notNull(mTypeManager, "TypeManager may not be null");
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean accepts(final IOObject pObjectToExport,
			final ExportConfiguration pConfiguration) {
		// The configuration can switch article export off even for Article objects, letting
		// another exporter in the factory take them.
		return pObjectToExport instanceof Article
				&& pConfiguration.shouldExportObjectType("article");
	}

	/**
	 * Factory will produce an xmls logical document.
	 * 
	 * @return the root node will be returned.
	 */
	/**
	 * {@inheritDoc}
	 */
	public Element build(final Article pArticle,
			final ExportConfiguration pConfiguration) {
		// The helper is created per call because its text exporter is bound to this particular
		// article.
		FieldExporterHelper fieldHelper = createFieldHelper(pArticle,
				pConfiguration);

		// Children are appended in the order of the calls below, which fixes the element order in
		// the output.
		final Element root = createElement("content");

		// attributes
		addArticleAttributes(root, pArticle, pConfiguration);
		// sections
		addSections(root, pArticle);
		// uri
		addRelativeURI(root, pArticle);
		// related items
		addRelatedItems(root, pArticle, fieldHelper);
		// priority
		addPriority(root, pArticle);
		// role keepers (Author and Creator)
		addRoleKeepers(root, pArticle);
		// fields
		addFields(root, pArticle, fieldHelper);
		//tags
		addTags(root, pArticle);

		return root;
	}

	FieldExporterHelper createFieldHelper(final Article pArticle,
			final ExportConfiguration pConfiguration) {
		RewriteInlineElementsBasicFieldExporter rewriteInlineElementsBasicFieldExporter = new RewriteInlineElementsBasicFieldExporter(
				pArticle);
		// The shared map is used as is when a text exporter is configured; otherwise a copy gets
		// the per-article rewriting exporter, so mFieldExporters is never changed by a build.
		Map<Integer, FieldExporter> fieldExporters = mFieldExporters;
		if (!mFieldExporters
				.containsKey(TypeImpl.TEXT)) {
			// no exporter configured for field type 1, use the inline
			// rewriting one
			fieldExporters = new HashMap<Integer, FieldExporter>(mFieldExporters);
			fieldExporters.put(TypeImpl.TEXT,
					rewriteInlineElementsBasicFieldExporter);
		}
		FieldExporterHelper fieldHelper = new FieldExporterHelper(
				pArticle, pConfiguration, fieldExporters);
		// Closes the cycle between the helper and its text exporter; inline links are rewritten
		// through this helper.
		rewriteInlineElementsBasicFieldExporter.mFieldHelper = fieldHelper;
		return fieldHelper;
	}

	/**
	 * @param pRoot
	 * @param pArticle
	 */
	private void addArticleAttributes(final Element pRoot,
			final Article pArticle, final ExportConfiguration pConfiguration) {
		addDefaultArticleAttributes(pRoot, pArticle);
		pRoot
				.addAttribute(new Attribute("type", pArticle.getArticleType()
						.getName()));

		// The staged attribute is written only when the configuration asks for it and staging is
		// enabled for the article.
		if (pConfiguration.getExportStaged()
				&& ArticleUtils.isStagingEnabled(pArticle, getObjectLoader())) {
			pRoot.addAttribute(new Attribute("staged", String
					.valueOf(pArticle.isStaged())));
		}
		pRoot.addAttribute(new Attribute("state", pArticle.getState().getName()));
		// Each date attribute is optional and written with the date's toString form; null dates
		// are left out.
		if (pArticle.getPublishDate() != null) {
			pRoot.addAttribute(new Attribute("publishdate", pArticle
					.getPublishDate().toString()));
		}
		if (pArticle.getCreationDate() != null) {
			pRoot.addAttribute(new Attribute("creationdate", pArticle
					.getCreationDate().toString()));
		}
		if (pArticle.getActivateDate() != null) {
			pRoot.addAttribute(new Attribute("activatedate", pArticle
					.getActivateDate().toString()));
		}
		if (pArticle.getExpireDate() != null) {
			pRoot.addAttribute(new Attribute("expiredate", pArticle
					.getExpireDate().toString()));
		}
		if (pArticle.getLastModified() != null) {
			pRoot.addAttribute(new Attribute("last-modified", pArticle
					.getLastModified().toString()));
		}
	}

	/**
	 * @param pRoot
	 * @param pArticle
	 */
	private void addSections(final Element pRoot, final Article pArticle) {
		for (Section section : pArticle.getSections()) {

			Element sectionRef = createElement("section-ref");
			// A section is identified by its unique name when it has one; otherwise by source and
			// sourceid, falling back to the default source and to the database id, so a section
			// with id 42 and blank source fields gives source "drasatia" and sourceid "42".
			if (!StringUtils.isBlank(section.getUniqueName())) {
				sectionRef.addAttribute(new Attribute("unique-name", section
						.getUniqueName()));
			} else {
				sectionRef.addAttribute(new Attribute("source",
						StringUtils.isBlank(section.getSource()) ? DEFAULT_SOURCE
								: section.getSource()));
				sectionRef.addAttribute(new Attribute("sourceid",
						StringUtils.isBlank(section.getSourceId()) ? String
								.valueOf(section.getId()) : section
								.getSourceId()));
			}

			// Marks the article's own home section.
			if (section.getId() == pArticle.getHomeSectionId()) {
				sectionRef.addAttribute(new Attribute("home-section", "true"));
			}

			// Sections of another publication carry that publication's name, and the article's
			// local home section in that publication is also marked as home.
			if (pArticle.getOwnerPublicationId() != section
					.getOwnerPublicationId()) {
				sectionRef.addAttribute(new Attribute("publication-name",
						getPublicationNameById(section.getOwnerPublicationId())));
				
				if (pArticle.getLocalHomeSection(
						section.getOwnerPublicationId()).getId() == section
						.getId()) {
					sectionRef.addAttribute(new Attribute("home-section",
							"true"));
				}
			}

			pRoot.appendChild(sectionRef);
		}
	}

	/**
	 * @param pRoot
	 * @param pArticle
	 */
	private void addRelativeURI(final Element pRoot, final Article pArticle) {
		Element uri = createElement("uri");
		URI uriObject = pArticle.getRelativeURI();
		// The uri element is appended only when the article has a relative URI; its text is just
		// the path part.
		if (uriObject != null) {
			uri.appendChild(uriObject.getPath());
			pRoot.appendChild(uri);
		}
	}

	/**
	 * @param pRoot
	 * @param pArticle
	 */
	private void addRelatedItems(final Element pRoot, final Article pArticle,
			final FieldExporterHelper pFieldHelper) {
		// Every relation type of the article type is visited, and each content summary under it
		// becomes a relation element.
		for (RelationType relationType : pArticle.getArticleType()
				.getRelationTypes()) {
			List<ContentSummary> summaries = pArticle
					.getContentSummaries(relationType.getName());
			for (ContentSummary summary : summaries) {

				Element relation = createElement("relation");
				relation.addAttribute(new Attribute("type", relationType
						.getName()));

				URI summaryRelativeURI = summary.getContentLink().getHref();
				// External links are written from their source and sourceid alone, without loading
				// any object.
				if (ExternalId.isValidExternalLink(summaryRelativeURI)) {

					ExternalId externalId = ExternalId
							.valueOf(summaryRelativeURI);
					if (mLogger.isDebugEnabled()) {
						mLogger
								.debug(String
										.format(
												"Adding unresolved relation with source '%s' and sourceid '%s' while exporting.",
												externalId.getSource(),
												externalId.getSourceId()));
					}
					relation.addAttribute(new Attribute("source", externalId
							.getSource()));
					relation.addAttribute(new Attribute("sourceid", externalId
							.getSourceId()));

					pRoot.appendChild(relation);
				} else {

					IOHashKey hashKey = IOHashKey.valueOf(summaryRelativeURI);
					// Only hash keys of object type 1 are loaded and cast to Article; summaries of
					// any other type produce no element.
					if (hashKey.getObjectType() == 1) {
						try {
							Article article = (Article) mObjectLoader
									.getObject(hashKey);

							addDefaultArticleAttributes(relation, article);

							if (pArticle.getOwnerPublicationId() != article
									.getOwnerPublicationId()) {
								relation
										.addAttribute(new Attribute(
												"publication-name",
												getPublicationNameById(article
														.getOwnerPublicationId())));
							}
							Summary apiSummary = article.getArticleType()
									.getSummary();
							// Each summary field of the related article's type is exported from
							// the summary's property of the same name; fields for which the helper
							// returns null are left out.
							if (apiSummary != null) {
								for (Field field : apiSummary.getFields()) {
									Element fieldElement = pFieldHelper
											.handleField(field, summary
													.getProperty(field
															.getName()));
									if (fieldElement != null) {
										relation.appendChild(fieldElement);
									}
								}
							}
							pRoot.appendChild(relation);
						} catch (NoSuchObjectException pNoSuchObjectException) {
							mLogger.warn("Article with id " + pArticle.getId()
									+ " has a reference to " + "article with id"
									+ " " + hashKey.getObjectId()
									+ ", but the referred article do not "
									+ "exist. The content summary will not be"
									+ " exported");
						}
					}
				}
			}
		}
	}

	private void addRoleKeepers(final Element pRoot, final Article pArticle) {
		// Both role types are looked up on every build.
		Type creatorType = mTypeManager.getType(Type.PersonArticleRoleType,
				"creator");

		Type authorType = mTypeManager.getType(Type.PersonArticleRoleType,
				"author");

		// All creator elements come before all author elements.
		createRoleKeepers(pRoot, pArticle, creatorType);
		createRoleKeepers(pRoot, pArticle, authorType);
	}

	/**
	 * Iterates over the fields of the article and add the xml elements
	 * representing the any complex exported data.
	 * 
	 * @param pRoot
	 *            the document's root.
	 * @param pArticle
	 *            the article.
	 */
	private void addFields(final Element pRoot, final Article pArticle,
			FieldExporterHelper pFieldHelper) {

		ArticleType type = pArticle.getArticleType();
		for (Field field : type.getFields()) {
			Element fieldElement = createFieldElement(pArticle, field,
					pFieldHelper);
			if (fieldElement != null) {
				pRoot.appendChild(fieldElement);
			}
		}
	}

	Element createFieldElement(final Article pArticle, Field pField,
			FieldExporterHelper pFieldHelper) {
		FieldValue value = pArticle.getField(pField.getName());

		// The helper decides how the field is written and returns null when nothing should be
		// emitted; addFields then skips it.
		return pFieldHelper.handleField(pField, value.getValue());
	}

	/**
	 * Add role keepers.
	 * 
	 * @param pRoot
	 * @param pArticle
	 * @param pType
	 */
	private void createRoleKeepers(final Element pRoot, final Article pArticle,
			Type pType) {
		// A null array means no persons for this role, so no elements are added.
		Person roleKeepers[] = pArticle.getPersonRoleKeepers(pType);
		if (roleKeepers != null) {
			for (Person person : roleKeepers) {
				// The element is named after the role type, so creators and authors get
				// differently named elements.
				Element personElement = createElement(pType.getName());

				// First name, email address and username are optional and left out when blank;
				// last-name is always written.
				if (!StringUtils.isBlank(person.getFirstName())) {
					personElement.addAttribute(new Attribute("first-name",
							person.getFirstName()));
				}
				personElement.addAttribute(new Attribute("last-name", person
						.getSurName()));
				if (!StringUtils.isBlank(person.getEmailAddress())) {
					personElement.addAttribute(new Attribute("email-address",
							person.getEmailAddress()));
				}
				if (!StringUtils.isBlank(person.getUserName())) {
					personElement.addAttribute(new Attribute("username", person
							.getUserName()));
				}

				// Persons owned by another publication carry that publication's name.
				if (pArticle.getOwnerPublicationId() != person
						.getOwnerPublicationId()) {
					personElement
							.addAttribute(new Attribute(
									"publication-name",
									getPublicationNameById(person
											.getOwnerPublicationId())));
				}

				pRoot.appendChild(personElement);
			}
		}
	}

	/**
	 * Resolves the publications name by ID.
	 * 
	 * @param pOwnerPublicationId
	 * @return
	 */
	private String getPublicationNameById(final int pOwnerPublicationId) {
		// The looked-up publication is used directly; its name becomes the publication-name
		// attribute value.
		Publication publication = mObjectLoader
				.getPublicationById(pOwnerPublicationId);

		return publication.getName();
	}

	/**
	 * Add the default attributes for content like items into the given pRoot.
	 * 
	 * @param pRoot
	 * @param pArticle
	 */
	private void addDefaultArticleAttributes(final Element pRoot,
			final Article pArticle) {
		// source
		pRoot.addAttribute(new Attribute("source", StringUtils.isBlank(pArticle
				.getSource()) ? DEFAULT_SOURCE : pArticle.getSource()));

		// sourceid
		pRoot
				.addAttribute(new Attribute("sourceid", StringUtils
						.isBlank(pArticle.getSourceId()) ? String
						.valueOf(pArticle.getId()) : pArticle.getSourceId()));
		// exported-dbid
		pRoot.addAttribute(new Attribute("exported-dbid", String
				.valueOf(pArticle.getId())));
	}

	/**
	 * Adds the priority element and it's value to the document
	 * 
	 * @param pRoot
	 * @param pArticle
	 * 
	 */
	private void addPriority(final Element pRoot, final Article pArticle) {
		// Priority is always written, as a value attribute on an empty element.
		Element priority = createElement("priority");
		priority.addAttribute(new Attribute("value", String.valueOf(pArticle
				.getPriority())));
		pRoot.appendChild(priority);
	}
	
	/**
	 * Helper method to retrieve tags.
	 * 
	 * @return
	 */
	List<TagRelation> getTagsForContent(final Article pContent) {
		// Package-private so tag lookup can be replaced without touching addTags.
		return pContent.getTags();
	}
	
	/**
	 * Creates Tag elements and adds them to the document.
	 * 
	 * @param pRoot
	 * @param pArticle
	 */
	private void addTags(final Element pRoot, final Article pArticle) {
		List<TagRelation> tagSet = getTagsForContent(pArticle);
		// A null or empty tag list adds no tag elements.
		if (tagSet != null && (tagSet.size() != 0)) {
			Iterator<TagRelation> iterator = tagSet.iterator();
			while (iterator.hasNext()) {
				TagRelation tagRelation = iterator.next();
				if (mLogger.isDebugEnabled()) {
					mLogger
							.debug("Tag element added for the tag id: "
									+ tagRelation.getTag().getIdentifier()
											.toString());
				}
				Element tagElement = createElement("tag");
				Attribute tagAttr = new Attribute("identifier", tagRelation
						.getTag().getIdentifier().toString());
				tagElement.addAttribute(tagAttr);
				// Relevance is written only when positive; zero or negative relevance leaves the
				// attribute out.
				if (tagRelation.getRelevance() > 0) {
					Attribute tagRelevance = new Attribute("relevance", String
							.valueOf(tagRelation.getRelevance()));
					tagElement.addAttribute(tagRelevance);
				}
				pRoot.appendChild(tagElement);
			}
		}
	}

	/**
	 * Package-private factory so the converter used for inline text can be replaced.
	 */
	ExportInlineObjectConverter createExportInlineObjectConverter(Article pArticle,
			FieldExporterHelper pFieldHelper) {
		return new ExportInlineObjectConverter(pArticle, pFieldHelper);
	}

	/**
	 * This class represents the translation needed to make internal links like
	 * <code>urn:x-object:article:1234</code>or <code>/some/internal/path</code> available outside our system.
	 * 
	 * We do this by rewriting the linking elements into relation elements
	 * while exporting.
	 */
	class ExportInlineObjectConverter extends InlineObjectConverter {

		/**
		 * Will hold references to content summaries of the PART-OF relation.
		 * The mapping is Map<URI, Content summary>.
		 */
		private final Map<URI, ContentSummary> mSummaries = new HashMap<URI, ContentSummary>();

		/**
		 * Its owner publication decides whether linked articles get a publication-name attribute.
		 */
		private final Article mArticle;

		/**
		 * Used to export the summary fields placed inside rewritten relation elements.
		 */
		private final FieldExporterHelper mFieldHelper;

		/**
		 * The link of the attribute currently being rewritten.
		 */
		private URI mCurrentURI;

		public ExportInlineObjectConverter(final Article pArticle,
				final FieldExporterHelper pFieldHelper) {
			// The superclass is limited to a and img elements, matching the pairs accepted by
			// isInterestingAttributeForElement.
			super(new HashSet<String>() {
				{
					add("a");
					add("img");
				}
			});
			mArticle = pArticle;
			mFieldHelper = pFieldHelper;

			// PART-OF summaries are keyed by their link URI; only links found in this map get
			// their content filled in, and a repeated URI keeps the last summary.
			final List<ContentSummary> summaries = pArticle
					.getContentSummaries("PART-OF");
			for (ContentSummary summary : summaries) {
				URI uri = summary.getContentLink().getHref();
				mSummaries.put(uri, summary);
			}
		}

		@Override
		protected Attribute rewriteAttribute(final Attribute pAttribute) {
			// Parsing the link has the side effect of setting mCurrentURI, which attributesChanged
			// reads afterwards; the return value is not used.
			if ("href".equalsIgnoreCase(pAttribute.getLocalName())) {
				createHashKey(pAttribute.getValue());
			} else if ("src".equalsIgnoreCase(pAttribute.getLocalName())) {
				createHashKey(pAttribute.getValue());
			}
			return super.rewriteAttribute(pAttribute);
		}

		/**
		 * Sets mCurrentURI to the parsed link when it is an external link or parses as a hash key;
		 * a malformed URI or hash key leaves it null, so nothing is rewritten.
		 */
		private boolean createHashKey(final String pValue) {
			URI currentUri = null;
			try {
				currentUri = URI.create(pValue);
				if (ExternalId.isValidExternalLink(currentUri)) { 
					mCurrentURI = currentUri;
					return false;
				} else {
					IOHashKey.valueOf(currentUri);
					mCurrentURI = currentUri;
				}

			} catch (Exception ignore) {
				// not a link we can resolve
				mCurrentURI = null;
			}
			return false;
		}


		protected boolean isInterestingAttributeForElement(
				final Element pElement, final Attribute pAttribute) {
			// Without PART-OF summaries no attribute is of interest, so inline content passes
			// through unchanged.
			if (!mSummaries.isEmpty()) {
				if ("a".equalsIgnoreCase(pElement.getLocalName())
						&& "href".equalsIgnoreCase(pAttribute.getLocalName())) {
					return true;
				} else if ("img".equalsIgnoreCase(pElement.getLocalName())
						&& "src".equalsIgnoreCase(pAttribute.getLocalName())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * External links are treated like object type 1, so both they and type 1 hash keys are
		 * rewritten to relations; any other type leaves the element as it was.
		 */
		protected void attributesChanged(Element pElement) {
			if (mCurrentURI != null) {
				int type = -1;
				if (ExternalId.isValidExternalLink(mCurrentURI)) {
					type = 1;
				} else {
					IOHashKey ioHashKey = IOHashKey.valueOf(mCurrentURI);
					type = ioHashKey.getObjectType();
				}

				switch (type) {
				case 1:
					rewriteElementToRelation(pElement);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Rewrites this element into a relation tag.
		 * 
		 * @param pElement
		 *            the element to transform.
		 */
		private void rewriteElementToRelation(Element pElement) {
			// A copy is taken first so the original attribute count is known while attributes are
			// being removed.
			final Element copy = (Element) pElement.copy();

			pElement.setNamespaceURI(DEFAULT_NAMESPACE);
			pElement.setLocalName("relation");

			//drop existing content (will be rebuilt)
			pElement.removeChildren();
			// Index 0 is removed on each pass because the list shrinks; an element with three
			// attributes loses them in three removals.
			for (int i = 0; i < copy.getAttributeCount(); i++) {
				Attribute attribute = pElement.getAttribute(0);
				pElement.removeAttribute(attribute);
			}

			try {
				// A link that is not among the PART-OF summaries leaves an empty relation element
				// with no attributes.
				ContentSummary summary = mSummaries.get(mCurrentURI);
				if (summary != null) {
					if (ExternalId.isValidExternalLink(mCurrentURI)) {
						handleExternal(pElement, mCurrentURI);
					} else {
						handleInternal(pElement, summary);
					}
				}
			} catch (Exception e) {
				mLogger.warn("Unable to load article from hashkey: "
						+ mCurrentURI);
			}
		}
		
		/**
		 * Writes only source and sourceid taken from the link; nothing is loaded.
		 */
		private void handleExternal(final Element pElement, final URI pUri) {
			ExternalId externalId = ExternalId
					.valueOf(pUri);
			if (mLogger.isDebugEnabled()) {
				mLogger
						.debug(String
								.format(
										"Adding unresolved relation with source '%s' and sourceid '%s' while exporting.",
										externalId.getSource(),
										externalId.getSourceId()));
			}
			pElement.addAttribute(new Attribute("source",
					externalId.getSource()));
			pElement.addAttribute(new Attribute("sourceid",
					externalId.getSourceId()));
			
		}
		
		private void handleInternal(Element pElement, ContentSummary pSummary) {
			// Internal links are loaded by hash key and cast to Article; their source and sourceid
			// are copied as they are, with no default fallbacks.
			IOHashKey ioHashKey = IOHashKey.valueOf(mCurrentURI);
			Article object = (Article) mObjectLoader.getObject(ioHashKey);
			

			// Field elements are collected first and appended after the attributes are set.
			List<Element> elements = new ArrayList<Element>();
			
			pElement.addAttribute(new Attribute("source",
					object.getSource()));
			pElement.addAttribute(new Attribute("sourceid",
					object.getSourceId()));
			// Articles owned by another publication carry that publication's name.
			if (mArticle.getOwnerPublicationId() != object
					.getOwnerPublicationId()) {
				pElement.addAttribute(new Attribute("publication-name",
						getPublicationNameById(object
								.getOwnerPublicationId())));
			}

			extractFields(object, pSummary, elements);

			if (!elements.isEmpty()) {
				for (Element child : elements) {
					pElement.appendChild(child);
				}
			}
		}


		/**
		 * Walks the summary's descriptors and exports each one through the helper using the
		 * summary field of the same name; fields for which the helper returns null are left out,
		 * and an article type without a summary adds nothing.
		 */
		private void extractFields(Article pObject, ContentSummary pSummary,
				List<Element> pElements) {
			Summary apiSummary = pObject.getArticleType().getSummary();
			if (apiSummary != null) {
				for (PropertyDescriptor descriptor : pSummary.getDescriptor()) {
					Object fieldValue = pSummary.getProperty(descriptor);
					Element fieldElement = mFieldHelper.handleField(apiSummary
							.getField(descriptor.getName()), fieldValue);
					if (fieldElement != null) {
						pElements.add(fieldElement);
					}
				}
			}
		}
	}
}
