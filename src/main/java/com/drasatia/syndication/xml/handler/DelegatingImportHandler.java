package com.drasatia.syndication.xml.handler;

import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The delegating import handler is a decorator that will delegate calls to the next import handler.
 */
public class DelegatingImportHandler implements ImportHandler 
{
	
	/** The next import handler */
	private final ImportHandler mNextImportHandler;
	
	/**
	 * Constructor
	 * 
	 * @param pNextImportHandler The next import handler
	 */
	public DelegatingImportHandler(final ImportHandler pNextImportHandler)
	{
		// A null delegate is rejected at construction, so every forwarding call below can assume
		// one exists.
		Validate.notNull(pNextImportHandler, "NextImportHandler may not be null");
		this.mNextImportHandler = pNextImportHandler;
	}

	/**
	 * @return next import handler
	 */
	public ImportHandler getNextImportHandler() {
		return mNextImportHandler;
	}
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.ImportHandler#getState()
	 */
	@Override
	public State getState()
	{
		// State is reported straight from the delegate, so this wrapper has no state of its own.
		return this.mNextImportHandler.getState();
	}
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.ImportHandler#cleanup()
	 */
	@Override
	public void cleanup()
	{
		this.mNextImportHandler.cleanup();
	}

	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.ImportHandler#rollback()
	 */
	@Override
	public void rollback()
	{
		this.mNextImportHandler.rollback();
	}

	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.ImportHandler#startElement(java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes) throws SAXException
	{
		// Both the import-level and the SAX-level start and end methods forward unchanged;
		// subclasses override selectively.
		this.mNextImportHandler.startElement(pNamespaceURI, pLocalName, pAttributes);
	}

	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.ImportHandler#endElement(java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(final String pNamespaceURI, final String pLocalName) throws SAXException
	{
		this.mNextImportHandler.endElement(pNamespaceURI, pLocalName);
	}

	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.ImportHandler#supportsElement(java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public boolean supportsElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes)
	{
		return this.mNextImportHandler.supportsElement(pNamespaceURI, pLocalName, pAttributes);
	}
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.ImportHandler#supportsCharacters()
	 */
	@Override
	public boolean supportsCharacters()
	{
		return this.mNextImportHandler.supportsCharacters();
	}
	
	/*
	 * The following methods are all implementing DefaultHandler methods. 
	 */
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	@Override
	public void setDocumentLocator(final Locator locator)
	{
		this.mNextImportHandler.setDocumentLocator(locator);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		this.mNextImportHandler.startDocument();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		this.mNextImportHandler.endDocument();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public void startPrefixMapping(final String pPrefix, final String pNamespaceURI)
			throws SAXException
	{
		this.mNextImportHandler.startPrefixMapping(pPrefix, pNamespaceURI);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endPrefixMapping(java.lang.String)
	 */
	@Override
	public void endPrefixMapping(final String pPrefix) throws SAXException
	{
		this.mNextImportHandler.endPrefixMapping(pPrefix);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(final String pNamespaceURI, final String pLocalName,
			final String pQName, final Attributes pAttributes) throws SAXException
	{
		this.mNextImportHandler.startElement(pNamespaceURI, pLocalName, pQName, pAttributes);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(final String pNamespaceURI, final String pLocalName,
			final String pQName) throws SAXException
	{
		this.mNextImportHandler.endElement(pNamespaceURI, pLocalName, pQName);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(final char[] pCharacters, final int pStart, final int pLength) throws SAXException
	{
		// Character ranges are passed through as given, without copying or conversion.
		this.mNextImportHandler.characters(pCharacters, pStart, pLength);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#ignorableWhitespace(char[], int, int)
	 */
	@Override
	public void ignorableWhitespace(final char[] pCharacters, final int pStart, final int pLength) throws SAXException
	{
		this.mNextImportHandler.ignorableWhitespace(pCharacters, pStart, pLength);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public void processingInstruction(final String pTarget, final String pData)
			throws SAXException
	{
		this.mNextImportHandler.processingInstruction(pTarget, pData);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#skippedEntity(java.lang.String)
	 */
	@Override
	public void skippedEntity(final String pName) throws SAXException
	{
		this.mNextImportHandler.skippedEntity(pName);
	}
}
