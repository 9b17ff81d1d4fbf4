package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import neo.xredsys.content.type.Field;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Importer for a field of type <code>Boolean</code>.
 * 
 */
class BooleanFieldImporter extends BasicFieldImporter {

    protected BooleanFieldImporter(FieldImporterFactory pFactory, Field pField,
                    XMLImportConfiguration pXMLImportConfiguration, SAXConfiguration pConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
    }

    @Override
    public Object getFieldValue() {
        try {
            // The trimmed text is converted with commons-lang toBoolean, so only true-like
            // words such as "true", "on" or "yes" give true; any other text gives false, and any
            // exception gives null.
            return BooleanUtils.toBoolean(StringUtils.trim((String) super.getFieldValue()));
        } catch (Exception ex) {
            return null;
        }
    }

}
