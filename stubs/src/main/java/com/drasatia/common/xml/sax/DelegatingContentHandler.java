// Stand-in for the engine maker's pass-through SAX content handler.
package com.drasatia.common.xml.sax;

import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A content handler that forwards every event unchanged to the next handler. Subclasses
 * override events to look at or change them and call {@code super} to pass them on.
 */
public class DelegatingContentHandler implements ContentHandler {
  /**
   * The handler receiving the events.
   */
  private final ContentHandler mNext;

  /**
   * Creates a handler forwarding to pNext.
   *
   * @param pNext the next handler.
   * @pre pNext != null
   */
  public DelegatingContentHandler(final ContentHandler pNext) {
    super();

    Validate.notNull(pNext, "Next ContentHandler may not be null");

    mNext = pNext;
  }

  /**
   * Forwards the locator.
   */
  public void setDocumentLocator(final Locator pLocator) {
    mNext.setDocumentLocator(pLocator);
  }

  /**
   * Forwards the event.
   */
  public void startDocument() throws SAXException {
    mNext.startDocument();
  }

  /**
   * Forwards the event.
   */
  public void endDocument() throws SAXException {
    mNext.endDocument();
  }

  /**
   * Forwards the event.
   */
  public void startPrefixMapping(final String pPrefix, final String pUri) throws SAXException {
    mNext.startPrefixMapping(pPrefix, pUri);
  }

  /**
   * Forwards the event.
   */
  public void endPrefixMapping(final String pPrefix) throws SAXException {
    mNext.endPrefixMapping(pPrefix);
  }

  /**
   * Forwards the event.
   */
  public void startElement(final String pUri, final String pLocalName, final String pQName,
                           final Attributes pAttributes) throws SAXException {
    mNext.startElement(pUri, pLocalName, pQName, pAttributes);
  }

  /**
   * Forwards the event.
   */
  public void endElement(final String pUri, final String pLocalName, final String pQName)
    throws SAXException {
    mNext.endElement(pUri, pLocalName, pQName);
  }

  /**
   * Forwards the event.
   */
  public void characters(final char[] pChars, final int pStart, final int pLength)
    throws SAXException {
    mNext.characters(pChars, pStart, pLength);
  }

  /**
   * Forwards the event.
   */
  public void ignorableWhitespace(final char[] pChars, final int pStart, final int pLength)
    throws SAXException {
    mNext.ignorableWhitespace(pChars, pStart, pLength);
  }

  /**
   * Forwards the event.
   */
  public void processingInstruction(final String pTarget, final String pData)
    throws SAXException {
    mNext.processingInstruction(pTarget, pData);
  }

  /**
   * Forwards the event.
   */
  public void skippedEntity(final String pName) throws SAXException {
    mNext.skippedEntity(pName);
  }
}
