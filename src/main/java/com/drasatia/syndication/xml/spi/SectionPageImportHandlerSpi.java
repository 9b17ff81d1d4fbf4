/*
 * Matches "section-page" elements in the import namespace and returns a SectionPageImportHandler
 * built from the import and SAX configurations.
 */
package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.SectionPageImportHandler;

import org.xml.sax.Attributes;

/**
 * SPI creating {@link SectionPageImportHandler}s for "section-page" elements.
 */
public class SectionPageImportHandlerSpi extends ImportHandlerSpi {
  public SectionPageImportHandlerSpi() {
    super("Drasatia AS", "1.0", "Imports \"section-page\" elements.");
  }

  @Override
  public boolean supportsElement(String pNamespaceURI, String pElement, Attributes pAttributes) {
    // Returns false for a null or foreign namespace or any other local name; attributes are not
    // consulted.
    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) &&
           "section-page".equals(pElement);
  }

  @Override
  public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                     SAXConfiguration pSAXConfiguration) {
    // Never null, since a new handler is constructed on every call with this provider passed in.
    return new SectionPageImportHandler(this, pImportConfiguration, pSAXConfiguration);
  }
}
