/*
 * Handles "section-acl" elements in the import namespace by creating a SectionACLImportHandler,
 * which receives this provider and both configurations.
 */
package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.SectionACLImportHandler;

import org.xml.sax.Attributes;

/**
 * Service provider that provides a "section acl" import that imports "section acl" elements.
 */
public class SectionACLImportHandlerSpi extends ImportHandlerSpi {
  public SectionACLImportHandlerSpi() {
    super("Drasatia AS", "1.0", "Imports \"section acl\" elements.");
  }

  @Override
  public boolean supportsElement(String pNamespaceURI, String pElement, Attributes pAttributes) {
    // The hyphenated name must match exactly; equals on the constants keeps a null namespace or
    // name from throwing.
    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) &&
           "section-acl".equals(pElement);
  }

  @Override
  public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                     SAXConfiguration pSAXConfiguration) {
    // A fresh handler is built on each call, so the method never returns null.
    return new SectionACLImportHandler(this, pImportConfiguration, pSAXConfiguration);
  }
}
