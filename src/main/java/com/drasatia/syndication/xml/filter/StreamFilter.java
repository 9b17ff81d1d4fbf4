package com.drasatia.syndication.xml.filter;

import java.io.InputStream;

/**
 * <p>
 * This is the replacement for {@link PreFilter}. The difference is that this
 * one works on streams instead of byte arrays.
 * </p>
 * 
 */
public interface StreamFilter {

	/**
	 * @param pStream
	 *            the in flowing stream of which this filter should actuate on
	 * @return the output stream wrapped in an InputStream
	 */
	public InputStream filter(InputStream pStream);

}
