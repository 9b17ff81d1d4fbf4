/*
 * Reads a field element's content into one string, re-serializing nested elements as markup, so
 * <field>Hi <b>there</b></field> yields "Hi <b>there</b>". Events before the opening field tag or
 * after its end tag are ignored.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;

import neo.xredsys.content.type.Field;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class BasicFieldImporter extends AbstractFieldImporter {
    /**
     * Null until the opening field tag is seen, so getFieldValue returns null for a field never
     * started.
     */
    private StringBuilder mFieldValue;

    /**
     * Initializes with the provided master handler and configurations.
     *
     * @param pFactory the factory to use when creating child import handler (if needed).
     * @param pField the field belonging to the current field importer.
     * @param pXMLImportConfiguration the {@link com.drasatia.syndication.xml.XMLImportConfiguration}.
     * @param pConfiguration the {@link com.drasatia.syndication.xml.SAXConfiguration}.
     */
    protected BasicFieldImporter(
            FieldImporterFactory pFactory,
            Field pField,
            XMLImportConfiguration pXMLImportConfiguration,
            SAXConfiguration pConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
    }

    /** {@inheritDoc} */
    @Override
    public Object getFieldValue() {
        return mFieldValue != null ? mFieldValue.toString() : null;
    }

    /** {@inheritDoc} */
    @Override
    public void startElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException {

        final boolean fieldTag = isFieldElement(pNamespaceURI, pLocalName);

        if (getState() == ImportHandler.State.NOT_STARTED && fieldTag) {
            setState(ImportHandler.State.INPROGRESS);

            mFieldValue = new StringBuilder();
        }

        if (getState() == ImportHandler.State.INPROGRESS && !fieldTag) {
            // A null namespace makes insertStartElement omit xmlns, and it XML-escapes attribute
            // values; the field tag itself is not copied.
            insertStartElement(mFieldValue, null, pLocalName, pAttributes, false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void endElement(String pNamespaceURI, String pLocalName) throws SAXException {

        final boolean fieldTag = isFieldElement(pNamespaceURI, pLocalName);

        if (getState() == ImportHandler.State.INPROGRESS && !fieldTag) {
            // End tags are written by local name only, matching the unprefixed start tags.
            mFieldValue.append("</");
            mFieldValue.append(pLocalName);
            mFieldValue.append(">");
        }

        if (getState() == ImportHandler.State.INPROGRESS && fieldTag) {
            setState(ImportHandler.State.COMPLETED);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void characters(char[] pCharacters, int pStart, int pLength) throws SAXException {

        if (getState() == ImportHandler.State.INPROGRESS) {
            // Text is appended as the parser delivers it, already unescaped, so an &amp; in the
            // source is stored as a bare &.
            mFieldValue.append(pCharacters, pStart, pLength);
        }

    }
}
