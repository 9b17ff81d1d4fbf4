/*
 * Lets a subclass emit any number of nodes for one value by filling a fresh list, which is handed
 * back to AbstractFieldExporter for appending.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.syndication.xml.ExportConfiguration;

import java.util.LinkedList;
import java.util.List;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Field;

import nu.xom.Node;

public abstract class MultiNodeFieldExporter<V> extends AbstractFieldExporter<V> {

    protected final List<Node> doExport(Field pField, V pValue, IOObject pObject, ExportConfiguration pConfiguration) {
        // A new list per call keeps values apart; a list left empty adds no children.
        List<Node> nodes = new LinkedList<Node>();
        exportNodes(pField, pValue, pObject, pConfiguration, nodes);

        return nodes;
    }
    
    protected abstract void exportNodes(Field pField, V pValue, IOObject pObject, ExportConfiguration pConfiguration, List<Node> pNodes);
}
