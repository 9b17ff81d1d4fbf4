/*
 * Adapts one-node exporters to AbstractFieldExporter by wrapping the node from exportNode in a
 * one-item list.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.syndication.xml.ExportConfiguration;

import java.util.Collections;
import java.util.List;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Field;

import nu.xom.Node;

public abstract class SingleNodeFieldExporter<V> extends AbstractFieldExporter<V> {

    protected List<Node> doExport(Field pField, V pValue, IOObject pObject, ExportConfiguration pConfiguration) {
        // singletonList is immutable, which suits AbstractFieldExporter because it only reads the
        // list.
        return Collections.singletonList(exportNode(pField, pValue, pObject, pConfiguration));
    }
    
    protected abstract Node exportNode(Field pField, V pValue, IOObject pObject, ExportConfiguration pConfiguration); 
}
