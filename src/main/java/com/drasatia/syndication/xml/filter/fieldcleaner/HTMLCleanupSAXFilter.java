package com.drasatia.syndication.xml.filter.fieldcleaner;

import com.drasatia.common.xml.filter.fieldcleaner.FieldCleaner;
import com.drasatia.common.xml.sax.AbstractContentHandler;
import com.drasatia.syndication.xml.filter.SAXFilter;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import neo.xredsys.api.Publication;
import neo.xredsys.content.XMLConverter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses incoming html ad populates the raw html fragment to all registered FieldCleaner instances before delegating
 * the cleaned up html to the child content handler.
 * <p/>
 */
public class HTMLCleanupSAXFilter implements SAXFilter {
    // Map with field cleaners that will be executed for every field with type "html"
    private final Map<String, FieldCleaner> mFieldCleaners = new TreeMap<String, FieldCleaner>();

    @Override
    public ContentHandler filter(ContentHandler pInputContentHandler, Map<Object, Object> pParameters) {
        Validate.notNull(pInputContentHandler, "pInputContentHandler may not be null");

        // With no cleaners registered the input handler is returned as is, so no buffering or
        // re-parsing of html fields happens at all.
        if (mFieldCleaners.isEmpty()) {
            return pInputContentHandler;
        } else {
            // The handler shares the live cleaner map rather than a copy, so cleaners added later
            // also apply to handlers already created.
            return new HTMLCleanupContentHandler(pInputContentHandler, this, mFieldCleaners);
        }
    }

    /**
     * Add another field cleaner.
     *
     * @param pIndex        the cleaner indexed by <code>pIndex</code>.
     * @param pFieldCleaner the field cleaner
     */
    public void addFieldCleaner(String pIndex, FieldCleaner pFieldCleaner) {
        // The map is a TreeMap, so cleaners run in ascending string order of their index, not in
        // the order they were added; "10" sorts before "2".
        mFieldCleaners.put(pIndex, pFieldCleaner);
    }

    /**
     * Wraps the fragment with a doctype before parsing, so entities in the cleaned html can be
     * resolved by the converter's parser.
     */
    void parseSAX(String pText, ContentHandler pContentHandler)
            throws IOException, SAXException {
        XMLConverter xmlConverter = XMLConverter.getInstance();
        xmlConverter.parseSAX(new InputSource(new StringReader(xmlConverter.addDocType(pText, (Publication) null))), pContentHandler);
    }

    /**
     * Will parse each encountered field with type="html" and populate them with the FieldCleaners.
     */
    private static class HTMLCleanupContentHandler implements ContentHandler {
        private final Logger mLogger = Logger.getLogger(HTMLCleanupSAXFilter.class);

        private final ContentHandler mDelegateContentHandler;
        /**
         * The initial empty map is always replaced in the constructor by the filter's own cleaner
         * map.
         */
        private Map<String, FieldCleaner> mCleaners = new HashMap<String, FieldCleaner>();
        private final HTMLCleanupSAXFilter mHTMLCleanupSAXFilter;

        // If set to true the following characters events will be stored in a String buffer until endelement occurs for the field
        private boolean mHTMLFieldValueMode = false;

        // Stores the characters events from the document
        private StringBuilder mValueBuilder = new StringBuilder();

        // Stores the opening part of the field element e.g "<field name=\"xhtmltext\">" for later reuse
        private StringBuilder mFieldElementBuilder = new StringBuilder();

        public HTMLCleanupContentHandler(ContentHandler pDelegateContentHandler,
                                         HTMLCleanupSAXFilter pHTMLCleanupSAXFilter,
                                         Map<String, FieldCleaner> pFieldCleaners) {
            mDelegateContentHandler = pDelegateContentHandler;
            mCleaners = pFieldCleaners;
            mHTMLCleanupSAXFilter = pHTMLCleanupSAXFilter;
        }

        @Override
        public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
            // Inside an html field only text is expected; a nested element fails the whole
            // document rather than being forwarded half-buffered.
            if (mHTMLFieldValueMode) {
                throw new SAXException("No XML element allowed for fields with type=\"html\"");
            }

            if (isHTMLField(pNamespaceURI, pLocalName, pAttributes)) {
                // Both buffers are cleared here because they are reused for every html field in
                // the document.
                mFieldElementBuilder.delete(0, mFieldElementBuilder.length());
                mValueBuilder.delete(0, mValueBuilder.length());
                mHTMLFieldValueMode = true;
            }

            if (mHTMLFieldValueMode) {
                // The start tag is kept as text, without its type attribute, so it can be
                // re-parsed together with the cleaned value in endElement.
                mFieldElementBuilder.append(getFieldStartElement(pNamespaceURI, pLocalName, pQName, pAttributes));
            } else {
                mDelegateContentHandler.startElement(pNamespaceURI, pLocalName, pQName, pAttributes);
            }
        }

        @Override
        public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
            if (mHTMLFieldValueMode) {
                mValueBuilder.append(pCh, pStart, pLength);    // value of HTML Field
            } else {
                mDelegateContentHandler.characters(pCh, pStart, pLength);
            }
        }

        @Override
        public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
            if (mHTMLFieldValueMode) {
                // A copy is taken so the fallback path can cut it back to the start tag and rewrite
                // that if the cleaned text fails to parse.
                final StringBuilder builder = new StringBuilder(mFieldElementBuilder.toString());
                String xhtmlValue = mValueBuilder.toString();

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format("Raw text from import document: %s", xhtmlValue));
                }

                try {
                    // Each cleaner receives the output of the previous one, so their order changes
                    // the result.
                    for (Map.Entry<String, FieldCleaner> entry : mCleaners.entrySet()) {
                        xhtmlValue = entry.getValue().clean(xhtmlValue);

                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug(String.format("Cleaned up value from '%s': %s", entry.getKey(), xhtmlValue));
                        }
                    }
                    builder.append(xhtmlValue);
                    // The closing tag uses the local name only, matching the unprefixed name
                    // written by getFieldStartElement.
                    builder.append("</" + pLocalName + ">");

                    // Parsed once without the delegate, so a value that does not parse has
                    // forwarded nothing before the fallback.
                    mHTMLCleanupSAXFilter.parseSAX(builder.toString(), new DefaultHandler());
                    parseCleanedValueWithDelegate(builder.toString());
                } catch (Exception ex) {
                    mLogger.error("Error while cleaning up html field value", ex);

                    // on cleanup failure put type="html" back on the field and pass on the escaped raw value
                    builder.setLength(mFieldElementBuilder.length());
                    builder.replace(builder.length() - 1, builder.length(), " type=\"html\">");
                    // The raw, uncleaned text is escaped, so it reaches the delegate as character
                    // data instead of markup.
                    builder.append(StringEscapeUtils.escapeHtml(mValueBuilder.toString()));
                    builder.append("</" + pLocalName + ">");

                    try {
                        parseCleanedValueWithDelegate(builder.toString());
                    } catch (Exception anyException) {
                        throw new SAXException("Unable to use html value", anyException);
                    }
                } finally {
                    // Runs on success and on failure, so the next element is never treated as part
                    // of this field.
                    mHTMLFieldValueMode = false;
                }
            } else {
                mDelegateContentHandler.endElement(pUri, pLocalName, pQName);
            }
        }

        private void parseCleanedValueWithDelegate(String pText) throws SAXException, IOException {
            // Only element and text events are forwarded; document start and end from the inner
            // parse are not, so the fragment is spliced into the outer document's event stream.
            ContentHandler forwardingHandler = new AbstractContentHandler() {
                @Override
                public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
                    mDelegateContentHandler.startElement(pUri, pLocalName, pQName, pAttributes);
                }

                @Override
                public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
                    mDelegateContentHandler.characters(pCh, pStart, pLength);
                }

                @Override
                public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
                    mDelegateContentHandler.endElement(pUri, pLocalName, pQName);
                }
            };

            mHTMLCleanupSAXFilter.parseSAX(pText, forwardingHandler);
        }

        /**
         * Will render the starting field element given namepsace, localname, qname and attributes.
         * All attribute values will be escaped.
         * Attributes with the name "type" will be omitted completely.
         *
         * @param pNamespaceURI the namespace uri
         * @param pLocalName    the localname of the field element
         * @param pQName        the qname of the element
         * @param pAttributes   the attributes
         * @return the start element as String e.g. <field name="xhtmltext">
         */
        private String getFieldStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttributes) {
            StringBuilder builder = new StringBuilder();

            builder.append("<");
            builder.append(pLocalName);

            // The namespace is written as a default xmlns declaration, so the re-parsed element
            // keeps its namespace URI even though prefixes are dropped.
            if (!StringUtils.isBlank(pNamespaceURI)) {
                builder.append(" xmlns=\"");
                builder.append(pNamespaceURI);
                builder.append("\"");
            }

            if (pAttributes != null) {
                for (int i = 0; i < pAttributes.getLength(); i++) {
                    // Dropping type keeps the re-parsed field from matching isHTMLField again, and
                    // the fallback path adds it back explicitly.
                    if (!"type".equals(pAttributes.getLocalName(i))) {
                        builder.append(" ");
                        builder.append(pAttributes.getQName(i));
                        builder.append("=\"");
                        String value = pAttributes.getValue(i);
                        // Attribute values come unescaped from SAX and must be escaped again
                        // before being written back as XML text.
                        builder.append(StringEscapeUtils.escapeXml(value));
                        builder.append("\"");
                    }
                }
            }

            builder.append(">");

            return builder.toString();
        }

        private boolean isHTMLField(String pURI, String pLocalName, Attributes pAttributes) {
            // The namespace is not checked; any element with local name "field" and type="html"
            // qualifies.
            return "field".equals(pLocalName) && "html".equals(pAttributes.getValue("type"));
        }

        @Override
        public void endDocument() throws SAXException {
            mDelegateContentHandler.endDocument();
        }

        @Override
        public void endPrefixMapping(String pPrefix) throws SAXException {
            mDelegateContentHandler.endPrefixMapping(pPrefix);
        }

        @Override
        public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
            mDelegateContentHandler.ignorableWhitespace(pCh, pStart, pLength);
        }

        @Override
        public void processingInstruction(String pTarget, String pData) throws SAXException {
            mDelegateContentHandler.processingInstruction(pTarget, pData);
        }

        @Override
        public void setDocumentLocator(Locator pLocator) {
            mDelegateContentHandler.setDocumentLocator(pLocator);
        }

        @Override
        public void skippedEntity(String pName) throws SAXException {
            mDelegateContentHandler.skippedEntity(pName);
        }

        @Override
        public void startDocument() throws SAXException {
            mDelegateContentHandler.startDocument();
        }

        @Override
        public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
            mDelegateContentHandler.startPrefixMapping(pPrefix, pUri);
        }
    }
}
