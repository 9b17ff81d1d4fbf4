/*
 * Imports the field children of an options element in the import namespace into a caller-supplied
 * map, keyed by option field name. The handler marks itself in progress at the options element.
 * For each field element it picks a Field from the allowed list by the name attribute, gets a
 * FieldImporter for it from the factory, and forwards every SAX event to that importer until the
 * importer reports COMPLETED. The importer's value is then stored in the shared options map, and
 * the handler completes at the closing options element.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.field.FieldImporter;
import com.drasatia.syndication.xml.handler.field.FieldImporterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for &lt;field&gt; elements in &lt;options&gt;.
 * 
 */
class OptionFieldImportHandler extends AbstractImportHandler {

    /**
     * Matches only the options container in the import namespace; the field children are
     * recognized separately in startElement.
     */
    private static class ProviderImpl extends ProviderStub {

        ProviderImpl() {
            super("Drasatia AS", "1.0", "Import's field options");
        }

        @Override
        public boolean supportsElement(String pNamespaceURI,
                String pLocalName,
                Attributes pAttributes) {
            return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                    && "options".equals(pLocalName);
        }
    }

    /**
     * The constructor replaces this map with the caller's, so imported values land in a map the
     * caller already holds.
     */
    private Map<String, Object> mOptions = new HashMap<String, Object>();

    /**
     * These are the allowed option fields; a field element's name attribute must match one of
     * them, ignoring case.
     */
    private List<Field> mOptionFields;

    private final FieldImporterFactory mFactory;

    private static final String FIELD = "field";

    private static final String NAME = "name";

    /**
     * The Field and the importer for the field element being read; both are non-null only between
     * that element's start and its completion.
     */
    private Field mField;

    private FieldImporter mFieldImporter;

    public OptionFieldImportHandler(XMLImportConfiguration pImportConfiguration,
            SAXConfiguration pSAXConfiguration,
            Map<String, Object> pOptions,
            List<Field> pOptionFields,
            FieldImporterFactory pFactory) {
        super(new ProviderImpl(),
                pImportConfiguration,
                pSAXConfiguration);
        mOptions = pOptions;
        mOptionFields = pOptionFields;
        mFactory = pFactory;
    }

    @Override
    public void startElement(String pNamespaceURI,
            String pLocalName,
            Attributes pAttributes) throws SAXException {

        // An active importer owns every nested element, so its events are passed through before
        // any matching is done here.
        if (mFieldImporter != null
                && mFieldImporter.getState() == State.INPROGRESS) {
            mFieldImporter.startElement(pNamespaceURI, pLocalName, pAttributes);
            return;
        }

        if (supportsElement(pNamespaceURI, pLocalName, pAttributes)) {
            setState(State.INPROGRESS);
        } else {

            // A field element is acted on only after the options element has started; field
            // elements elsewhere are ignored.
            if (getState() == State.INPROGRESS
                    && "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                    && FIELD.equals(pLocalName)) {

                String name = pAttributes.getValue(NAME);
                if (StringUtils.isBlank(name)) {
                    throw new SAXException("Option field name is required");
                }

                mField = null;
                // The first case-insensitive match wins, e.g. name="TITLE" selects a field named
                // "title".
                for (Field field : mOptionFields) {
                    if (field.getName().equalsIgnoreCase(name)) {
                        mField = field;
                        break;
                    }
                }

                if (mField == null) {
                    // Builds the comma-separated list of valid names for the error message, e.g.
                    // fields "title" and "lead" give "[title,lead]".
                    StringBuilder builder = new StringBuilder();
                    for (Field field : mOptionFields) {
                        if (builder.length() != 0) {
                            builder.append(",");
                        }
                        builder.append(field.getName());
                    }
                    throw new SAXException(String.format("Option field with name \"%s\" is not found, valid options: [%s]",
                            name,
                            builder.toString()));

                }

                mFieldImporter = mFactory.createFieldTypeImporter(mField);
                // The importer also receives the field element's own start event, so it sees the
                // element it is meant to read.
                mFieldImporter.startElement(pNamespaceURI, pLocalName,
                        pAttributes);
            }
        }

    }

    @Override
    public boolean supportsCharacters() {
        // Text is requested only while a field importer is inside its element; text between field
        // elements is not delivered.
        return mFieldImporter != null
                && mFieldImporter.getState() == State.INPROGRESS;
    }

    @Override
    public void characters(char[] pChars, int pStart, int pLength)
            throws SAXException {
        if (mFieldImporter != null
                && mFieldImporter.getState() == State.INPROGRESS) {
            mFieldImporter.characters(pChars, pStart, pLength);
        }
    }

    @Override
    public void endElement(String pNamespaceURI, String pLocalName)
            throws SAXException {
        if (mFieldImporter != null
                && mFieldImporter.getState() == State.INPROGRESS) {
            mFieldImporter.endElement(pNamespaceURI, pLocalName);
            // The value is stored under the Field's own name, not the spelling in the attribute,
            // and clearing the importer lets the next field element start fresh.
            if (mFieldImporter.getState() == State.COMPLETED) {
                mOptions.put(mField.getName(),
                        mFieldImporter.getFieldValue());
                mField = null;
                mFieldImporter = null;
            }
        } else {
            // Attributes are not available at end-element time, so null is passed; the provider
            // checks only the namespace and local name.
            if (supportsElement(pNamespaceURI, pLocalName, null)) {
                setState(State.COMPLETED);
            }
        }
    }
}
