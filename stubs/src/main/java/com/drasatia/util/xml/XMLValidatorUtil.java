// Stand-in for the content engine's XML validation utility (well-formedness with HTML5 entities).
package com.drasatia.util.xml;

import java.io.IOException;
import java.io.StringReader;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.Validate;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Checks XHTML fragments for well-formedness. The fragments the plug-in hands over carry only the
 * five XML named entities and numeric character references (the import escapes text and attribute
 * values, XOM writes nothing else), so no table of HTML5 named entities is kept: a reference such
 * as {@code &nbsp;} fails the check.
 */
public final class XMLValidatorUtil {
	private static final String ROOT = "fragment";

	private XMLValidatorUtil() {
	}

	/**
	 * Checks that the fragment (any number of elements and text) is well-formed XML; of the named
	 * entities only the five XML ones are known.
	 *
	 * @param pXhtml the fragment, not null
	 * @throws IllegalArgumentException with the parser's message when it is not well-formed
	 */
	public static void validateWithHtml5Entities(final String pXhtml) {
		Validate.notNull(pXhtml, "XHTML may not be null");
		parseFragment(pXhtml);
	}

	/**
	 * Parses a fragment wrapped in one root element.
	 *
	 * @param pXhtml the fragment, not null
	 * @return the document; its root element holds the fragment's nodes
	 * @throws IllegalArgumentException with the parser's message when it is not well-formed
	 */
	public static Document parseFragment(final String pXhtml) {
		Validate.notNull(pXhtml, "XHTML may not be null");
		String xml = "<" + ROOT + ">" + pXhtml + "</" + ROOT + ">";
		try {
			return createBuilder().build(new StringReader(xml));
		} catch (ParsingException e) {
			String message = e.getMessage();
			if (e.getLineNumber() > 0) {
				// the wrapping start tag shifts the columns of the first line
				int column = e.getLineNumber() == 1 ? e.getColumnNumber() - ROOT.length() - 2 : e.getColumnNumber();
				message = String.format("%s (line %d, column %d)", message, e.getLineNumber(), column);
			}
			throw new IllegalArgumentException(message, e);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * A non-validating XOM builder whose parser reports errors only through exceptions (nothing is
	 * printed to the console).
	 *
	 * @return a new builder
	 */
	public static Builder createBuilder() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(final SAXParseException pException) {
				}

				@Override
				public void error(final SAXParseException pException) throws SAXException {
					throw pException;
				}

				@Override
				public void fatalError(final SAXParseException pException) throws SAXException {
					throw pException;
				}
			});
			return new Builder(reader);
		} catch (ParserConfigurationException | SAXException e) {
			return new Builder();
		}
	}
}
