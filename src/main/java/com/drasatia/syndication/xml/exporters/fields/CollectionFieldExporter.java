/*
 * Exports a collection value as child nodes: a reference to where it came from, then optional
 * title and value elements. An internal origin naming a section is resolved through the
 * configuration's object loader and written as a section-ref, identified by unique name or else by
 * source and source id; that section's name also fills in a blank value. Any other origin, or a
 * section that cannot be found, is written as an origin element holding the URI as given.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.domain.collection.CollectionValue;
import com.drasatia.syndication.xml.ExportConfiguration;
import com.drasatia.syndication.xml.exporters.IOObjectExporter;

import java.net.URI;
import java.util.List;

import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Section;
import neo.xredsys.content.type.Field;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;

import org.apache.commons.lang.StringUtils;

public class CollectionFieldExporter extends MultiNodeFieldExporter<CollectionValue> {
    protected void exportNodes(Field pField, CollectionValue pValue, IOObject pObject, ExportConfiguration pConfiguration, List<Node> pNodes) {
        // A null origin writes no reference at all; only title and value follow.
        URI origin = pValue.getOrigin();

        String value = pValue.getValue(), title = pValue.getTitle();

        if (origin != null) {
            if (IOHashKey.isInternalURI(origin)) {
                IOHashKey ioHashKey = IOHashKey.valueOf(origin);
                // object type 2 is a section
                if (ioHashKey.getObjectType() == 2) {
                    try {
                        // This path needs a configuration with an object loader; a missing section
                        // arrives as NoSuchObjectException and falls back to a plain origin
                        // element.
                        Section section = pConfiguration.getObjectLoader().getSection(ioHashKey.getObjectId());

                        Element e = IOObjectExporter.createElement("section-ref");
                        // A unique name that is null, empty or whitespace falls back to the source
                        // and source id pair.
                        if (!StringUtils.isBlank(section.getUniqueName())) {
                            e.addAttribute(new Attribute("unique-name", section.getUniqueName()));
                        } else {
                            e.addAttribute(new Attribute("source", section.getSource()));
                            e.addAttribute(new Attribute("sourceid", section.getSourceId()));
                        }
                        pNodes.add(e);

                        // Only a resolved section fills in the value; on every other path a blank
                        // but non-null value is written unchanged.
                        if (StringUtils.isBlank(value)) {
                            value = section.getName();
                        }
                    } catch (NoSuchObjectException e) {
                        mLogger.error("Section with id=" + ioHashKey.getObjectId() + " does not exist. Collection field will " + "be exported " + "without a section reference");
                        exportOriginElementFromCollectionField(pNodes, origin);
                    }
                } else {
                    mLogger.error(ioHashKey + " is not supported in collection fields. " + "The origin will be exported as is");
                    exportOriginElementFromCollectionField(pNodes, origin);
                }
            } else {
                exportOriginElementFromCollectionField(pNodes, origin);
            }
        }

        // Title and value always come after any reference node, in this order.
        addElement(pNodes, "title", title);
        addElement(pNodes, "value", value);

    }

    private void addElement(List<Node> pNodes, String pName, String pValue) {
        // Only null is skipped; an empty string still produces an empty element.
        if (pValue == null) {
            return;
        }

        Element e = IOObjectExporter.createElement(pName);
        e.appendChild(pValue);

        pNodes.add(e);
    }

    private void exportOriginElementFromCollectionField(List<Node> pNodes, URI pOrigin) {
        Element e = IOObjectExporter.createElement("origin");
        e.addAttribute(new Attribute("href", pOrigin.toString()));
        pNodes.add(e);
    }
}
