/*
 * Recognises "tag-structure" elements of the import namespace and creates a
 * TagStructureImportHandler for each, passing this provider and both configurations.
 */
package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.TagStructureImportHandler;

import org.xml.sax.Attributes;

/**
 * Service provider that provides a "tag-tree" import that imports
 * "tag-structure" elements.
 */
public class TagStructureImportHandlerSpi extends ImportHandlerSpi {

  public TagStructureImportHandlerSpi() {
    super("Drasatia AS", "1.0", "Imports \"tag-structure\" elements.");
  }

  @Override
  public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {
    // The parameter is compared as a bare local name, so a prefixed name such as "x:tag-structure"
    // does not match; the namespace must also be equal exactly.
    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) &&
           "tag-structure".equals(pLocalName);
  }

  @Override
  public ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                        SAXConfiguration pSAXConfiguration) {
    // A new handler is returned on each call.
    return new TagStructureImportHandler(this, pImportConfiguration, pSAXConfiguration);
  }
}
