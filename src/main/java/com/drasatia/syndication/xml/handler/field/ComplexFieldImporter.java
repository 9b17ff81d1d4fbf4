/*
 * Imports a Complex field by sending SAX events to an importer for each named sub-field and
 * collecting their results into a map keyed by sub-field name. The first field element in the
 * import namespace starts the import. Each nested field element whose name matches a sub-field of
 * the Complex type gets a new importer from the factory, and that importer receives the events
 * until it reports COMPLETED. A stack of element names tracks nesting, and the import completes
 * when a field element closes the outermost level.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import neo.xredsys.content.type.Complex;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Importer for complex field type.
 * 
 */
class ComplexFieldImporter extends AbstractFieldImporter {

    /**
     * A stack of element names that have been traversed.
     */
    private final Stack<String> mFields = new Stack<String>();

    /**
     * Keys come from each sub-importer's getField().getName(), and values are whatever that
     * importer returns. A sub-field that appears twice overwrites its earlier entry.
     */
    private final Map<String, Object> mFieldValue = new HashMap<String, Object>();

    private Complex mComplex;

    private FieldImporter mFieldTypeImporter;

    protected ComplexFieldImporter(FieldImporterFactory pFactory, Field pField,
                    XMLImportConfiguration pXMLImportConfiguration, SAXConfiguration pConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
        // The field's type must be a Complex, and any other type fails here with a
        // ClassCastException.
        mComplex = (Complex) pField.getType();
    }

    @Override
    public void startElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
                    throws SAXException {
        boolean isField =
                        "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                                        && pLocalName.equals("field");
        // Only a field element in the import namespace moves the importer out of NOT_STARTED.
        // Earlier elements are not tracked at all.
        if ((getState() == State.NOT_STARTED) && isField) {
            setState(State.INPROGRESS);
        }
        if (getState() == State.INPROGRESS) {
            if (isField) {
                String name = pAttributes.getValue("name");
                if (!StringUtils.isBlank(name)) {
                    // The name attribute is upper-cased before lookup, so name="caption" finds the
                    // sub-field CAPTION. A blank or unknown name leaves mFieldTypeImporter as it
                    // was.
                    Field field = mComplex.getField(name.toUpperCase());
                    if (field != null) {
                        mFieldTypeImporter = mFactory.createFieldTypeImporter(field);
                    }
                }
            }
            if (mFieldTypeImporter != null) {
                mFieldTypeImporter.startElement(pNamespaceURI, pLocalName, pAttributes);
            }
            // Every element within the import is pushed, the outer field included, so the stack
            // depth follows the nesting.
            mFields.push(pLocalName);
        }
    }

    @Override
    public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
        if (getState() == State.INPROGRESS) {
            if (mFieldTypeImporter != null) {
                mFieldTypeImporter.characters(pChars, pStart, pLength);
            }
        }
    }

    @Override
    public void endElement(String pNamespaceURI, String pLocalName) throws SAXException {
        boolean isField =
                        "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                                        && pLocalName.equals("field");
        if (getState() == State.INPROGRESS) {
            mFields.pop();
            // Events stop going to a sub-importer once it is COMPLETED. Its value is captured at
            // the very end event that completes it.
            if (mFieldTypeImporter != null && mFieldTypeImporter.getState() != State.COMPLETED) {
                mFieldTypeImporter.endElement(pNamespaceURI, pLocalName);
                if (mFieldTypeImporter.getState() == State.COMPLETED) {
                    mFieldValue.put(mFieldTypeImporter.getField().getName(),
                                    mFieldTypeImporter.getFieldValue());
                }
            }
        }
        // An empty stack after the pop means the outer field element has just closed. For a field
        // holding one named field, the depth goes 1, 2, 1, 0.
        if (mFields.isEmpty() && isField) {
            setState(State.COMPLETED);
            mFieldTypeImporter = null;
        }
    }

    @Override
    public Map<String, Object> getFieldValue() {
        return mFieldValue;
    }
}
