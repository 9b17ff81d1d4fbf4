/*
 * Collects an XHTML field body into one string buffer. Plain elements are written as tags and text
 * is escaped before appending, while inline relations, links and images go to child handlers that
 * append their own serialized markup to the same buffer. Inline relation elements are rewritten as
 * a or img tags pointing at the related content's link, and relations the relation handler reports
 * as unresolved are added to a caller-supplied list. The field element itself is not written out;
 * it only makes sure the shared inline-relations map has an entry for this field name.
 * getFieldValue validates the buffered markup before returning it.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.domain.ContentSummary;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.AbstractImportHandler;
import com.drasatia.syndication.xml.handler.DelegatingImportHandler;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.UnresolvedRelation;
import com.drasatia.util.xml.XMLValidatorUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import neo.util.StringUtil;
import neo.xredsys.content.type.Field;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.ParentNode;
import nu.xom.Text;

import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class XHTMLBasicFieldImporter extends AbstractFieldImporter {

	/**
	 * Receives markup from this importer and from the inner link and image handlers, in document
	 * order.
	 */
	private final StringBuilder mBuilder;
	private final ContentFieldImporterFactory mImporterFactory;
	/**
	 * Shared with the caller and keyed by field name; an empty list is added when the field
	 * element starts, if none exists yet.
	 */
	private final Map<String, List<ContentSummary>> mInlineRelations;
	/**
	 * Filled from onChildHandlerCompleted with each non-null unresolved relation.
	 */
	private final List<UnresolvedRelation> mInlineUnresolvedRelations;

	public XHTMLBasicFieldImporter(ContentFieldImporterFactory pContentFieldImporterFactory,
			Field pField,
			Map<String, List<ContentSummary>> pInlineRelations,
			List<UnresolvedRelation> pInlineUnresolvedRelations,
			XMLImportConfiguration pXMLImportConfiguration,
			SAXConfiguration pSAXConfiguration) {

		super(pContentFieldImporterFactory, pField, pXMLImportConfiguration, pSAXConfiguration);

		Validate.notNull(pInlineRelations, "Inline relations map may not be null");
		Validate.notNull(pInlineUnresolvedRelations, "Inline unresolved relations list may not be null");
		this.mImporterFactory = pContentFieldImporterFactory;
		this.mInlineRelations = pInlineRelations;
		this.mInlineUnresolvedRelations = pInlineUnresolvedRelations;
		this.mBuilder = new StringBuilder();
	}

	@Override
	public Object getFieldValue() {

		/* Before we return the field value, validate the XHTML against
		 * the defined HTML5 entities
		 */
		XMLValidatorUtil.validateWithHtml5Entities(mBuilder.toString());

		return this.mBuilder.toString();
	}

	@Override
	protected void handleCharacters(String pText) throws SAXException {
		// Text is escaped before appending, so character data cannot turn into markup in the
		// buffer.
		this.mBuilder.append(StringUtil.escapeHtmlLight(pText));
	}

	@Override
	public boolean supportsCharacters() {
		// Also accepts text while in progress, so text between child elements reaches
		// handleCharacters.
		return getState() == State.INPROGRESS || super.supportsCharacters();
	}

	@Override
	protected boolean subclassAcceptsChildElements() {
		return true;
	}

	@Override
	protected void handleStartElement(String pNamespaceURI, String pLocalName,
			Attributes pAttributes) throws SAXException {

		// Any element other than the field element is written as a start tag; the last argument to
		// insertStartElement is false.
		if (!isFieldElement(pNamespaceURI, pLocalName)) {
			insertStartElement(this.mBuilder, pNamespaceURI, pLocalName, pAttributes, false);

		} else if (!this.mInlineRelations.containsKey(getField().getName())) {
			// Created only when absent, so a list the caller already stored for this field is
			// kept.
			this.mInlineRelations.put(getField().getName(), new ArrayList<ContentSummary>());
		}
	}

	@Override
	protected void handleEndElement(String pNamespaceURI, String pLocalName)
			throws SAXException {
		if (!isFieldElement(pNamespaceURI, pLocalName)) {
			// End tags are written from the local name alone, without a prefix.
			this.mBuilder.append("</").append(pLocalName).append(">");
		}
	}

	@Override
	protected void onChildHandlerCompleted(ImportHandler pActiveChildHandler,
			String pNamespaceURI, String pLocalName) {
		// Only the wrapped inline relation handler can report an unresolved relation; link and
		// image handlers are ignored here.
		if (pActiveChildHandler instanceof DelegatingImportHandler) {
			DelegatingImportHandler delegatingImportHandler = (DelegatingImportHandler) pActiveChildHandler;
			ImportHandler importHandler = delegatingImportHandler.getNextImportHandler();
			if (importHandler instanceof InlineRelationImportHandler) {
				InlineRelationImportHandler inlineRelationImportHandler = (InlineRelationImportHandler) importHandler;
				UnresolvedRelation unresolvedRelation = inlineRelationImportHandler.getUnresolvedRelation();
				if (unresolvedRelation != null) {
					this.mInlineUnresolvedRelations.add(unresolvedRelation);
				}
			}
		}
	}

	@Override
	protected List<? extends ImportHandler> createChildHandlers() {
		// Link and image handlers start with a null parent, so each top-level link or image is
		// serialized into the buffer when it ends.
		return Arrays.asList(createInlineRelationHandler(),
				new InlineLinkImportHandler(this.mImportConfiguration, this.mSAXConfiguration, null),
				new InlineImageImportHandler(this.mImportConfiguration, this.mSAXConfiguration, null));
	}

	private ImportHandler createInlineRelationHandler() {

		// Passes the list stored for this field name in the shared map to the factory.
		final InlineImportHandler currentHandler = this.mImporterFactory.createInlineRelationImportHandler(this.mInlineRelations.get(getField().getName()));
		return new DelegatingImportHandler(currentHandler) {

			@Override
			public void startElement(String pNamespaceURI, String pLocalName,
					Attributes pAttributes) throws SAXException {

				// The delegate runs first, so getMostRecentContentSummary can reflect this
				// element.
				super.startElement(pNamespaceURI, pLocalName, pAttributes);

				// A rewrite is attempted only for elements the delegate supports, and a null
				// summary writes nothing.
				if (currentHandler.supportsElement(pNamespaceURI, pLocalName, pAttributes)) {

					ContentSummary summary = currentHandler.getMostRecentContentSummary();

					if (summary != null) {
						rewriteElement(currentHandler, summary, currentHandler.isImageRelation());
					}
				}
			}
		};
	}

	private void rewriteElement(InlineImportHandler pHandler,
			ContentSummary pSummary,
			boolean pImage) {

		// An image relation gives img with src and alt attributes; any other gives an a with href
		// and the relation text as its content.
		Element tag = new Element(pImage? "img" : "a");
		String id = pSummary.getSyntheticID().toString();

		if (id != null) {
			// The synthetic id is prefixed with an underscore, so an id of 42 becomes id="_42".
			tag.addAttribute(new Attribute("id", "_" + id));
		}

		tag.addAttribute(new Attribute(pImage? "src" : "href", pSummary.getContentLink().getHref().toString()));

		if (pImage) {
			tag.addAttribute(new Attribute("alt", pHandler.getRelationText()));
		} else {
			tag.appendChild(pHandler.getRelationText());
		}

		// Serialized at once, so the rewritten tag sits in the buffer where the relation element
		// appeared.
		this.mBuilder.append(tag.toXML());
	}

	private class InlineLinkImportHandler extends AbstractImportHandler {

		/**
		 * Current element of the link subtree; the outermost one has no parent and is flushed to
		 * the buffer when it ends.
		 */
		private ParentNode mTag;

		private InlineLinkImportHandler(
				XMLImportConfiguration pImportConfiguration,
				SAXConfiguration pSAXConfiguration,
				ParentNode pParentNode) {
			super(new AbstractImportHandler.ProviderStub("Sample Vendor", "1.0",
					"Handles inline links in the default namespace") {
				@Override
				public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {
					return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "a".equals(pLocalName);
				}
			}, pImportConfiguration, pSAXConfiguration);
			this.mTag = pParentNode;
		}

		@Override
		public void handleStartElement(String pNamespaceURI, String pLocalName,
				Attributes pAttributes) throws SAXException {
			Element tag = new Element(pLocalName);

			for (int i = 0; i < pAttributes.getLength(); ++i) {
				String value = pAttributes.getValue(i);
				// An href is checked as given first and, if rejected, URL-encoded: "a b" fails
				// URI.create, encodes to "a+b", and the encoded value is stored.
				if ("a".equals(pLocalName) && "href".equals(pAttributes.getLocalName(i))) {
					try {
						// is it a valid URI?
						URI.create(value);
					} catch (IllegalArgumentException e) {
						// now try to encode it, to see if it's valid.
						try {
							value = URLEncoder.encode(value, "UTF-8");
							URI.create(value);
						} catch (Exception e2) {
							// Reports the error with the original exception and returns before the
							// tag is attached or made current.
							error("Invalid link URI in import: " + value, e);
							return;
						}
					}
				}
				tag.addAttribute(new Attribute(pAttributes.getLocalName(i), value));
			}

			if (this.mTag != null) {
				this.mTag.appendChild(tag);
			}
			this.mTag = tag;
		}

		@Override
		public void handleEndElement(String pNamespaceURI, String pLocalName)
				throws SAXException {
			// A tag without a parent is the outermost one, so its whole subtree is serialized into
			// the buffer; otherwise the cursor moves up one level.
			ParentNode parent = this.mTag.getParent();
			if (parent == null) {
				XHTMLBasicFieldImporter.this.mBuilder.append(this.mTag.toXML());
			} else {
				this.mTag = parent;
			}
		}

		@Override
		public void handleCharacters(String pText) throws SAXException {
			// Text is added as a XOM Text node, so it is escaped when the subtree is serialized.
			this.mTag.appendChild(new Text(pText));
		}

		@Override
		public boolean supportsCharacters() {
			return getState() == State.INPROGRESS || super.supportsCharacters();
		}

		@Override
		protected boolean subclassAcceptsChildElements() {
			return true;
		}

		@Override
		protected List<? extends ImportHandler> createChildHandlers() {
			// The link's current tag is handed over as parent, so when it is set, a nested image
			// is attached inside it instead of being flushed to the buffer on its own.
			return Arrays.asList(
					new InlineImageImportHandler(this.mImportConfiguration, this.mSAXConfiguration, this.mTag));
		}
	}

	/**
	 * Same tree-building pattern as the link handler, applied to img elements, with the src
	 * attribute checked instead of href.
	 */
	private class InlineImageImportHandler extends AbstractImportHandler {

		private ParentNode mTag;

		private InlineImageImportHandler(
				XMLImportConfiguration pImportConfiguration,
				SAXConfiguration pSAXConfiguration,
				ParentNode pParentNode) {
			super(new AbstractImportHandler.ProviderStub("Sample Vendor", "1.0",
					"Handles inline images in the default namespace") {
				@Override
				public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {
					return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "img".equals(pLocalName);
				}
			}, pImportConfiguration, pSAXConfiguration);
			this.mTag = pParentNode;
		}

		@Override
		public void handleStartElement(String pNamespaceURI, String pLocalName,
				Attributes pAttributes) throws SAXException {
			Element tag = new Element(pLocalName);

			for (int i = 0; i < pAttributes.getLength(); ++i) {
				String value = pAttributes.getValue(i);
				// Same check and URL-encoding fallback as for link hrefs, applied to src.
				if ("img".equals(pLocalName) && "src".equals(pAttributes.getLocalName(i))) {
					try {
						// is it a valid URI?
						URI.create(value);
					} catch (IllegalArgumentException e) {
						// now try to encode it, to see if it's valid.
						try {
							value = URLEncoder.encode(value, "UTF-8");
							URI.create(value);
						} catch (Exception e2) {
							error("Invalid image URI in import: " + value, e);
							return;
						}
					}
				}
				tag.addAttribute(new Attribute(pAttributes.getLocalName(i), value));
			}

			if (this.mTag != null) {
				this.mTag.appendChild(tag);
			}
			this.mTag = tag;
		}

		@Override
		public void handleEndElement(String pNamespaceURI, String pLocalName)
				throws SAXException {
			// With a non-null parent passed in, an image's top tag has a parent, so it is not
			// flushed to the buffer here; the enclosing link's subtree carries it.
			ParentNode parent = this.mTag.getParent();
			if (parent == null) {
				XHTMLBasicFieldImporter.this.mBuilder.append(this.mTag.toXML());
			} else {
				this.mTag = parent;
			}
		}

		@Override
		public void handleCharacters(String pText) throws SAXException {
			this.mTag.appendChild(new Text(pText));
		}

		@Override
		public boolean supportsCharacters() {
			return getState() == State.INPROGRESS || super.supportsCharacters();
		}

		@Override
		protected boolean subclassAcceptsChildElements() {
			return true;
		}
	}
}
