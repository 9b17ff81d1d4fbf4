/*
 * Turns the text collected by BasicFieldImporter into a java.net.URI after trimming surrounding
 * whitespace.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.net.URI;

import neo.xredsys.content.type.Field;

class URIFieldImporter extends BasicFieldImporter {

	protected URIFieldImporter(FieldImporterFactory pFactory,
			Field pField, XMLImportConfiguration pXMLImportConfiguration,
			SAXConfiguration pConfiguration) {
		super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
	}

	@Override
	public Object getFieldValue() {
		try {
			// Any failure yields null instead of an exception: a null or non-String value, or text
			// URI.create rejects, such as "a b".
			return URI.create(((String)super.getFieldValue()).trim());
		} catch (Exception ex) {
			return null;
		}
	}
}
