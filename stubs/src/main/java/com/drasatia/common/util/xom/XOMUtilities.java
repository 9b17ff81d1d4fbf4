// Stand-in for the engine maker's XOM parsing helpers.
package com.drasatia.common.util.xom;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;

import org.apache.commons.lang.Validate;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Static helpers that parse XML into XOM documents and elements. Every call uses its own
 * (non-validating) builder, so the helpers are thread safe.
 */
public final class XOMUtilities {
  /**
   * The document type declared when a fragment uses named entities, so the entity resolver can
   * supply their definitions.
   */
  private static final String XHTML_PUBLIC_ID = "-//W3C//DTD XHTML 1.0 Transitional//EN";

  private static final String XHTML_SYSTEM_ID =
    "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";

  /**
   * A named entity reference other than the five XML predefines.
   */
  private static final Pattern NAMED_ENTITY =
    Pattern.compile("&(?!(?:amp|lt|gt|quot|apos);)[A-Za-z_:][A-Za-z0-9_:.-]*;");

  private XOMUtilities() {
  }

  /**
   * Parses a file.
   *
   * @param pFile the file to parse.
   * @return the document.
   * @throws ParsingException if the file is not well-formed XML.
   * @throws IOException if the file cannot be read.
   */
  public static Document build(final File pFile) throws ParsingException, IOException {
    Validate.notNull(pFile, "File may not be null");

    return new Builder().build(pFile);
  }

  /**
   * Parses XML text.
   *
   * @param pReader the XML text.
   * @return the document.
   * @throws ParsingException if the text is not well-formed XML.
   * @throws IOException if the text cannot be read.
   */
  public static Document build(final Reader pReader) throws ParsingException, IOException {
    Validate.notNull(pReader, "Reader may not be null");

    return new Builder().build(pReader);
  }

  /**
   * Parses an XML fragment (text and any number of elements) as the content of a new element.
   *
   * <p>The fragment is wrapped in {@code <localName xmlns="namespaceURI">…</localName>} and
   * parsed, so its unprefixed elements take on that namespace. When the fragment uses named
   * entities (such as {@code &nbsp;}) and a resolver is given, the XHTML 1.0 Transitional
   * document type is declared and its definitions are read through the resolver; a definition
   * the resolver does not find is read as empty (never fetched from the network), so the
   * undeclared entity then fails the parse.</p>
   *
   * @param pNamespaceURI the namespace of the new element; null or empty for none.
   * @param pLocalName the name of the new element.
   * @param pFragment the fragment; null gives an empty element.
   * @param pResolver resolves the definitions of named entities; may be null.
   * @return the new element, not attached to any document.
   * @throws ParsingException if the fragment is not well-formed.
   * @throws IOException if the entity definitions cannot be read.
   */
  public static Element createElementFromFragment(final String pNamespaceURI,
                                                  final String pLocalName,
                                                  final String pFragment,
                                                  final EntityResolver pResolver)
    throws ParsingException, IOException {
    Validate.notEmpty(pLocalName, "Local name may not be empty");

    String namespace = pNamespaceURI == null ? "" : pNamespaceURI;

    if (pFragment == null) {
      return new Element(pLocalName, namespace);
    }

    boolean declareDocType = pResolver != null && NAMED_ENTITY.matcher(pFragment).find();

    StringBuilder xml = new StringBuilder(pFragment.length() + 256);

    if (declareDocType) {
      xml.append("<!DOCTYPE ").append(pLocalName).append(" PUBLIC \"").append(XHTML_PUBLIC_ID)
         .append("\" \"").append(XHTML_SYSTEM_ID).append("\">");
    }
    xml.append('<').append(pLocalName);
    if (namespace.length() > 0) {
      xml.append(" xmlns=\"").append(escapeAttribute(namespace)).append('"');
    }
    xml.append('>').append(pFragment).append("</").append(pLocalName).append('>');

    Builder builder = declareDocType ? new Builder(createReader(pResolver)) : new Builder();
    Document document = builder.build(new StringReader(xml.toString()));

    return document.getRootElement().copy();
  }

  /**
   * Creates a namespace-aware reader that resolves entities through pResolver and reads anything
   * it cannot resolve as empty.
   */
  private static XMLReader createReader(final EntityResolver pResolver) throws IOException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(false);

      XMLReader reader = factory.newSAXParser().getXMLReader();
      reader.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(final String pPublicId, final String pSystemId)
          throws SAXException, IOException {
          InputSource source = pResolver.resolveEntity(pPublicId, pSystemId);

          return source != null ? source : new InputSource(new StringReader(""));
        }
      });

      return reader;
    } catch (ParserConfigurationException e) {
      throw new IOException("No XML parser available: " + e.getMessage(), e);
    } catch (SAXException e) {
      throw new IOException("No XML parser available: " + e.getMessage(), e);
    }
  }

  /**
   * Escapes a value for a double-quoted attribute.
   */
  private static String escapeAttribute(final String pValue) {
    return pValue.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
