/*
 * Converts the collected field text to a BigDecimal after trimming surrounding whitespace, so "
 * 42.50 " becomes 42.50 with its scale kept.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.math.BigDecimal;

import neo.xredsys.content.type.Field;

/**
 * Importer for a field of type <code>Number</code>.
 * 
 */
class NumberFieldImporter extends BasicFieldImporter {

    protected NumberFieldImporter(FieldImporterFactory pFactory, Field pField,
                    XMLImportConfiguration pXMLImportConfiguration, SAXConfiguration pConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
    }

    @Override
    public Object getFieldValue() {
        try {
            // Text that is not a number, such as "12a", makes the constructor fail, and a missing
            // value makes trim fail. The catch turns either case into null.
            return new BigDecimal(((String) super.getFieldValue()).trim());
        } catch (Exception ex) {
            return null;
        }
    }

}
