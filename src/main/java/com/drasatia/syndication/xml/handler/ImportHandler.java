/*
 * Defines the contract for the import's SAX content handlers. Each one reports a lifecycle State,
 * can clean up and roll back, says which elements it accepts by namespace, local name and
 * attributes, and says whether it wants character data.
 */
package com.drasatia.syndication.xml.handler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface ImportHandler extends ContentHandler {
    public static enum State {
        NOT_STARTED, INPROGRESS, COMPLETED
    }

    /**
     * Default namespace of import documents
     */
    public static final String DEFAULT_NAMESPACE = "http://xmlns.drasatia.com/2009/import";

    /**
     * Namespace for unknown field definitions
     */
    public static final String UNKNOWN_FIELD_NAMESPACE = "http://xmlns.drasatia.com/2010/unknown-field-definition";

    public State getState();

    public void cleanup();

    public void rollback();

    /**
     * These overloads take no qualified name, unlike the ContentHandler methods.
     */
    void startElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException;

    void endElement(String pNamespaceURI, String pLocalName) throws SAXException;

    public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes);

    public boolean supportsCharacters();
}
