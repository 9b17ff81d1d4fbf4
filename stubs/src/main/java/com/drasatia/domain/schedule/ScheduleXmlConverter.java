// Stand-in for the content engine's converter between schedule values and their XML form.
package com.drasatia.domain.schedule;

import com.drasatia.util.xml.XMLValidatorUtil;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Converts a {@link Schedule} to and from XML in the schedule namespace:
 *
 * <pre>
 * &lt;schedule xmlns="http://xmlns.drasatia.com/2011/schedule"&gt;
 *   &lt;event start="2011-05-01T10:00" end="2011-05-01T12:00" title="Opening"/&gt;
 * &lt;/schedule&gt;
 * </pre>
 *
 * Dates are ISO local date-times ("2011-05-01T10:00[:ss]", a space instead of the "T" is accepted)
 * or dates ("2011-05-01", meaning the start of that day); {@code end} and {@code title} are
 * optional. On reading, the element text is the title when there is no {@code title} attribute.
 */
public class ScheduleXmlConverter {
	/** The schedule namespace. */
	public static final String NAMESPACE = "http://xmlns.drasatia.com/2011/schedule";

	private static final String ROOT = "schedule";
	private static final String EVENT = "event";

	/** Creates a converter. */
	public ScheduleXmlConverter() {
	}

	/**
	 * Reads a schedule.
	 *
	 * @param pXml the schedule XML, root {@code schedule} in the schedule namespace
	 * @return the schedule
	 * @throws ParsingException when the XML is not well-formed or not a valid schedule (wrong root,
	 *             unknown element, missing or malformed date)
	 */
	public Schedule toSchedule(final String pXml) throws ParsingException {
		if (pXml == null) {
			throw new ParsingException("No schedule XML given");
		}
		Document document;
		try {
			document = XMLValidatorUtil.createBuilder().build(new StringReader(pXml));
		} catch (IOException e) {
			throw new ParsingException("Unable to read schedule XML: " + e.getMessage(), e);
		}
		Element root = document.getRootElement();
		if (!ROOT.equals(root.getLocalName()) || !NAMESPACE.equalsIgnoreCase(root.getNamespaceURI())) {
			throw new ParsingException(String.format("Expected element {%s}%s but found {%s}%s", NAMESPACE, ROOT,
					root.getNamespaceURI(), root.getLocalName()));
		}
		Schedule schedule = new Schedule();
		Elements children = root.getChildElements();
		for (int i = 0; i < children.size(); i++) {
			Element child = children.get(i);
			if (!EVENT.equals(child.getLocalName()) || !NAMESPACE.equalsIgnoreCase(child.getNamespaceURI())) {
				throw new ParsingException(String.format("Unexpected element {%s}%s in schedule",
						child.getNamespaceURI(), child.getLocalName()));
			}
			LocalDateTime start = parseDate(child, "start", true);
			LocalDateTime end = parseDate(child, "end", false);
			if (end != null && end.isBefore(start)) {
				throw new ParsingException(String.format("Schedule event ends (%s) before it starts (%s)", end, start));
			}
			String title = child.getAttributeValue("title");
			if (title == null && StringUtils.isNotBlank(child.getValue())) {
				title = child.getValue().trim();
			}
			schedule.addEntry(new Schedule.Entry(start, end, title));
		}
		return schedule;
	}

	private LocalDateTime parseDate(final Element pEvent, final String pName, final boolean pRequired)
			throws ParsingException {
		String value = pEvent.getAttributeValue(pName);
		if (StringUtils.isBlank(value)) {
			if (pRequired) {
				throw new ParsingException(String.format("Schedule event without '%s' attribute", pName));
			}
			return null;
		}
		String text = value.trim();
		try {
			if (text.length() == 10) {
				return LocalDate.parse(text).atStartOfDay();
			}
			return LocalDateTime.parse(text.replace(' ', 'T'));
		} catch (DateTimeParseException e) {
			throw new ParsingException(String.format("Invalid '%s' date in schedule: %s", pName, value), e);
		}
	}

	/**
	 * Writes a schedule in the format {@link #toSchedule(String)} reads.
	 *
	 * @param pSchedule the schedule, not null
	 * @return well-formed XML without XML declaration
	 */
	public String toXml(final Schedule pSchedule) {
		Validate.notNull(pSchedule, "schedule may not be null");
		Element root = new Element(ROOT, NAMESPACE);
		for (Schedule.Entry entry : pSchedule.getEntries()) {
			Element event = new Element(EVENT, NAMESPACE);
			event.addAttribute(new Attribute("start", entry.getStart().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
			if (entry.getEnd() != null) {
				event.addAttribute(new Attribute("end", entry.getEnd().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
			}
			if (entry.getText() != null) {
				event.addAttribute(new Attribute("title", entry.getText()));
			}
			root.appendChild(event);
		}
		return root.toXML();
	}
}
