/*
 * Builds a field element carrying the field's lower-cased name and fills it with nodes from a
 * subclass's doExport. Array fields get one value child per list item, each wrapping that item's
 * nodes; other fields get the nodes appended directly. Subclasses decide how one value becomes
 * nodes, and may override createRootElement to add attributes.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.syndication.xml.ExportConfiguration;
import com.drasatia.syndication.xml.exporters.IOObjectExporter;

import java.util.List;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Field;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;

import org.apache.log4j.Logger;

public abstract class AbstractFieldExporter<V> implements FieldExporter {
    protected final Logger mLogger = Logger.getLogger(getClass());

    /**
     * A null value yields no element at all, so callers receive null rather than an empty field
     * element.
     */
    public final Element export(Field pField, Object pValue, IOObject pObject, ExportConfiguration pConfiguration) {
        if (pValue == null) {
            return null;
        }

        Element e = createRootElement(pField, pValue);

        if (pField.isArray()) {
            List<?> list = (List<?>) pValue;
            for (Object o : list) {
                Element c = IOObjectExporter.createElement("value");
                // The value element is appended even when doExport returns no nodes, so every list
                // item keeps its own slot in the output.
                appendChildIfNotNull(c, doExport(pField, (V) o, pObject, pConfiguration));
                e.appendChild(c);
            }
        } else {
            appendChildIfNotNull(e, doExport(pField, (V) pValue, pObject, pConfiguration));
        }

        return e;
    }
    
    private void appendChildIfNotNull(Element pParent, List<Node> pChildren) {
        if (pChildren != null && pChildren.size() > 0) {
            for (Node c : pChildren) {
                pParent.appendChild(c);
            }
        }
    }
    
    protected Element createRootElement(Field pField, Object pValue) {
        Element e = IOObjectExporter.createElement("field");
        e.addAttribute(new Attribute("name", pField.getName().toLowerCase()));

        return e;
    }

    protected abstract List<Node> doExport(Field pField, V pValue, IOObject pObject, ExportConfiguration pConfiguration);
}
