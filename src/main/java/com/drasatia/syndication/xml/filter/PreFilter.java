package com.drasatia.syndication.xml.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Filter to be used before XML parsing. This could be a filter with need to
 * enhance the incoming xml stream.
 * 
 * To avoid an "ambiguous method" error for filters with another successive
 * filter the following snippet could do the trick. Note in this example length
 * is not actually used - but it is a part of the method signature.
 * 
 * <pre>
 * public byte[] filter(InputStream in, long length) throws IOException {
 * 	return filter(in);
 * }
 * 
 * public byte[] filter(InputStream in) throws IOException {
 * 	return MoreRecentFilter.filter(in);
 * }
 * </pre>
 * 
 * @deprecated Use {@link StreamFilter} instead.
 */
@Deprecated
public interface PreFilter {
	/**
	 * Accept and pre-process the incoming stream.
	 * 
	 * @param pIn
	 *            the incoming inputstream.
	 * @param pLength
	 *            the number of bytes in the inputstream if known in advance. If
	 *            the input stream is chunked or of unkown length, use a
	 *            negative number.
	 * @throws IOException
	 *             if there is a problem filtering.
	 */
	public byte[] filter(InputStream pIn, long pLength) throws IOException;
}
