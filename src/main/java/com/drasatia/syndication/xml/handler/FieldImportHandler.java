/*
 * Imports one field element into a field value plus its options. The first matching field start
 * creates a field importer from the factory and an option handler that writes into a fresh options
 * map. Each nested element and text chunk after that goes to the option handler while it is in
 * progress or accepts the element, and otherwise to the field importer. When the importer reports
 * completion its value is kept, and getFieldValue returns that value with the options gathered.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.field.FieldImporter;
import com.drasatia.syndication.xml.handler.field.FieldImporterFactory;

import java.util.HashMap;

import neo.xredsys.api.FieldValue;
import neo.xredsys.content.CharacterConversionManager;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class FieldImportHandler extends AbstractImportHandler
{
	
	private final FieldImporterFactory mFactory;
	private Field mField;
	private Object mFieldValue;
	/**
	 * Shared with the option handler, so options it parses appear in getFieldValue.
	 */
	private HashMap<String, Object> mOptions;
	private CharacterConversionManager ccManager = CharacterConversionManager.getInstance();
	private FieldImporter mFieldImporter;
	private OptionFieldImportHandler mOptionFieldImportHandler;
	/**
	 * Set by a preform start and cleared by a preform end; it is a flag, not a depth count.
	 */
	private boolean mPreformEncountered;

	public FieldImportHandler(final FieldImporterFactory pFactory, final Field pField,
			final XMLImportConfiguration pXMLImportConfiguration, 
			final SAXConfiguration pSAXConfiguration)
	{
		super(new AbstractImportHandler.ProviderStub("Drasatia AS", "1.0", "Import's field")
		{
			@Override
			public boolean supportsElement(final String pNamespaceURI, final String pLocalName,
					final Attributes pAttributes)
			{
				return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
						&& "field".equals(pLocalName);
			}
		}, pXMLImportConfiguration, pSAXConfiguration);
		mFactory = pFactory;
		mField = pField;
	}

	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(final char[] pChars, final int pStart, final int pLength)
			throws SAXException
	{
		// Text before the field starts or after it completes is dropped.
		if (this.getState() != State.INPROGRESS) {
			return;
		}
		
		if (mOptionFieldImportHandler != null
				&& mOptionFieldImportHandler.getState() == State.INPROGRESS
				&& mOptionFieldImportHandler.supportsCharacters()) {
			mOptionFieldImportHandler.characters(pChars, pStart, pLength);
			return;
		}
		
		String currentText = new String(pChars, pStart, pLength);
		
		if (mPreformEncountered) {
			// Inside preform the text is XML-escaped, so "a<b" reaches the importer as "a&lt;b".
			currentText = StringEscapeUtils.escapeXml(currentText);
		}
		
		currentText = this.ccManager.convertCharacters(currentText);
		
		// The converted text may differ in length from the input, so its own length is passed.
		mFieldImporter.characters(currentText.toCharArray(), 0, currentText.length());
	}
	
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#startElement(java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes) throws SAXException
	{
		if (getState() == State.NOT_STARTED && supportsElement(pNamespaceURI, pLocalName, pAttributes)) {
			// Each new field element gets a new importer, options map and option handler, and the
			// previous value is cleared.
			mFieldImporter = this.mFactory.createFieldTypeImporter(this.mField);
			mOptions = new HashMap<String, Object>();
			mOptionFieldImportHandler = new OptionFieldImportHandler(this.mImportConfiguration, this.mSAXConfiguration, mOptions, mField.getOptionFields(), mFactory);
			this.setState(State.INPROGRESS);
			mFieldValue = null;
		}
		
		// Also true right after the block above, so the field element's own start is forwarded as
		// well.
		if (getState() == State.INPROGRESS) {
			if (isPreformTag(pLocalName)) {
				mPreformEncountered = true;
			}
			
			if (mOptionFieldImportHandler != null
					&& (mOptionFieldImportHandler.getState() == State.INPROGRESS 
							|| mOptionFieldImportHandler.supportsElement(pNamespaceURI, pLocalName, pAttributes))) {
				mOptionFieldImportHandler.startElement(pNamespaceURI, pLocalName, pAttributes);
			}
			else {
				mFieldImporter.startElement(pNamespaceURI, pLocalName, pAttributes);
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#endElement(java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(final String pNamespaceURI, final String pLocalName) throws SAXException
	{
		
		if (getState() == State.INPROGRESS) {
			if (this.mOptionFieldImportHandler != null
					&& this.mOptionFieldImportHandler.getState() == State.INPROGRESS) {
				mOptionFieldImportHandler.endElement(pNamespaceURI, pLocalName);
			}
			else {
				mFieldImporter.endElement(pNamespaceURI, pLocalName);
				
				// The field is complete only when the importer says so, which lets it handle
				// nested elements.
				if (mFieldImporter.getState() == State.COMPLETED) {
					mFieldValue = mFieldImporter.getFieldValue();
					setState(State.COMPLETED);

					mLogger.info("Finished with field \"" + mField.getName() + "\" with value: "
							+ mFieldValue + " and options: " + mOptions);
				}
			}
		}
		
		// The preform flag is only cleared while the field is still open.
		if (getState() == State.INPROGRESS) {
			if (isPreformTag(pLocalName)) {
				mPreformEncountered = false;
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#rollback()
	 */
	@Override
	public void rollback()
	{
		// The importer is rolled back too, once the base rollback has run.
		super.rollback();
		
		if (mFieldImporter != null) {
			mFieldImporter.rollback();
		}
	}

	
	private boolean isPreformTag(final String pLocalName)
	{
		return "preform".equals(pLocalName);
	}
	
	public String getFieldName()
	{
		return mField.getName();
	}
	
	public FieldValue getFieldValue()
	{
		// Before the field completes, the value here is still null; the options map is the one the
		// option handler fills.
		return new FieldValue(mFieldValue, mOptions);
	}

}
