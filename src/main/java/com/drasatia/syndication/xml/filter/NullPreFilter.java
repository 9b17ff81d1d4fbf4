package com.drasatia.syndication.xml.filter;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Do-nothing filter which simply emits the contents of the
 * input stream wrapped in a byte array.
 * 
 *
 */
@Deprecated
public class NullPreFilter implements PreFilter {

	/**
	 * Simply return the supplied inputstream wrapped in a byte array. 
	 * 
	 * @see com.drasatia.syndication.xml.filter.PreFilter#filter(java.io.InputStream, long)
	 */
	public byte[] filter(InputStream in, long length) throws IOException {
		// The whole stream is loaded into memory; the length hint is not used.
		return IOUtils.toByteArray(in);
	}

}
