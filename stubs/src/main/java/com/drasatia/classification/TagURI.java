// Stand-in for the content engine's tag identifier ("<scheme>:<term>").
package com.drasatia.classification;

import java.net.URI;

import org.apache.commons.lang.Validate;

/**
 * The identifier of a tag, an absolute URI "&lt;scheme&gt;:&lt;term&gt;" such as "topics:sport".
 */
public class TagURI {
	private final URI mURI;

	/**
	 * @param pURI the absolute tag URI, not null
	 */
	public TagURI(final URI pURI) {
		Validate.notNull(pURI, "URI may not be null");
		Validate.isTrue(pURI.isAbsolute(), "tag URI must be absolute: " + pURI);
		mURI = pURI;
	}

	/** @return the URI. */
	public URI toURI() {
		return mURI;
	}

	@Override
	public boolean equals(final Object pOther) {
		return pOther instanceof TagURI && mURI.equals(((TagURI) pOther).mURI);
	}

	@Override
	public int hashCode() {
		return mURI.hashCode();
	}

	@Override
	public String toString() {
		return mURI.toString();
	}
}
