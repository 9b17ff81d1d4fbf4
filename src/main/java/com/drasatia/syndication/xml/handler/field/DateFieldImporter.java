/*
 * Converts the text collected by BasicFieldImporter into a date through DateConverterUtil, and
 * falls back to null when that fails.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.util.DateConverterUtil;

import neo.xredsys.content.type.Field;

/**
 * Importer for a field of type <code>Date</code>.
 * 
 */
class DateFieldImporter extends BasicFieldImporter {

    protected DateFieldImporter(FieldImporterFactory pFactory, Field pField,
                    XMLImportConfiguration pXMLImportConfiguration, SAXConfiguration pConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
    }

    @Override
    public Object getFieldValue() {
        try {
            // Any exception thrown by the cast to String or by toDate is caught and turned into
            // null, so the import is not stopped.
            String strDateValue = (String) super.getFieldValue();
            return DateConverterUtil.toDate(strDateValue);
        } catch (Exception ex) {
            return null;
        }
    }

}
