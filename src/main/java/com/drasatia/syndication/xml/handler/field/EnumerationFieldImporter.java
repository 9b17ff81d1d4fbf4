/*
 * Imports an Enumeration field whose selections arrive as ecs_selection or value child elements in
 * the import namespace. The constructor records the allowed option values and whether more than
 * one may be chosen. The SAX callbacks then collect each selection's text, check it against those
 * options and add it to a list. A SAXException is thrown for text outside a selection and for any
 * element nested inside one. getFieldValue returns one string for a single-selection field and the
 * list otherwise.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import neo.xredsys.content.type.Enumeration;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.Option;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Importer for a field of type <code>Enumeration</code>.
 * 
 */
class EnumerationFieldImporter extends AbstractFieldImporter {

    /**
     * Either tag marks one selection, and both can be mixed within the same field.
     */
    private final static List<String> ENUM_ELEMENT_TAGS = Arrays.asList(
                    "ecs_selection", "value");

    private List<String> mFieldValue;

    /**
     * True only between the start and end of a selection element. Both the text and element checks
     * depend on it.
     */
    private boolean mEnumElementParsing = false;

    private final StringBuilder mCurrentElementText = new StringBuilder();

    private final boolean mSingleSelection;

    private final List<String> mValidOptions;

    protected EnumerationFieldImporter(FieldImporterFactory pFactory, Field pField,
                    XMLImportConfiguration pXMLImportConfiguration, SAXConfiguration pConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
        Enumeration enumType = (Enumeration) getField().getType();
        // A non-multiple enumeration allows at most one selection, and endElement enforces this.
        mSingleSelection = !enumType.isMultiple();

        mValidOptions = new ArrayList<String>();
        for (Option option : enumType.getOptions()) {
            mValidOptions.add(option.getValue());
        }
    }

    @Override
    public void startElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
                    throws SAXException {

        // The list is created only when the field element starts, so getFieldValue needs that
        // start to have happened first.
        if (getState() == State.NOT_STARTED && isFieldElement(pNamespaceURI, pLocalName)) {
            setState(State.INPROGRESS);
            mEnumElementParsing = false;
            mFieldValue = new ArrayList<String>();
        }

        if (getState() == State.INPROGRESS) {
            if (isEnumElementTag(pNamespaceURI, pLocalName)) {
                mEnumElementParsing = true;
                // The buffer is emptied at each selection start, so text from an earlier selection
                // cannot carry over.
                mCurrentElementText.delete(0, mCurrentElementText.length());
            } else if (mEnumElementParsing) {
                throw new SAXException("No tag allowed inside an enumeration element");
            }
        }
    }

    @Override
    public void endElement(String pNamespaceURI, String pLocalName) throws SAXException {

        // After the field has completed, later end events are ignored.
        if (getState() == State.COMPLETED) {
            return;
        }

        if (mEnumElementParsing && isEnumElementTag(pNamespaceURI, pLocalName)) {
            String optionValue = mCurrentElementText.toString();
            // The text must match an option exactly, with no trimming, so " red" is rejected where
            // "red" is accepted. A second selection in a single-selection field is rejected as
            // well.
            if (!mValidOptions.contains(optionValue)
                            || (mSingleSelection && !mFieldValue.isEmpty())) {
                throw new SAXException("Invalid value \"" + optionValue + "\" for enumeration");
            }
            mFieldValue.add(optionValue);
            mCurrentElementText.delete(0, mCurrentElementText.length());
            mEnumElementParsing = false;
        } else if (mEnumElementParsing) {
            throw new SAXException("Unexpected xml element");
        }

        // The closing field element marks the import complete.
        if (isFieldElement(pNamespaceURI, pLocalName)) {
            setState(State.COMPLETED);
        }
    }

    @Override
    public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
        if (getState() == State.INPROGRESS && mEnumElementParsing) {
            mCurrentElementText.append(pChars, pStart, pLength);
        } else {
            // Whitespace between elements is allowed. Any other text outside a selection raises an
            // error, including text before the field starts or after it completes.
            String text = new String(pChars, pStart, pLength);
            if (!StringUtils.isBlank(text)) {
                throw new SAXException("Unexpected string literal: '" + text + "'");
            }
        }
    }

    private boolean isEnumElementTag(String pNamespaceURI, String pLocalName) {
        return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                        && ENUM_ELEMENT_TAGS.contains(pLocalName);
    }

    @Override
    public Object getFieldValue() {
        // With one selection allowed and none recorded, the buffer text is returned. That text is
        // empty unless a selection was started but never finished.
        return mSingleSelection ? (!mFieldValue.isEmpty() ? mFieldValue.get(0) : mCurrentElementText
                        .toString()) : mFieldValue;
    }
}
