/*
 * Recognises "inbox" and "list" elements of the import namespace and creates an
 * InboxAndListImportHandler to process them.
 */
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
	public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
	{
		// Both element names share one handler type; the check is exact and case-sensitive, and a
		// null local name simply fails both comparisons.
		return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
				&& ("inbox".equals(pLocalName) || "list".equals(pLocalName));
	}

	@Override
	public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
			SAXConfiguration pSAXConfiguration)
	{
		// Returns a new instance on every call, never null.
		return new InboxAndListImportHandler(this, pImportConfiguration, pSAXConfiguration);
	}
}
