/*
 * Takes in a field's content and keeps none of it: it accepts character events, drops them, and
 * always reports a null value, so the field adds nothing to the import.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import neo.xredsys.content.type.Field;

import org.xml.sax.SAXException;

/**
 * Default implementation for <code>FieldImporter</code>.
 * 
 */
class NullFieldImporter extends AbstractFieldImporter {

    public NullFieldImporter(FieldImporterFactory pFactory, Field pField,
                    XMLImportConfiguration pXMLImportConfiguration, SAXConfiguration pConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public boolean supportsCharacters() {
        // Accepting characters sends the text to handleCharacters, where it is discarded instead
        // of being treated as unexpected.
        return true;
    }

    @Override
    protected void handleCharacters(String pText) throws SAXException {
        // Ignore everything
    }
}
