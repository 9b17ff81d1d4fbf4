// Stand-in for the content engine's XML converter (doctype with HTML entities, SAX parsing of field markup).
package neo.xredsys.content;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import neo.xredsys.api.Publication;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Parses field markup. {@link #addDocType(String, Publication)} puts a doctype with an internal
 * subset declaring the HTML 4 character entities (e.g. {@code &nbsp;}, {@code &eacute;}) in front
 * of a fragment, so a plain XML parser resolves them; {@link #parseSAX(InputSource, ContentHandler)}
 * parses with a namespace-aware, non-validating JAXP SAX parser.
 */
public class XMLConverter
{
  private static final Logger LOGGER = Logger.getLogger(XMLConverter.class);

  private static final XMLConverter INSTANCE = new XMLConverter();

  /** The entity declarations of the internal subset. */
  private static final String ENTITY_DECLARATIONS = buildEntityDeclarations();

  private final SAXParserFactory mParserFactory;

  private XMLConverter()
  {
    mParserFactory = SAXParserFactory.newInstance();
    mParserFactory.setNamespaceAware(true);
    mParserFactory.setValidating(false);
  }

  /**
   * @return the converter
   */
  public static XMLConverter getInstance()
  {
    return INSTANCE;
  }

  /**
   * Puts a doctype declaring the HTML entities in front of an XML fragment (after its XML
   * declaration, if any). The doctype names the fragment's root element. A fragment that already
   * has a doctype is returned unchanged.
   *
   * @param pText the XML fragment, e.g. {@code <field name="BODY">a&nbsp;b</field>}
   * @param pPublication the publication whose settings apply; null for the defaults (all
   *          publications share the HTML entities)
   * @return the fragment with the doctype
   */
  public String addDocType(String pText, Publication pPublication)
  {
    Validate.notNull(pText, "pText may not be null");
    if (pText.contains("<!DOCTYPE"))
    {
      return pText;
    }
    int bodyStart = 0;
    String trimmed = pText.trim();
    if (trimmed.startsWith("<?xml"))
    {
      bodyStart = pText.indexOf("?>") + 2;
    }
    StringBuilder builder = new StringBuilder(pText.length() + ENTITY_DECLARATIONS.length() + 64);
    builder.append(pText, 0, bodyStart);
    builder.append("<!DOCTYPE ").append(rootElementName(pText, bodyStart)).append(" [\n");
    builder.append(ENTITY_DECLARATIONS);
    builder.append("]>");
    builder.append(pText, bodyStart, pText.length());
    return builder.toString();
  }

  /**
   * Parses a document and sends its events to the handler.
   *
   * @param pInputSource the document
   * @param pContentHandler receives the parse events
   * @throws IOException when the document can't be read
   * @throws SAXException when it is not well-formed, or from the handler
   */
  public void parseSAX(InputSource pInputSource, ContentHandler pContentHandler) throws IOException, SAXException
  {
    Validate.notNull(pInputSource, "pInputSource may not be null");
    Validate.notNull(pContentHandler, "pContentHandler may not be null");
    XMLReader reader = newReader();
    reader.setContentHandler(pContentHandler);
    reader.parse(pInputSource);
  }

  private XMLReader newReader() throws SAXException
  {
    SAXParser parser;
    try
    {
      synchronized (mParserFactory)
      {
        parser = mParserFactory.newSAXParser();
      }
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException("No SAX parser available", e);
    }
    XMLReader reader = parser.getXMLReader();
    try
    {
      // Only the internal subset is used; no external DTD is ever fetched.
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (SAXNotRecognizedException | SAXNotSupportedException e)
    {
      LOGGER.debug("Parser does not support turning off external DTD loading: " + e.getMessage());
    }
    return reader;
  }

  /**
   * Finds the name of the first element after the XML declaration, comments, processing
   * instructions and white space; "html" when there is none.
   */
  private static String rootElementName(String pText, int pStart)
  {
    int i = pStart;
    int length = pText.length();
    while (i < length)
    {
      int lt = pText.indexOf('<', i);
      if (lt < 0 || lt + 1 >= length)
      {
        break;
      }
      char next = pText.charAt(lt + 1);
      if (next == '?')
      {
        int end = pText.indexOf("?>", lt);
        i = end < 0 ? length : end + 2;
      }
      else if (pText.startsWith("<!--", lt))
      {
        int end = pText.indexOf("-->", lt);
        i = end < 0 ? length : end + 3;
      }
      else if (next == '!' || next == '/')
      {
        i = lt + 2;
      }
      else
      {
        int end = lt + 1;
        while (end < length && !Character.isWhitespace(pText.charAt(end)) && pText.charAt(end) != '>'
            && pText.charAt(end) != '/')
        {
          end++;
        }
        if (end > lt + 1)
        {
          return pText.substring(lt + 1, end);
        }
        i = lt + 1;
      }
    }
    return "html";
  }

  /**
   * Declares every named HTML 4 character entity (the names the HTML escaping of the served
   * commons-lang writes), except the five XML predefines.
   */
  private static String buildEntityDeclarations()
  {
    StringBuilder builder = new StringBuilder(8192);
    int count = 0;
    for (int c = 0; c <= 0xFFFF; c++)
    {
      if (c >= 0xD800 && c <= 0xDFFF)
      {
        continue;
      }
      String escaped = StringEscapeUtils.escapeHtml(String.valueOf((char) c));
      if (escaped.length() > 2 && escaped.charAt(0) == '&' && escaped.charAt(1) != '#'
          && escaped.endsWith(";"))
      {
        String name = escaped.substring(1, escaped.length() - 1);
        if ("amp".equals(name) || "lt".equals(name) || "gt".equals(name) || "quot".equals(name)
            || "apos".equals(name))
        {
          continue;
        }
        builder.append("<!ENTITY ").append(name).append(" \"&#").append(c).append(";\">\n");
        count++;
      }
    }
    LOGGER.debug("Declared " + count + " HTML entities");
    return builder.toString();
  }
}
