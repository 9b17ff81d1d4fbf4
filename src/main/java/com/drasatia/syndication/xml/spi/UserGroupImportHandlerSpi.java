/*
 * Claims "user-group" elements in the import namespace and builds a UserGroupImportHandler for
 * each from the import and SAX configurations.
 */
package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.UserGroupImportHandler;

import org.xml.sax.Attributes;

/**
 * SPI creating {@link UserGroupImportHandler}s for "user-group" elements.
 */
public class UserGroupImportHandlerSpi extends ImportHandlerSpi {
  public UserGroupImportHandlerSpi() {
    // These strings feed the inherited getters and toString.
    super("Drasatia AS", "1.0", "Imports \"user-group\" elements.");
  }

  @Override
  public boolean supportsElement(String pNamespaceURI, String pElement, Attributes pAttributes) {
    // Exact, case-sensitive match on both namespace and local name; a null argument yields false
    // rather than an exception.
    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) &&
           "user-group".equals(pElement);
  }

  @Override
  public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                     SAXConfiguration pSAXConfiguration) {
    // Always a new instance, never null.
    return new UserGroupImportHandler(this, pImportConfiguration, pSAXConfiguration);
  }
}
