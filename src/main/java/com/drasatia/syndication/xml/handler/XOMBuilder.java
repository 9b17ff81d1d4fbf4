/*
 * Builds XOM trees from SAX events while forwarding every event to the next ContentHandler. Each
 * element started while the current element has the root's local name (normally a child of the
 * root) gets a running uid attribute. That element is built into its own Document under a copy of
 * the root, and when it ends, that Document goes to the XOMWriter. mRootElement, mCurrentElement
 * and mDocument are shared by the start, text and end paths and mark where the next node attaches.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.common.xml.sax.DelegatingContentHandler;
import com.drasatia.syndication.xml.XOMWriter;

import java.io.IOException;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XOMBuilder extends DelegatingContentHandler {

    public static final String UNIQUE_ID = "uid";

    protected final Logger mLogger = Logger.getLogger(getClass());

    private XOMWriter mXOMWriter = null;
    private Document mDocument;
    private Element mRootElement;
    private Element mCurrentElement;
    /**
     * Reset by startDocument, so uids restart at 1 in each parsed document.
     */
    private int mContentId;

    public XOMBuilder(ContentHandler pNextImportHandler, XOMWriter pXOMWriter) {
        super(pNextImportHandler);
        mXOMWriter = pXOMWriter;
    }

    @Override
    public void startDocument() throws SAXException {
        mContentId = 0;
        super.startDocument();
    }

    @Override
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
        Attributes attributes;
        // Checked before handleStartElement moves mCurrentElement, so it tests the parent: the
        // first two <entry> children of <feed> get uid 1 and 2.
        if (isSecondLevel()) {
            mContentId++;
            AttributesImpl attributesImpl = new AttributesImpl(pAttributes);

            attributesImpl.addAttribute("", UNIQUE_ID, UNIQUE_ID, "ID", String.valueOf(mContentId));
            attributes = attributesImpl;
        } else {
            attributes = pAttributes;
        }

        handleStartElement(pNamespaceURI, pLocalName, attributes);
        // The next handler receives the attributes with uid added, matching the attributes given
        // to the XOM element.
        super.startElement(pNamespaceURI, pLocalName, pQName, attributes);
    }

    /**
     * Only local names are compared; this holds for the original root and for each root copy made
     * by initContentDocument.
     */
    private boolean isSecondLevel() {
        return mRootElement != null && mCurrentElement != null
                       && mRootElement.getLocalName() != null
                       && mRootElement.getLocalName().equals(
                mCurrentElement.getLocalName());
    }

    @Override
    public void characters(char[] pCharacters, int pStart, int pLength) throws SAXException {
        handleCharacters(pCharacters, pStart, pLength);
        super.characters(pCharacters, pStart, pLength);
    }

    @Override
    public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
        handleEndElement();
        super.endElement(pNamespaceURI, pLocalName, pQName);
    }

    private void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {
        Element element = new Element(pLocalName, pNamespaceURI);

        for (int i = 0; i < pAttributes.getLength(); i++) {
            String qName = pAttributes.getQName(i);
            String namespaceURI = pAttributes.getURI(i);
            String value = pAttributes.getValue(i);

            // The qualified name keeps the prefix a namespaced attribute (xml:lang) needs.
            element.addAttribute(new Attribute(qName, namespaceURI, value));
        }

        if (mCurrentElement == null) {
            // first element handled by the XOM handler
            mCurrentElement = element;
            mRootElement = element;
        } else {

            // The new element is then appended to a fresh root copy, leaving the original root
            // free to be copied again for the next second-level element.
            if(isSecondLevel()) {
                initContentDocument(element);
            }

            // all other elements
            mCurrentElement.appendChild(element);

            // add the new element
            mCurrentElement = element;
        }
    }



    private void initContentDocument(Element pElement) {
        if(mLogger.isDebugEnabled()) {
            mLogger.debug("Initializing XOM Document for - " + pElement.getLocalName());
        }

        Element rootElement = mRootElement.copy();
        mDocument = new Document(rootElement);

        mCurrentElement = rootElement;
    }

    private void handleCharacters(char[] pCharacters, int pStart, int pLength) {
        if (mCurrentElement != null) {
            mCurrentElement.appendChild(new String(pCharacters, pStart, pLength));
        }
    }

    private void handleEndElement() {
        if (mCurrentElement != null) {
            // A parent that is not an Element (the Document, or none for the original root) means
            // a root just closed.
            Node parent = mCurrentElement.getParent();

            if (parent instanceof Element) {
                mCurrentElement = (Element) parent;

                // Stepping up onto a root-named element means a second-level subtree is complete.
                if(isSecondLevel()) {
                    finalizeContentDocument();
                }

            } else {
                // must be root element
                mCurrentElement = null;
            }
        }
    }

    private void finalizeContentDocument() {
            try {
                mXOMWriter.write(mDocument);
            } catch (IOException e) {
                if(mLogger.isDebugEnabled()) {
                    // A write failure is logged only when debug logging is enabled, and the import
                    // carries on.
                    mLogger.warn("Unable to write document:\n" + mDocument.toXML(), e);
                }
            }
    }
}
