package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Imports an array field. Each "ecearrayelement" or "value" child of the field element is fed to
 * its own element-type importer, and the values are collected in document order.
 */
class ArrayFieldImporter extends AbstractFieldImporter {
    /** Element names that each wrap a single value of the array. */
    private static final List<String> ARRAY_ELEMENT_TAGS = Arrays.asList("ecearrayelement", "value");
    private List<Object> mFieldValue;
    private FieldImporter mFieldImporter;
    private boolean       mArrayElementParsing = false;
    private int           mLevel               = 0;

    /**
     * Initializes the instance with the provided master handler and configurations.
     *
     * @param pFactory the factory to use when creating child import handler (if needed).
     * @param pField the field belonging to the current field importer.
     * @param pXMLImportConfiguration the {@link com.drasatia.syndication.xml.XMLImportConfiguration}.
     * @param pSAXConfiguration the {@link com.drasatia.syndication.xml.SAXConfiguration}.
     */
    public ArrayFieldImporter(FieldImporterFactory pFactory, Field pField, XMLImportConfiguration pXMLImportConfiguration, SAXConfiguration pSAXConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pSAXConfiguration);

        Validate.isTrue(pField.isArray(), "Field must be of type array");
    }

    /** {@inheritDoc} */
    @Override
    public void startElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException {

        // The list is created only when the field element starts. Before that getFieldValue
        // returns null, and a field with no elements gives an empty list.
        if (getState() == ImportHandler.State.NOT_STARTED && isFieldElement(pNamespaceURI, pLocalName)) {
            setState(ImportHandler.State.INPROGRESS);

            // let's make a container for the array
            mFieldValue = new ArrayList<Object>();
        }

        if (getState() == ImportHandler.State.INPROGRESS) {
            if (!mArrayElementParsing && isArrayElementTag(pNamespaceURI, pLocalName)) {
                // let's start array element import
                mArrayElementParsing = true;

                // A new importer is made for each element, with the array importer suppressed.
                mFieldImporter = mFactory.createFieldTypeImporter(getField(), true);

                // let's initialize the field import properly
                AttributesImpl attributes = new AttributesImpl();
                // The child importer expects a field element, so it is opened with a synthetic
                // "field" start. That start uses the same namespace, which isArrayElementTag has
                // already checked to be the import namespace.
                attributes.addAttribute(pNamespaceURI, "name", "name", null, "ecearrayelement");

                mFieldImporter.startElement(pNamespaceURI, "field", "field", attributes);
            } else if (mArrayElementParsing) {
                // let's escalate start element down to field importer
                mFieldImporter.startElement(pNamespaceURI, pLocalName, pAttributes);
            }
        }

        // mLevel counts open elements including the field element: the field sits at depth 1 and
        // an array element at depth 2.
        mLevel++;
    }

    /** {@inheritDoc} */
    @Override
    public void endElement(String pNamespaceURI, String pLocalName) throws SAXException {

        // Decremented before any state check so the depth stays right even for elements this
        // importer ignores.
        mLevel--;

        if (getState() != ImportHandler.State.INPROGRESS) {
            return;
        }

        // Only an array-element tag directly under the field closes the child importer, with depth
        // back at 1. A "value" nested deeper is forwarded like any other element.
        if ((mArrayElementParsing && isArrayElementTag(pNamespaceURI, pLocalName))
                && mLevel == 1) {

            // close field importer
            mFieldImporter.endElement(pNamespaceURI, "field", "field");

            // The synthetic field end must have completed the child, otherwise its value would be
            // partial.
            if (mFieldImporter.getState() != ImportHandler.State.COMPLETED) {
                throw new SAXException("The parsing should have ended at this point.");
            }

            // let's add the artifact
            mFieldValue.add(mFieldImporter.getFieldValue());

            mArrayElementParsing = false;
        } else if (mArrayElementParsing) {
            // let's escalate it to the field importer
            mFieldImporter.endElement(pNamespaceURI, pLocalName);
        }

        // The field's own end tag completes the array only when no array element is open.
        if (!mArrayElementParsing && isFieldElement(pNamespaceURI, pLocalName)) {
            setState(ImportHandler.State.COMPLETED);
        }

    }

    /** {@inheritDoc} */
    @Override
    public void characters(char[] pChars, int pStart, int pLength) throws SAXException {

        // Inside an array element, text belongs to the child importer. Anywhere else only
        // whitespace is accepted, and other text throws SAXException.
        if (getState() == ImportHandler.State.INPROGRESS && mArrayElementParsing) {
            mFieldImporter.characters(pChars, pStart, pLength);
        } else {

            final String text = new String(pChars, pStart, pLength);

            if (!StringUtils.isBlank(text)) {
                throw new SAXException("String literal not allowed here: '" + text + "'");
            }

        }
    }

    private boolean isArrayElementTag(String pNamespaceURI, String pLocalName) {
        return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
               && ARRAY_ELEMENT_TAGS.contains(pLocalName);
    }

    /** {@inheritDoc} */
    @Override
    public Object getFieldValue() {
        return mFieldValue;
    }

}
