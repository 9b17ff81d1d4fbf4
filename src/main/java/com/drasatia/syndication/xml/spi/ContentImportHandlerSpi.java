/*
 * Matches "content" and "article" elements in the import namespace and produces a
 * ContentImportHandler for each, sharing both configurations with it.
 */
package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ContentImportHandler;
import com.drasatia.syndication.xml.handler.ImportHandler;

import org.xml.sax.Attributes;

/**
 * Service provider that provides a "content" import that imports "content" and
 * "article" elements.
 */
public class ContentImportHandlerSpi extends ImportHandlerSpi {
  public ContentImportHandlerSpi() {
    super("Drasatia AS", "1.0", "Imports \"content\" and \"article\" elements.");
  }

  @Override
  public boolean supportsElement(String pNamespaceURI, String pElement, Attributes pAttributes) {
    // Null-safe since equals runs on the literals; names are compared case-sensitively and
    // attributes are ignored, so "Article" returns false.
    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) &&
           ("article".equals(pElement) || "content".equals(pElement));
  }

  @Override
  public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                     SAXConfiguration pSAXConfiguration) {
    // Each call builds a fresh handler that is given this provider along with both configurations.
    return new ContentImportHandler(this, pImportConfiguration, pSAXConfiguration);
  }
}
