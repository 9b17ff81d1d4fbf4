// Stand-in for the engine maker's base SAX content handler.
package com.drasatia.common.xml.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A content handler whose every event does nothing, for subclasses to override the events they
 * need. It keeps the document locator so subclasses can read positions.
 */
public abstract class AbstractContentHandler implements ContentHandler {
  /**
   * The locator given by {@link #setDocumentLocator(Locator)}; null until then.
   */
  protected Locator mLocator;

  /**
   * Creates a handler without a locator.
   */
  protected AbstractContentHandler() {
    super();
  }

  /**
   * Returns the locator given to {@link #setDocumentLocator(Locator)}.
   *
   * @return the locator, or null if none was set.
   */
  public Locator getLocator() {
    return mLocator;
  }

  /**
   * Stores the locator in {@link #mLocator}.
   */
  public void setDocumentLocator(final Locator pLocator) {
    mLocator = pLocator;
  }

  /**
   * Does nothing.
   */
  public void startDocument() throws SAXException {
  }

  /**
   * Does nothing.
   */
  public void endDocument() throws SAXException {
  }

  /**
   * Does nothing.
   */
  public void startPrefixMapping(final String pPrefix, final String pUri) throws SAXException {
  }

  /**
   * Does nothing.
   */
  public void endPrefixMapping(final String pPrefix) throws SAXException {
  }

  /**
   * Does nothing.
   */
  public void startElement(final String pUri, final String pLocalName, final String pQName,
                           final Attributes pAttributes) throws SAXException {
  }

  /**
   * Does nothing.
   */
  public void endElement(final String pUri, final String pLocalName, final String pQName)
    throws SAXException {
  }

  /**
   * Does nothing.
   */
  public void characters(final char[] pChars, final int pStart, final int pLength)
    throws SAXException {
  }

  /**
   * Does nothing.
   */
  public void ignorableWhitespace(final char[] pChars, final int pStart, final int pLength)
    throws SAXException {
  }

  /**
   * Does nothing.
   */
  public void processingInstruction(final String pTarget, final String pData)
    throws SAXException {
  }

  /**
   * Does nothing.
   */
  public void skippedEntity(final String pName) throws SAXException {
  }
}
