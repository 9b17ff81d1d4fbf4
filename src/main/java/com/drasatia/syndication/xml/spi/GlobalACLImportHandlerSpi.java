/*
 * Claims only "global-acl" elements in the import namespace and turns each into a
 * GlobalACLImportHandler built from the import and SAX configurations.
 */
package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.GlobalACLImportHandler;
import com.drasatia.syndication.xml.handler.ImportHandler;

import org.xml.sax.Attributes;

/**
 * Service provider that provides a "global acl" import that imports
 * "global-acl" elements.
 */
public class GlobalACLImportHandlerSpi extends ImportHandlerSpi {
  public GlobalACLImportHandlerSpi() {
    super("Drasatia AS", "1.0", "Imports \"global acl\" elements.");
  }

  @Override
  public boolean supportsElement(String pNamespaceURI, String pElement, Attributes pAttributes) {
    // A null or different namespace yields false before the element name is checked; the
    // attributes play no part.
    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) &&
           "global-acl".equals(pElement);
  }

  @Override
  public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                     SAXConfiguration pSAXConfiguration) {
    // Never null: a new handler is created on every call, and this provider is passed in.
    return new GlobalACLImportHandler(this, pImportConfiguration, pSAXConfiguration);
  }
}
