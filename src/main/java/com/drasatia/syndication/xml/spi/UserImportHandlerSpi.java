/*
 * Routes "user" and "person" elements of the import namespace to a UserImportHandler, created
 * fresh for each request with this provider and both configurations.
 */
package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.UserImportHandler;

import org.xml.sax.Attributes;

/**
 * Service provider that provides a "user" import that imports "user" and
 * "person" elements.
 */
public class UserImportHandlerSpi extends ImportHandlerSpi {
  public UserImportHandlerSpi() {
    super("Drasatia AS", "1.0", "Imports \"user\" and elements.");
  }

  @Override
  public boolean supportsElement(String pNamespaceURI, String pElement, Attributes pAttributes) {
    // Either name is accepted; anything else, including differently cased names or another
    // namespace, returns false, and attributes are ignored.
    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) &&
           ("user".equals(pElement) || "person".equals(pElement));
  }

  @Override
  public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                     SAXConfiguration pSAXConfiguration) {
    // Never returns null, as the handler is constructed directly.
    return new UserImportHandler(this, pImportConfiguration, pSAXConfiguration);
  }
}
