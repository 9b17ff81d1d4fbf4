/*
 * Writes a date field as one text node holding the date formatted by DateConverterUtil.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.syndication.xml.ExportConfiguration;
import com.drasatia.syndication.xml.util.DateConverterUtil;

import java.util.Date;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Field;

import nu.xom.Node;
import nu.xom.Text;

public class DateFieldExporter extends SingleNodeFieldExporter<Date> {

    protected Node exportNode(Field pField, Date pValue, IOObject pObject, ExportConfiguration pConfiguration) {
        // The date is never null here, because AbstractFieldExporter drops null values before
        // doExport.
        return new Text(DateConverterUtil.toString(pValue));
    }

}
