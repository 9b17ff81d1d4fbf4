// Stand-in for the content engine's XML validation utility (well-formedness with HTML5 entities).
package com.drasatia.util.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Checks XHTML fragments for well-formedness, allowing the HTML5 named character references
 * (such as {@code &nbsp;}) besides the five XML ones.
 */
public final class XMLValidatorUtil {
	private static final Pattern ENTITY_REFERENCE = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);");
	private static final String ROOT = "fragment";

	private XMLValidatorUtil() {
	}

	/**
	 * Checks that the fragment (any number of elements and text) is well-formed XML once HTML5
	 * named entities are allowed.
	 *
	 * @param pXhtml the fragment, not null
	 * @throws IllegalArgumentException with the parser's message when it is not well-formed
	 */
	public static void validateWithHtml5Entities(final String pXhtml) {
		Validate.notNull(pXhtml, "XHTML may not be null");
		parseFragment(pXhtml);
	}

	/**
	 * Parses a fragment wrapped in one root element, with HTML5 named entities resolved.
	 *
	 * @param pXhtml the fragment, not null
	 * @return the document; its root element holds the fragment's nodes
	 * @throws IllegalArgumentException with the parser's message when it is not well-formed
	 */
	public static Document parseFragment(final String pXhtml) {
		Validate.notNull(pXhtml, "XHTML may not be null");
		String xml = "<" + ROOT + ">" + resolveHtml5Entities(pXhtml) + "</" + ROOT + ">";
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

	/**
	 * Replaces every reference to an HTML5 named entity (other than amp, lt, gt, quot and apos)
	 * by numeric character references; unknown names are left alone.
	 *
	 * @param pText the text, not null
	 * @return the text with numeric references
	 */
	public static String resolveHtml5Entities(final String pText) {
		Validate.notNull(pText, "text may not be null");
		if (pText.indexOf('&') < 0) {
			return pText;
		}
		Matcher matcher = ENTITY_REFERENCE.matcher(pText);
		StringBuffer result = new StringBuffer(pText.length());
		while (matcher.find()) {
			String name = matcher.group(1);
			String replacement = Html5Entities.ENTITIES.get(name);
			if (replacement == null || isXmlEntity(name)) {
				matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
			} else {
				StringBuilder numeric = new StringBuilder();
				replacement.codePoints().forEach(
						pCodePoint -> numeric.append("&#x").append(Integer.toHexString(pCodePoint)).append(';'));
				matcher.appendReplacement(result, Matcher.quoteReplacement(numeric.toString()));
			}
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static boolean isXmlEntity(final String pName) {
		return "amp".equals(pName) || "lt".equals(pName) || "gt".equals(pName) || "quot".equals(pName)
				|| "apos".equals(pName);
	}
}
