package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.InboxAndListImportHandler;

import org.xml.sax.Attributes;

/**
 * Service provider that provides an InboxAndListImportHandler. 
 */
public class InboxAndListImportHandlerSpi extends ImportHandlerSpi
{
	public InboxAndListImportHandlerSpi()
	{
		super("Drasatia AS", "1.0", "Imports \"inbox\" and \"list\" elements.");
	}

	@Override
	public boolean supportsElement(String namespaceURI, String localName, Attributes attributes)
	{
		// Matches "inbox" or "list" in the import namespace only. Attributes play no part in the
		// decision.
		boolean result = "http://xmlns.drasatia.com/2009/import".equals(namespaceURI)
				&& ("inbox".equals(localName) || "list".equals(localName));
		
		return result;
	}

	@Override
	public ImportHandler createHandler(XMLImportConfiguration importConfiguration,
			SAXConfiguration configuration)
	{
		// A new handler is created on every call and receives this provider as its source.
		return new InboxAndListImportHandler(this, importConfiguration, configuration);
	}
}
