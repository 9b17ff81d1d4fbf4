package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.syndication.xml.ExportConfiguration;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Field;

import nu.xom.Element;

/**
 * Contract for turning one field value of an object into its exported "field" element.
 */
public interface FieldExporter {

    /**
     * Export the field as a field element containing the right content based on the type of the field.
     * 
     * @param pField
     *            the field meta
     * @param pValue
     *            the content of the field
     * @param pObject
     *            the object which the field is persisted to
     * @param pConfiguration
     *            the export configuration
     * @return the field element
     */
    public Element export(Field pField, Object pValue, IOObject pObject, ExportConfiguration pConfiguration);
}
