/*
 * Exports a field either as parsed XHTML or as plain text, chosen by the field's mimetype. XHTML
 * values are turned into a string, passed through the toXML hook and parsed into a field element
 * in the default namespace; other mimetypes go to a TextFieldExporter, which wraps the value's
 * string form in a text node.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.syndication.xml.ExportConfiguration;
import com.drasatia.syndication.xml.exporters.IOObjectExporter;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Field;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;

public class BasicFieldExporter implements FieldExporter {
    protected final Logger mLogger = Logger.getLogger(getClass());
    private FieldExporter mSimpleFieldTextExporter = new TextFieldExporter();

    public Element export(Field pField, Object pValue, IOObject pObject, ExportConfiguration pConfiguration) {
        Element e;
        if ("application/xhtml+xml".equals(pField.getMimetype())) {
            try {
                // The entity resolver comes from the configuration when one is given, so parsing
                // still runs with a null configuration, just without a resolver.
                e = XOMUtilities.createElementFromFragment(IOObjectExporter.DEFAULT_NAMESPACE, "field", toXML(pField, pValue.toString()), pConfiguration != null ? pConfiguration.getEntityResolver()
                        : null);
                // The name is lower-cased as in AbstractFieldExporter, so both paths name fields
                // the same way.
                e.addAttribute(new Attribute("name", pField.getName().toLowerCase()));
            } catch (Exception pException) {
                mLogger.error(String.format("Failed to handle field %s (type = %s, value = %s) for article %s.", pField.getName(), pField.getType(), pValue, pObject.getId()),
                        pException);
                // Any failure is logged with field name, type and value, then rethrown unchecked
                // rather than skipping the field.
                throw new IllegalStateException("failed to export article", pException);
            }

        } else {
            e = mSimpleFieldTextExporter.export(pField, pValue, pObject, pConfiguration);
        }

        return e;
    }

    /**
     * Allow for custom pre-processing.
     * 
     * @param pField
     *            the field meta
     * @param pValue
     *            the XHTML value of the field
     * @return the XHTML fragment to export
     */
    protected String toXML(Field pField, String pValue) {
        // By default the value is exported unchanged.
        return pValue;
    }

}
