package com.drasatia.syndication.xml.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Stack;

import neo.util.xml.ClasspathEntityResolver;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Serializer;
import nu.xom.Text;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class XMLSplit implements ContentHandler {

	/**
	 * The element name for the root element
	 */
	private String mRootElementName;
	
	/**
	 * The list of attributes for the root element
	 */
	private Attribute[] mRootAttributes = null;

	/**
	 * The number of top elements written so far in the current document
	 */
	private int mNumberOfElements = 0;
	
	/**
	 * The maximum number of top elements for each document
	 */
	private static int sMaxNumberOfElements = 100;
	
	/**
	 * Current document number
	 */
	private int mFileNumber = 1;
	
	/**
	 * Base name for output files
	 */
	private String mBaseName = null;
	
	/**
	 * The class name of the fallback SAX parser
	 */
	private static final String DEFAULT_SAXPARSER =
					"org.apache.xerces.parsers.SAXParser"; 
	
	/**
	 * Stack of XOM Element objects
	 */
	private Stack<Element> mElementStack;

	/**
	 * Private constructor, use static main instead.
	 */
	private XMLSplit() {
		super();
		mElementStack = new Stack<Element>();
	}
	
	/**
	 * Callback for SAX processing. If the element stack is not empty,
	 * adds data as a Text node to current Element.
	 * 
	 * @param pCh the character array
	 * @param pStart start offset, used to create a new String
	 * @param pLength length, used to create a new String
	 * @exception SAXException should not occur
	 */
	public void characters(char[] pCh, int pStart, int pLength)
		throws SAXException {
		
		if (!mElementStack.isEmpty()) {
			Element current = mElementStack.peek();
			Node text = new Text(new String(pCh, pStart, pLength));
			current.appendChild(text);				
		}
	}

	/**
	 * Callback for SAX processing. If the element stack is not empty,
	 * pops the stack. If the popped element is the root element, or the
	 * number of processed top elements has reached the limit, the current
	 * document is written to a new file and the stack is cleared.
	 * 
	 * @param pUri the XML namespace URI (not used)
	 * @param pLocalName the XML local name of the element (not used)
	 * @param pQualifiedName the XML qualified name of the element to
	 *                       end (not used)
	 * @exception SAXException if the file cannot be written
	 */
	public void endElement(String pUri, String pLocalName, String pQualifiedName)
		throws SAXException {

		if (mElementStack.isEmpty()) {
			return;
		}
		
		Element current = mElementStack.pop();
		Element parent = null;
		// When the popped element was the outermost one it becomes its own parent, so the check
		// below can still write it out.
		if (!mElementStack.isEmpty()) {
			parent = mElementStack.peek();
		}
		else {
			parent = current;
		}
				

		// If the current element is the root element
		// or the number of processed elements has reached the limit
		if (current.getLocalName().equals(mRootElementName) ||
			(parent.getLocalName().equals(mRootElementName) &&
			 mNumberOfElements >= sMaxNumberOfElements)) {
			// The document takes the root copy from the stack, which is then cleared so the next
			// element starts a fresh root.
			Document document = new Document(parent);
			
			// Numbers are zero-padded to eight digits, e.g. base "feed" gives feed-00000001.xml.
			String filename = String.format("%s-%08d.xml", mBaseName, mFileNumber++);
			
			FileOutputStream outStream = null;
			
			try {
				outStream = new FileOutputStream(filename);
				
				Serializer serializer = new Serializer(outStream, "UTF-8");
				serializer.write(document);
				serializer.flush();
				
				mElementStack.clear();
				mNumberOfElements = 0;
			}
			catch (Exception e) {
				throw new SAXException("Error while writing file " + filename, e);
			}
			finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						throw new SAXException("Error while closing file " + filename, e);
					}
				}
			}
		}
	}

	/**
	 * Callback for SAX processing.
	 * If this is the first time the method is called, save root element
	 * information. Otherwise, if the element stack is empty, create a new
	 * element using the saved root element data and push it on to the
	 * element stack.
	 * Then create a new Element with data from current SAX processing and
	 * push it on to the stack.
	 * 
	 * 
	 * @param pUri the XML namespace URI
	 * @param pLocalName the XML local name of the element
	 * @param pQualifiedName the XML qualified name of the element to
	 *                       start (not used)
	 * @param pAttributes the collection of attributes for the element
	 * @exception SAXException should not occur
	 */
	public void startElement(String pUri, String pLocalName,
			String pQualifiedName, Attributes pAttributes)
		throws SAXException {
		
		// The real root is only recorded, never pushed; each output file gets its own copy built
		// from these saved name and attributes.
		if (mRootElementName == null) {
			mRootElementName = pLocalName;
			mRootAttributes = new Attribute[pAttributes.getLength()];
			for (int i = 0; i < mRootAttributes.length; i++) {
				mRootAttributes[i] =
					new Attribute(pAttributes.getQName(i), pAttributes.getURI(i),
								  pAttributes.getValue(i));
			}
			return;
		}
		
		// An empty stack means the previous file was just written, so a new root copy is started.
		if (mElementStack.isEmpty()) {
			Element newElement = new Element(mRootElementName, pUri);
			for (int i = 0; i < mRootAttributes.length; i++) {
				newElement.addAttribute(new Attribute(mRootAttributes[i]));
			}
			mElementStack.push(newElement);
		}
		
		Element newElement = new Element(pLocalName, pUri);
		
		for (int i = 0; i < pAttributes.getLength(); i++) {
			newElement.addAttribute(new Attribute(pAttributes.getQName(i), pAttributes.getURI(i),
					  							  pAttributes.getValue(i)));
			
		}
		
		Element current = mElementStack.peek();
		current.appendChild(newElement);
		mElementStack.push(newElement);
		
		// Counts only elements whose parent is the root, i.e. top elements.
		if (current.getQualifiedName().equals(mRootElementName)) {
			mNumberOfElements++;
		}
		
	}

	/**
	 * Callback for SAX processing, implementation not needed.
	 * 
	 * @param pLocator the document locator
	 */
	public void setDocumentLocator(Locator pLocator) {
		// not implemented
	}

	/**
	 * Callback for SAX processing, implementation not needed.
	 * 
	 * @exception SAXException should not occur
	 */
	public void startDocument() throws SAXException {
		// not implemented
	}

	/**
	 * Callback for SAX processing, implementation not needed.
	 * 
	 * @exception SAXException should not occur
	 */
	public void endDocument() throws SAXException {
		// not implemented
	}

	/**
	 * Callback for SAX processing, implementation not needed.
	 * 
	 * @param pPrefix the Namespace prefix being declared
  	 * @param pUri the Namespace URI being declared
     * @exception SAXException should not occur
	 */
	public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
		// not implemented
	}

	/**
	 * Callback for SAX processing, implementation not needed.
	 * 
	 * @param pPrefix the Namespace prefix that was declared
     * @exception SAXException should not occur
	 */
	public void endPrefixMapping(String pPrefix) throws SAXException {
		// not implemented
	}

	/**
	 * Callback for SAX processing, implementation not needed.
	 * 
	 * @param pCh the character array
	 * @param pStart start offset
	 * @param pLength length
     * @exception SAXException should not occur
	 */
	public void ignorableWhitespace(char[] pCh, int pStart, int pLength)
		throws SAXException {
		// not implemented
	}

	/**
	 * Callback for SAX processing, implementation not needed.
	 * 
	 * @param pTarget the PI target
	 * @param pData the PI data
     * @exception SAXException should not occur
	 */
	public void processingInstruction(String pTarget, String pData) throws SAXException {
		// not implemented
	}

	/**
	 * Callback for SAX processing, implementation not needed.
	 * 
	 * @param pName The name of the skipped entity. 
	 * If it is a parameter entity, the name will begin with '%', and if it is
	 * the external DTD subset, it will be the string "[dtd]"
     * @exception SAXException should not occur
	 */
	public void skippedEntity(String pName) throws SAXException {
		// not implemented
	}
	
	private static void printUsage() {
		System.out.println("Usage: java -cp <engine>/lib/xom-1.1.jar:" +
				           "<engine>/lib/engine-syndication-5.0-x.jar " +
				           "com.drasatia.syndication.xml.util.XMLSplit < " +
				           "file to split> [number of top elements per file]");
		System.out.println("Default number of top elements per file is " +
				sMaxNumberOfElements);
	}

	/**
	 * Main method.
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		if (args.length == 0 || args.length > 2) {
			printUsage();
			return;
		}
		
		XMLSplit xmlSplit = new XMLSplit();
		
		if (args.length > 1) {
			try {
				sMaxNumberOfElements = Integer.parseInt(args[1]);
			} catch (NumberFormatException e) {
				printUsage();
				return;
			}
		}

		// The base name drops the directory and everything from the first dot after it, e.g.
		// dir/feed.a.xml gives feed; files are written to the working directory.
		int lastSeparator = args[0].lastIndexOf(File.separator);
		int suffix = args[0].indexOf(".", lastSeparator);
		if (suffix < 0) {
			suffix = args[0].length();
		}
		xmlSplit.mBaseName = args[0].substring(lastSeparator + 1, suffix);
		
		XMLReader xmlReader = null;
		try {
			xmlReader = XMLReaderFactory.createXMLReader();
		} catch (SAXException e) {
			// Intentional, default implementation may not exist
		}
		// Falls back to the named Xerces parser when no default reader is configured.
		if (xmlReader == null) {
			try {
				xmlReader = XMLReaderFactory.createXMLReader(DEFAULT_SAXPARSER);
			} catch (SAXException e) {
				throw new IllegalStateException(
					"Unable to parse due to lack of parser");
			}
		}

		// Make the XMLReader use local DTDs when possible
		xmlReader.setEntityResolver(new ClasspathEntityResolver(xmlReader.getEntityResolver()));

		xmlReader.setContentHandler(xmlSplit);
		FileInputStream inStream = null;

		try {
			inStream = new FileInputStream(args[0]);
		
			InputSource input = new InputSource(inStream);
			
			xmlReader.parse(input);
		} catch (FileNotFoundException e) {
			System.err.println("File not found: " + args[0]);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {			
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
