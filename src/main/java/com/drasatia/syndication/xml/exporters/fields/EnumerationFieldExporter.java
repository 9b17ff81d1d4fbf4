/*
 * Writes an enumeration field as one value element per selected option.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.syndication.xml.ExportConfiguration;
import com.drasatia.syndication.xml.exporters.IOObjectExporter;

import java.util.Arrays;
import java.util.List;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Enumeration;
import neo.xredsys.content.type.Field;

import nu.xom.Element;
import nu.xom.Node;

public class EnumerationFieldExporter extends MultiNodeFieldExporter<Object> {
    protected void exportNodes(Field pField, Object pValue, IOObject pObject, ExportConfiguration pConfiguration, List<Node> pNodes) {
        Enumeration enumeration = (Enumeration) pField.getType();

        // Multiple-choice enumerations hold a list of strings and single-choice ones hold a single
        // string, wrapped in a one-item list so both share the loop below.
        List<String> values = enumeration.isMultiple() ? (List<String>) pValue : Arrays.<String> asList((String) pValue);        

        // Options keep their list order in the output.
        for (String v : values) {
            Element e = IOObjectExporter.createElement("value");
            e.appendChild(v);
            pNodes.add(e);
        }
    }

   
}
