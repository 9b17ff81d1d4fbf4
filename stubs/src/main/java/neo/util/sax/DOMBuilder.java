// Stand-in for the engine maker's SAX-to-DOM builder.
package neo.util.sax;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A SAX content handler that builds the events it receives into a given DOM document: elements
 * with their namespaces and attributes, text and processing instructions. Text outside the root
 * element is dropped, as DOM documents cannot hold it.
 */
public class DOMBuilder implements ContentHandler {
  /**
   * The namespace of namespace declaration attributes.
   */
  private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

  /**
   * The document being built.
   */
  private final Document mDocument;

  /**
   * The open nodes; the last one receives new children.
   */
  private final LinkedList<Node> mStack = new LinkedList<Node>();

  /**
   * Prefix mappings reported since the last start tag, as prefix and URI pairs.
   */
  private final List<String[]> mPendingMappings = new ArrayList<String[]>();

  /**
   * The parser's locator, if any.
   */
  private Locator mLocator;

  /**
   * Creates a builder writing into the given document.
   *
   * @param pDocument the document to fill; normally empty.
   */
  public DOMBuilder(final Document pDocument) {
    super();

    Validate.notNull(pDocument, "Document may not be null");

    mDocument = pDocument;
    mStack.add(pDocument);
  }

  /**
   * Keeps the locator for error positions.
   */
  public void setDocumentLocator(final Locator pLocator) {
    mLocator = pLocator;
  }

  /**
   * Starts building; nodes are added below the document.
   */
  public void startDocument() throws SAXException {
    mStack.clear();
    mStack.add(mDocument);
    mPendingMappings.clear();
  }

  /**
   * Finishes the document: checks that every element was closed and normalizes adjacent text.
   *
   * @throws SAXException if elements are still open.
   */
  public void endDocument() throws SAXException {
    if (mStack.size() != 1) {
      throw new SAXParseException("Document ended with " + (mStack.size() - 1)
        + " unclosed element(s)", mLocator);
    }

    mDocument.normalize();
  }

  /**
   * Remembers a namespace declaration for the next element.
   */
  public void startPrefixMapping(final String pPrefix, final String pUri) throws SAXException {
    mPendingMappings.add(new String[] {pPrefix == null ? "" : pPrefix, pUri == null ? "" : pUri});
  }

  /**
   * Nothing to do: declarations are attached to their element.
   */
  public void endPrefixMapping(final String pPrefix) throws SAXException {
  }

  /**
   * Creates an element with its namespace declarations and attributes and makes it current.
   */
  public void startElement(final String pUri, final String pLocalName, final String pQName,
                           final Attributes pAttributes) throws SAXException {
    String qName = (pQName == null || pQName.length() == 0) ? pLocalName : pQName;
    String namespace = (pUri == null || pUri.length() == 0) ? null : pUri;
    // A prefixed name without a namespace comes only from parsers that are not namespace aware.
    Element element = (namespace == null && qName.indexOf(':') >= 0)
      ? mDocument.createElement(qName)
      : mDocument.createElementNS(namespace, qName);

    for (String[] mapping : mPendingMappings) {
      String name = mapping[0].length() == 0 ? "xmlns" : "xmlns:" + mapping[0];
      element.setAttributeNS(XMLNS_NAMESPACE, name, mapping[1]);
    }
    mPendingMappings.clear();

    if (pAttributes != null) {
      for (int i = 0; i < pAttributes.getLength(); i++) {
        String attributeQName = pAttributes.getQName(i);
        if (attributeQName == null || attributeQName.length() == 0) {
          attributeQName = pAttributes.getLocalName(i);
        }
        String attributeUri = pAttributes.getURI(i);

        if ("xmlns".equals(attributeQName) || attributeQName.startsWith("xmlns:")) {
          // Reported as attributes only with the namespace-prefixes feature on.
          element.setAttributeNS(XMLNS_NAMESPACE, attributeQName, pAttributes.getValue(i));
        } else if (attributeUri == null || attributeUri.length() == 0) {
          if (attributeQName.indexOf(':') >= 0) {
            element.setAttribute(attributeQName, pAttributes.getValue(i));
          } else {
            element.setAttributeNS(null, attributeQName, pAttributes.getValue(i));
          }
        } else {
          element.setAttributeNS(attributeUri, attributeQName, pAttributes.getValue(i));
        }
      }
    }

    mStack.getLast().appendChild(element);
    mStack.add(element);
  }

  /**
   * Closes the current element.
   *
   * @throws SAXException if no element is open.
   */
  public void endElement(final String pUri, final String pLocalName, final String pQName)
    throws SAXException {
    if (mStack.size() <= 1) {
      throw new SAXParseException("End tag without start tag: " + pQName, mLocator);
    }

    mStack.removeLast();
  }

  /**
   * Appends text to the current element; text outside the root element is dropped.
   */
  public void characters(final char[] pChars, final int pStart, final int pLength)
    throws SAXException {
    Node parent = mStack.getLast();

    if (parent == mDocument || pLength == 0) {
      return;
    }

    String text = new String(pChars, pStart, pLength);
    Node last = parent.getLastChild();

    if (last instanceof Text && last.getNodeType() == Node.TEXT_NODE) {
      ((Text) last).appendData(text);
    } else {
      parent.appendChild(mDocument.createTextNode(text));
    }
  }

  /**
   * Whitespace is kept like other text.
   */
  public void ignorableWhitespace(final char[] pChars, final int pStart, final int pLength)
    throws SAXException {
    characters(pChars, pStart, pLength);
  }

  /**
   * Adds a processing instruction to the current node.
   */
  public void processingInstruction(final String pTarget, final String pData)
    throws SAXException {
    mStack.getLast().appendChild(mDocument.createProcessingInstruction(pTarget, pData));
  }

  /**
   * Skipped entities leave no trace in the document.
   */
  public void skippedEntity(final String pName) throws SAXException {
  }
}
