// Stand-in for the content engine's converter of links and images inside XHTML field values.
package com.drasatia.content;

import com.drasatia.util.xml.XMLValidatorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;

import org.apache.commons.lang.Validate;

/**
 * Rewrites attributes of chosen elements (e.g. {@code a} and {@code img}) in an XHTML fragment.
 * {@link #translate(String, InlineObjectConverter)} parses the fragment with XOM and walks it in
 * document order; for each element whose local name is in the set (ignoring case) it asks
 * {@link #isInterestingAttributeForElement(Element, Attribute)} for every attribute, replaces each
 * interesting one by the result of {@link #rewriteAttribute(Attribute)} and, when at least one
 * was interesting, calls {@link #attributesChanged(Element)}. The hook may rename the element,
 * change its namespace and remove its attributes and children; the walk then goes on with the
 * element's children as they are afterwards.
 */
public class InlineObjectConverter {
	private final Set<String> mElementNames;

	/**
	 * @param pElementNames local names of the elements to look at, e.g. {"a", "img"}
	 */
	public InlineObjectConverter(final Set<String> pElementNames) {
		Validate.notNull(pElementNames, "element names may not be null");
		Set<String> names = new HashSet<String>();
		for (String name : pElementNames) {
			names.add(name.toLowerCase(Locale.ROOT));
		}
		mElementNames = Collections.unmodifiableSet(names);
	}

	/**
	 * Rewrites an XHTML fragment.
	 *
	 * @param pXhtml the fragment (elements and text; named entities: only the five XML ones), not null
	 * @param pConverter the converter whose hooks decide the rewriting, not null
	 * @return the rewritten fragment (entities resolved to characters)
	 * @throws IllegalArgumentException with the parser's message when the fragment is not
	 *             well-formed
	 */
	public static String translate(final String pXhtml, final InlineObjectConverter pConverter) {
		Validate.notNull(pXhtml, "XHTML may not be null");
		Validate.notNull(pConverter, "converter may not be null");
		Element root = XMLValidatorUtil.parseFragment(pXhtml).getRootElement();
		for (int i = 0; i < root.getChildCount(); i++) {
			Node child = root.getChild(i);
			if (child instanceof Element) {
				pConverter.visit((Element) child);
			}
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < root.getChildCount(); i++) {
			result.append(root.getChild(i).toXML());
		}
		return result.toString();
	}

	private void visit(final Element pElement) {
		if (mElementNames.contains(pElement.getLocalName().toLowerCase(Locale.ROOT))) {
			convert(pElement);
		}
		for (int i = 0; i < pElement.getChildCount(); i++) {
			Node child = pElement.getChild(i);
			if (child instanceof Element) {
				visit((Element) child);
			}
		}
	}

	private void convert(final Element pElement) {
		List<Attribute> interesting = new ArrayList<Attribute>();
		for (int i = 0; i < pElement.getAttributeCount(); i++) {
			Attribute attribute = pElement.getAttribute(i);
			if (isInterestingAttributeForElement(pElement, attribute)) {
				interesting.add(attribute);
			}
		}
		if (interesting.isEmpty()) {
			return;
		}
		for (Attribute attribute : interesting) {
			Attribute rewritten = rewriteAttribute(attribute);
			if (rewritten != attribute) {
				if (attribute.getParent() == pElement) {
					pElement.removeAttribute(attribute);
				}
				if (rewritten != null) {
					pElement.addAttribute(rewritten.getParent() == null ? rewritten : rewritten.copy());
				}
			}
		}
		attributesChanged(pElement);
	}

	/**
	 * Gives the replacement of an interesting attribute; this implementation keeps it as it is.
	 *
	 * @param pAttribute the attribute (still attached to its element)
	 * @return the attribute to keep: the same one, a new one, or null to drop it
	 */
	protected Attribute rewriteAttribute(final Attribute pAttribute) {
		return pAttribute;
	}

	/**
	 * Decides whether an attribute of a chosen element is rewritten; this implementation says no.
	 *
	 * @param pElement the element
	 * @param pAttribute one of its attributes
	 * @return true to rewrite it
	 */
	protected boolean isInterestingAttributeForElement(final Element pElement, final Attribute pAttribute) {
		return false;
	}

	/**
	 * Called after the interesting attributes of an element were rewritten; this implementation does
	 * nothing.
	 *
	 * @param pElement the element
	 */
	protected void attributesChanged(final Element pElement) {
	}
}
