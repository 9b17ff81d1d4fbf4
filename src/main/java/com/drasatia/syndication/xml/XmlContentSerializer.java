package com.drasatia.syndication.xml;

import java.io.IOException;
import java.io.OutputStream;

import nu.xom.Serializer;

public class XmlContentSerializer extends Serializer {

  public XmlContentSerializer(OutputStream pOut) {
    super(pOut);
  }

  /**
   * Overridden so the output never starts with an XML declaration.
   */
  @Override
  public void writeXMLDeclaration() throws IOException {
    // do nothing - the XML declaration is left out of the output
  }

}
