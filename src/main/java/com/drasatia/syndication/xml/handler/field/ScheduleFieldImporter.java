/*
 * Rebuilds a schedule element subtree from SAX events as a XOM tree, then turns its serialized XML
 * into a Schedule that becomes the field value. The inner handler accepts elements in the schedule
 * namespace. The first start element becomes the root and moves the state to in progress; later
 * elements are appended under the current element, and each end element steps back up to its
 * parent. When the root closes, the tree is serialized and passed to ScheduleXmlConverter, and the
 * state becomes completed whether or not conversion succeeds. The three fields are shared between
 * the outer importer and the inner handler.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.ScheduleXmlConverter;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.AbstractImportHandler;
import com.drasatia.syndication.xml.handler.ImportHandler;

import java.util.Arrays;
import java.util.List;

import neo.xredsys.content.type.Field;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.ParsingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class ScheduleFieldImporter extends AbstractFieldImporter {

	/**
	 * Kept so the whole tree can still be serialized after the cursor is reset to null.
	 */
	private Element mRootElement;
	/**
	 * Cursor into the tree being built: null before the first element and again once the root has
	 * closed.
	 */
	private Element mCurrentElement;
	private Schedule mSchedule;

	public ScheduleFieldImporter(FieldImporterFactory pFactory,
			Field pField,
			XMLImportConfiguration pXMLImportConfiguration,
			SAXConfiguration pConfiguration) {
		super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
	}

	@Override
	public Object getFieldValue() {
		// Null until the root element has closed and converted successfully.
		return this.mSchedule;
	}

	@Override
	protected List<? extends ImportHandler> createChildHandlers() {
		return Arrays.asList(new ScheduleImportHandler());
	}

	private class ScheduleImportHandler extends AbstractImportHandler {

		public ScheduleImportHandler() {
			super(new AbstractImportHandler.ProviderStub("Sample Vendor", "1.0", "Imports schedule field") {
				@Override
				public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {
					// The namespace is compared ignoring case, so a differently cased URI is also
					// accepted.
					return "http://xmlns.drasatia.com/2011/schedule".equalsIgnoreCase(pNamespaceURI);
				}
			}, ScheduleFieldImporter.this.mImportConfiguration,
					ScheduleFieldImporter.this.mSAXConfiguration);
		}

		@Override
		public void startElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException {

			Element element = new Element(pLocalName, pNamespaceURI);

			for (int i = 0; i < pAttributes.getLength(); ++i) {

				String qName = pAttributes.getQName(i);
				String namespaceURI = pAttributes.getURI(i);
				String value = pAttributes.getValue(i);

				// The qualified name keeps the prefix a namespaced attribute (xml:lang) needs.
				element.addAttribute(new Attribute(qName, namespaceURI, value));
			}

			// A null cursor means this is the outermost element, which becomes the root.
			if (ScheduleFieldImporter.this.mCurrentElement == null) {
				ScheduleFieldImporter.this.mCurrentElement = element;
				ScheduleFieldImporter.this.mRootElement = element;
				setState(ImportHandler.State.INPROGRESS);
			} else {
				ScheduleFieldImporter.this.mCurrentElement.appendChild(element);
				ScheduleFieldImporter.this.mCurrentElement = element;
			}
		}

		@Override
		public boolean supportsCharacters() {
			return getState() == ImportHandler.State.INPROGRESS;
		}

		@Override
		public void characters(char[] pChars, int pStart, int pLength) throws SAXException {

			if (ScheduleFieldImporter.this.mCurrentElement != null) {
				// Text goes under whichever element is current; text arriving when no element is
				// open is dropped.
				ScheduleFieldImporter.this.mCurrentElement.appendChild(new String(pChars, pStart, pLength));
			}
		}

		@Override
		public void endElement(String pNamespaceURI, String pLocalName) throws SAXException {

			if (ScheduleFieldImporter.this.mCurrentElement != null) {

				Node parent = ScheduleFieldImporter.this.mCurrentElement.getParent();

				// The root was created standalone and has no Element parent, so the else branch
				// runs exactly when the root closes.
				if (parent instanceof Element) {

					ScheduleFieldImporter.this.mCurrentElement = ((Element) parent);

				} else {
					// Cleared before conversion, so the handler holds no open element even if
					// conversion throws.
					ScheduleFieldImporter.this.mCurrentElement = null;
					String scheduleXml = ScheduleFieldImporter.this.mRootElement.toXML();

					try {
						ScheduleXmlConverter converter = new ScheduleXmlConverter();
						ScheduleFieldImporter.this.mSchedule = converter.toSchedule(scheduleXml);
					} catch (ParsingException e) {
						// Wraps the parse failure with the full XML text and the handler's
						// locator, so the position is reported in the SAX error.
						throw new SAXParseException("Error while parsing schedule xml: " + scheduleXml, this.mLocator, e);
					} finally {
						// In finally, so the handler is marked completed even when conversion
						// fails.
						setState(ImportHandler.State.COMPLETED);
					}
				}
			}
		}
	}
}
