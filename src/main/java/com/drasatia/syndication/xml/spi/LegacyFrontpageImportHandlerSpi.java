/*
 * Selects "frontpage" elements of the import namespace and supplies a LegacyFrontpageImportHandler
 * for each, passing along the import and SAX configurations.
 */
package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.LegacyFrontpageImportHandler;

import org.xml.sax.Attributes;

/**
 * SPI creating {@link LegacyFrontpageImportHandler}s for "frontpage" elements.
 */
public class LegacyFrontpageImportHandlerSpi extends ImportHandlerSpi {
  public LegacyFrontpageImportHandlerSpi() {
    // The vendor, version and description given here are what the inherited getters and toString
    // report.
    super("Drasatia AS", "1.0", "Imports \"frontpage\" elements.");
  }

  @Override
  public boolean supportsElement(String pNamespaceURI, String pElement, Attributes pAttributes) {
    // Only the namespace URI and local name matter; attributes are never inspected.
    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) &&
           "frontpage".equals(pElement);
  }

  @Override
  public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                       SAXConfiguration pSAXConfiguration) {
    return new LegacyFrontpageImportHandler(this, pImportConfiguration, pSAXConfiguration);
  }
}
