/*
 * Writes any field value as one text node holding its toString result; BasicFieldExporter uses it
 * for non-XHTML fields.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.syndication.xml.ExportConfiguration;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Field;

import nu.xom.Node;
import nu.xom.Text;

public class TextFieldExporter extends SingleNodeFieldExporter<Object> {

    protected Node exportNode(Field pField, Object pValue, IOObject pObject, ExportConfiguration pConfiguration) {
        return new Text(pValue.toString());
    }
    
}
