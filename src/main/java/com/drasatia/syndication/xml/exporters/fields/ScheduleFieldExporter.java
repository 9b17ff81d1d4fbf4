/*
 * Converts a schedule to XML with ScheduleXmlConverter, parses that string back into a XOM
 * document and returns a copy of its root element as the field's single node. Parse and read
 * failures are rethrown unchecked with the offending XML in the message.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.ScheduleXmlConverter;
import com.drasatia.syndication.xml.ExportConfiguration;

import java.io.IOException;
import java.io.StringReader;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Field;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.ParsingException;

/**
 * Exporter class for exporting the schedule content field.
 */
public class ScheduleFieldExporter extends SingleNodeFieldExporter<Schedule> {
    
    public ScheduleFieldExporter() {
        super();
    }
    
    protected Node exportNode(Field pField, Schedule pValue, IOObject pObject, ExportConfiguration pConfiguration) {
        // A new converter per call, so nothing is shared between exports.
        ScheduleXmlConverter scheduleConverter = new ScheduleXmlConverter();
        String scheduleXml = scheduleConverter.toXml(pValue);

        Node scheduleElement;

        try {
            Document document = XOMUtilities.build(new StringReader(scheduleXml));
            // copy the root element so it is detached from the document
            Element rootElement = document.getRootElement();
            scheduleElement = new Element(rootElement);
        } catch (ParsingException e) {
            // Both failures become unchecked exceptions that propagate out of export to its
            // caller.
            throw new RuntimeException("Error while parsing schedule xml: " + scheduleXml, e);
        } catch (IOException e) {
            throw new RuntimeException("Error while reading schedule xml: " + scheduleXml, e);
        }

        return scheduleElement;
    }
}
