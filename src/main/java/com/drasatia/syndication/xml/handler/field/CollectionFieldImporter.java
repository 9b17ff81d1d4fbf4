/*
 * Builds one CollectionValue from the origin, value, title and section-ref child elements of a
 * Collection field in the import namespace. createChildHandlers supplies one inner handler per
 * element, and each handler writes into the enclosing importer's shared mCollectionValue, which
 * getFieldValue returns as is. The origin handler sets the origin when its element starts, and the
 * section-ref handler sets it when its element ends, so whichever runs later decides the stored
 * origin. The duplicate flags belong to the outer importer, so they count occurrences across the
 * whole field.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.domain.collection.CollectionValue;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.AbstractImportHandler;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.UniqueSectionReference;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import neo.xredsys.content.type.Field;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Field importer for <code>Collection</code> field type. This importer parses the
 * <code>origin</code>, <code>value</code>, <code>title</code> and <code>section-ref</code>
 * elements of the import schema.
 * 
 */
public final class CollectionFieldImporter extends AbstractFieldImporter {

    /**
     * Created once per importer and changed in place by the inner handlers, so a caller holding
     * the result of getFieldValue sees every later change.
     */
    private final CollectionValue mCollectionValue = new CollectionValue();

    /**
     * Flag for identifying <code>origin</code> element has been encountered.
     */
    private boolean mOriginHandled = false;

    /**
     * Flag for identifying presence of <code>value</code> element.
     */
    private boolean mValueHandled = false;

    /**
     * Flag for identifying presence of <code>title</code> element.
     */
    private boolean mTitleHandled = false;

    /**
     * Create an importer, representing <code>Collection</code> field type.
     * 
     * @param pFactory field factory which created this importer.
     * @param pField the field being imported.
     * @param pXMLImportConfiguration import configuration.
     * @param pConfiguration SAX configuration.
     */
    public CollectionFieldImporter(FieldImporterFactory pFactory, Field pField,
                    XMLImportConfiguration pXMLImportConfiguration, SAXConfiguration pConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
    }

    @Override
    public CollectionValue getFieldValue() {
        return mCollectionValue;
    }

    @Override
    protected List<? extends ImportHandler> createChildHandlers() {
        // Each call creates new handler instances with empty text buffers. The order of the list
        // is only registration order, and each handler's stub accepts just its own element name.
        List<ImportHandler> childHandlers = new ArrayList<ImportHandler>();
        childHandlers.add(new OriginHandler());
        childHandlers.add(new ValueHandler());
        childHandlers.add(new TitleHandler());
        childHandlers.add(new SectionRefHandler());
        return childHandlers;
    }

    /**
     * Importer for <code>origin</code> element present in <code>Collection</code> field.
     */
    private class OriginHandler extends AbstractImportHandler {

        public OriginHandler() {
            // The anonymous stub accepts only an origin element in the import namespace, and it
            // passes the enclosing importer's configurations on to the base handler.
            super(new ProviderStub("Drasatia", "1.0", "Origin importer") {
                @Override
                public boolean supportsElement(String pNamespaceURI, String pLocalName,
                                Attributes pAttributes) {
                    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                                    && "origin".equals(pLocalName);
                }
            }, CollectionFieldImporter.this.mImportConfiguration,
                            CollectionFieldImporter.this.mSAXConfiguration);
        }

        @Override
        protected void handleStartElement(String pNamespaceURI, String pLocalName,
                        Attributes pAttributes) throws SAXException {
            // A second origin element is reported through error and then ignored, so the origin
            // taken from the first element stays in place.
            if (CollectionFieldImporter.this.mOriginHandled) {
                error("Duplicate origin element found", null);
                return;
            }
            // The flag is set before the href is parsed, so an origin with an invalid URI still
            // counts as seen, and any later origin element is treated as a duplicate.
            CollectionFieldImporter.this.mOriginHandled = true;
            String originString = pAttributes.getValue("href");
            try {
                // A missing href attribute stores a null origin instead of failing. For example,
                // an empty origin element placed after a section-ref element clears the origin
                // that section-ref had set.
                URI origin = originString == null ? null : new URI(originString);
                CollectionFieldImporter.this.mCollectionValue.setOrigin(origin);
            } catch (URISyntaxException e) {
                // A malformed href, such as one that contains a space, leaves the stored origin
                // unchanged and reports the parse exception as the cause.
                error(String.format("Invalid origin URI : %s", originString), e);
            }
        }
    }

    /**
     * Importer for <code>value</code> element present in <code>Collection</code> field.
     */
    private class ValueHandler extends AbstractImportHandler {

        /**
         * Collects the element text across several characters callbacks, because SAX may deliver
         * one text node in pieces.
         */
        private final StringBuilder mValue = new StringBuilder();

        public ValueHandler() {
            super(new ProviderStub("Drasatia", "1.0", "Value importer") {
                @Override
                public boolean supportsElement(String pNamespaceURI, String pLocalName,
                                Attributes pAttributes) {
                    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                                    && "value".equals(pLocalName);
                }
            }, CollectionFieldImporter.this.mImportConfiguration,
                            CollectionFieldImporter.this.mSAXConfiguration);
        }

        @Override
        protected void handleStartElement(String pNamespaceURI, String pLocalName,
                        Attributes pAttributes) throws SAXException {
            // The duplicate is reported, but the flag is set again and handling goes on without an
            // early return.
            if (CollectionFieldImporter.this.mValueHandled) {
                error("Duplicate value element found", null);
            }
            CollectionFieldImporter.this.mValueHandled = true;
        }

        @Override
        public boolean supportsCharacters() {
            // Opts in to receiving the element text through handleCharacters.
            return true;
        }

        @Override
        protected void handleCharacters(String pText) throws SAXException {
            mValue.append(pText);
        }

        @Override
        protected void handleEndElement(String pNamespaceURI, String pLocalName)
                        throws SAXException {
            // The value is stored only at the end of the element, once every text piece has been
            // appended. An empty element stores an empty string, not null.
            CollectionFieldImporter.this.mCollectionValue.setValue(mValue.toString());
        }
    }

    /**
     * Importer for <code>title</code> element present in <code>Collection</code> field.
     */
    private class TitleHandler extends AbstractImportHandler {
        /**
         * Works like the value buffer: pieces of title text build up here until the element ends.
         */
        private final StringBuilder mTitle = new StringBuilder();

        public TitleHandler() {
            super(new ProviderStub("Drasatia", "1.0", "Title importer") {
                @Override
                public boolean supportsElement(String pNamespaceURI, String pLocalName,
                                Attributes pAttributes) {
                    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                                    && "title".equals(pLocalName);
                }
            }, CollectionFieldImporter.this.mImportConfiguration,
                            CollectionFieldImporter.this.mSAXConfiguration);
        }

        @Override
        protected void handleStartElement(String pNamespaceURI, String pLocalName,
                        Attributes pAttributes) throws SAXException {
            // The duplicate title is reported, and the handler keeps going, just as the value
            // handler does.
            if (CollectionFieldImporter.this.mTitleHandled) {
                error("Duplicate title element found", null);
            }
            CollectionFieldImporter.this.mTitleHandled = true;
        }

        @Override
        public boolean supportsCharacters() {
            return true;
        }

        @Override
        protected void handleCharacters(String pText) throws SAXException {
            mTitle.append(pText);
        }

        @Override
        protected void handleEndElement(String pNamespaceURI, String pLocalName)
                        throws SAXException {
            // Stores the joined title text when the element closes. Nothing is stored if the title
            // element never ends.
            CollectionFieldImporter.this.mCollectionValue.setTitle(mTitle.toString());
        }
    }

    /**
     * Importer for <code>section-ref</code> element present in <code>Collection</code> field.
     */
    private class SectionRefHandler extends AbstractImportHandler {

        /**
         * Stays null until a section-ref element starts, and handleEndElement checks for that
         * case.
         */
        UniqueSectionReference mSectionReference;

        public SectionRefHandler() {
            super(new ProviderStub("Drasatia", "1.0", "Section reference importer") {
                @Override
                public boolean supportsElement(String pNamespaceURI, String pLocalName,
                                Attributes pAttributes) {
                    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                                    && "section-ref".equals(pLocalName);
                }
            }, CollectionFieldImporter.this.mImportConfiguration,
                            CollectionFieldImporter.this.mSAXConfiguration);
        }

        @Override
        protected void handleStartElement(String pNamespaceURI, String pLocalName,
                        Attributes pAttributes) throws SAXException {
            // The reference is built from this handler, the API object loader, the import
            // configuration and the element's attributes. Its section is read only when the
            // element ends.
            mSectionReference = new UniqueSectionReference(this, getAPI().getObjectLoader(),
                            CollectionFieldImporter.this.mImportConfiguration, pAttributes);
        }

        @Override
        public boolean supportsCharacters() {
            // Returning false means any text inside section-ref is not collected.
            return false;
        }

        @Override
        protected void handleEndElement(String pNamespaceURI, String pLocalName)
                        throws SAXException {
            // The section's hash key is turned into a URI and stored as the collection origin,
            // which replaces any href set by an origin element that came earlier. Without a
            // reference, an empty URI is stored instead.
            CollectionFieldImporter.this.mCollectionValue.setOrigin(mSectionReference != null ?
                            mSectionReference.getSection().getHashKey().toURI() : URI.create(""));
        }

    }

}
