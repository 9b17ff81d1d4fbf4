package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.field.FieldImporterFactory;

import neo.xredsys.api.FieldValue;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.FieldDefinition;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles import of the contents of a single field element as defined by the import format.
 */
abstract class AbstractFieldImportHandlerWrapper<T extends FieldDefinition> extends
		AbstractImportHandler {

	/**
	 * The FieldImportHandler that parses the actual field.
	 */
	private FieldImportHandler mFieldImportHandler;

	/**
	 * The upper-cased name of the field being imported. Set in
	 * {@link #startElement(String, String, Attributes)} and reset to null once the field has been
	 * completed.
	 */
	protected String mFieldName;

	private FieldImporterFactory mFactory;

	private boolean mIgnoreUndefinedFields = false;

	/** The elements open in an ignored field, its own included. */
	private int mIgnoredDepth;

	/**
	 * Creates a new import handler that handles a field.
	 * 
	 * @param pFactory (item) the factory that creates the importer
	 * @param pImportConfiguration (item) the import configuration
	 * @param pSAXConfiguration (item) the sax configuration
	 * @throws IllegalArgumentException if <code>pImportConfiguration</code> or
	 *             <code>pSAXConfiguration</code> are null
	 */
	public AbstractFieldImportHandlerWrapper(final FieldImporterFactory pFactory,
			final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration) {
		// The provider only accepts a "field" element in the import namespace; supportsElement on
		// this handler decides by that rule alone.
		super(new ProviderStub("1.0", "Imports \"field\" elements.") {

			public boolean supportsElement(final String pNamespaceURI, final String pElement,
					final Attributes pAttributes) {
				return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "field".equals(pElement);
			}

		}, pImportConfiguration, pSAXConfiguration);

		mFactory = pFactory;
	}

	protected void initializeFieldImportHandler(String pFieldName) throws SAXException {
		if (StringUtils.isBlank(pFieldName)) {
			error("A field needs a name", null);
			return;
		}

		// Field names are compared upper-cased, matching mFieldName.
		final Field field = getFieldDefinition().getField(pFieldName.toUpperCase());

		if (field != null) {
			mFieldImportHandler = new FieldImportHandler(mFactory, field, mImportConfiguration,
					mSAXConfiguration);
		} else if (mImportConfiguration.getIgnoreUndefinedFields()) {
			// Once set, this flag stays true for the handler's life, so later character data is
			// dropped and the end tag completes the handler.
			mIgnoreUndefinedFields = true;
			warning("Undefined field with name \"" + pFieldName + "\". The field will be ignored.",
					null);
		} else {
            // An error marks the import aborted, so later events are skipped by isAborted checks.
            error(String.format("No field '%s' found ", pFieldName), null);
		}
	}

	protected abstract T getFieldDefinition();

	@Override
	public void characters(final char[] pChars, final int pStart, final int pLength)
			throws SAXException {
		// Text for an ignored field is dropped before supportsCharacters is asked.
		if (isAborted() || mIgnoreUndefinedFields) {
			return;
		}

		if (supportsCharacters()) {
			// Character data will only be passed to our active child handler
			// if and only if we have one...
			mFieldImportHandler.characters(pChars, pStart, pLength);
		} else {
			warning("Character data found in unexpected place.", null);
			// Reported as a warning first, then thrown so the parser stops.
			throw new SAXException("Character data not allowed here.");
		}
	}

	@Override
	public void startElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes) throws SAXException {
		if (isAborted()) {
			return;
		}
		// Only the first supported start tag starts the field; nested elements go straight to the
		// child handler below.
		if (getState() == State.NOT_STARTED && supportsElement(pNamespaceURI, pLocalName, pAttributes)) {
			setState(State.INPROGRESS);
			// A "field" element without a name attribute is an error of its element.
			mFieldName = StringUtils.upperCase(pAttributes.getValue("name"));
			initializeFieldImportHandler(mFieldName);

		}
		if (mFieldImportHandler != null) {
			mFieldImportHandler.startElement(pNamespaceURI, pLocalName, pAttributes);
		} else {
			mIgnoredDepth++;
		}
	}

	@Override
	public void endElement(final String pNamespaceURI, final String pLocalName)
			throws SAXException {

		if (isAborted()) {
			return;
		}

		// An end tag before the field started means the event chain reached the wrong handler.
		if (getState() != State.INPROGRESS) {
			warning("Possibly wrong chaining of parsers.", null);
			return;
		}
		if (mFieldImportHandler != null) {
			mFieldImportHandler.endElement(pNamespaceURI, pLocalName);
			// Completion needs both our own closing tag and a completed child, so nested end tags
			// inside the field do not finish it.
			if (supportsElement(pNamespaceURI, pLocalName, null)
					&& mFieldImportHandler.getState() == State.COMPLETED) {
				final FieldValue fieldValue = mFieldImportHandler.getFieldValue();
				setFieldValue(fieldValue);
				setState(State.COMPLETED);
				mFieldName = null;
			}
		} else if (mIgnoreUndefinedFields && --mIgnoredDepth == 0) {
            // An ignored field completes on its own end tag.
            setState(State.COMPLETED);
        }
    }

	protected abstract void setFieldValue(final FieldValue pFieldValue);

	@Override
	public void rollback() {
		super.rollback();

		if (mFieldImportHandler != null) {
			mFieldImportHandler.rollback();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsCharacters() {
		// Character data will only be passed to our active child handler
		// if and only if we have one...
		return getState() == State.INPROGRESS && mFieldImportHandler != null ||
		// if we are ignoring this field's data, say we support character data, so that this component doesn't
		// throw an exception
				mIgnoreUndefinedFields;
	}

	public String getFieldName() {
		return mFieldName;
	}
}
