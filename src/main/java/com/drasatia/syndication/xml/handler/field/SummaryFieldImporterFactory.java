/*
 * Factory for summary field importers that adds nothing to AbstractFieldImporterFactory beyond
 * passing both configurations to its constructor.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

public class SummaryFieldImporterFactory extends AbstractFieldImporterFactory {

	public SummaryFieldImporterFactory(XMLImportConfiguration pXMLImportConfiguration,
			SAXConfiguration pSAXConfiguration) {
		super(pXMLImportConfiguration, pSAXConfiguration);
	}
}
