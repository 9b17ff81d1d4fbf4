// Stand-in for the content engine's helper that turns URIs into tag identifiers.
package com.drasatia.classification;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds {@link TagURI}s.
 */
public class ClassificationURIHelper {

	/** Creates the helper. */
	public ClassificationURIHelper() {
	}

	/**
	 * @param pURI "&lt;scheme&gt;:&lt;term&gt;", e.g. "topics:sport"
	 * @return the tag identifier
	 * @throws URISyntaxException when the URI is null, not absolute or has an empty term
	 */
	public TagURI createTagURI(final URI pURI) throws URISyntaxException {
		if (pURI == null) {
			throw new URISyntaxException("null", "tag URI may not be null");
		}
		if (!pURI.isAbsolute()) {
			throw new URISyntaxException(pURI.toString(), "tag URI must be absolute (<scheme>:<term>)");
		}
		if (pURI.toString().endsWith(":")) {
			throw new URISyntaxException(pURI.toString(), "tag URI has an empty term");
		}
		return new TagURI(pURI);
	}
}
