/*
 * Accepts "section" and "ioSection" elements of the import namespace and creates a
 * SectionImportHandler for them.
 */
package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.SectionImportHandler;

import org.xml.sax.Attributes;

/**
 * Service provider that provides a "section" importing "section" elements.
 */
public class SectionImportHandlerSpi extends ImportHandlerSpi {
  public SectionImportHandlerSpi() {
    super("Drasatia AS", "1.0", "Imports \"section\" elements.");
  }

  @Override
  public boolean supportsElement(String pNamespaceURI, String pElement, Attributes pAttributes) {
    // Both spellings lead to the same handler; comparison is case-sensitive, so "iosection" is not
    // matched, and attributes are ignored.
    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) &&
           ("section".equals(pElement) || "ioSection".equals(pElement));
  }

  @Override
  public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                     SAXConfiguration pSAXConfiguration) {
    // Each call yields a new handler holding this provider and both configurations.
    return new SectionImportHandler(this, pImportConfiguration, pSAXConfiguration);
  }
}
