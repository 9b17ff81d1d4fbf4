// Stand-in for the content engine's list teaser: a content list placed on a section page.
package com.drasatia.domain.index;

import java.net.URI;

import org.apache.commons.lang.Validate;

/**
 * A reference to a list (pool) shown on a section page.
 */
public class ListTeaser extends Element {
	private static final Descriptor DESCRIPTOR = new NamedDescriptor("list");

	private final URI mListURI;

	/**
	 * @param pListURI the object key URI of the list, e.g. urn:x-object:pool:3; not null
	 */
	public ListTeaser(final URI pListURI) {
		Validate.notNull(pListURI, "list URI may not be null");
		mListURI = pListURI;
	}

	/** @return the URI of the list. */
	public URI getListURI() {
		return mListURI;
	}

	/** @return a descriptor named "list". */
	@Override
	public Descriptor getDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public String toString() {
		return "ListTeaser[" + mListURI + "]";
	}
}
