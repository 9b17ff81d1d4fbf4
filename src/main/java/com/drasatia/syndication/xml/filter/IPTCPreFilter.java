package com.drasatia.syndication.xml.filter;

import java.io.IOException;
import java.io.InputStream;

import neo.util.IPTCParser;

/**
 * Filter that wraps the IPTC headers of JPEG images in the form of an
 * inputstream in a tidy XML header. The XML header can later be parsed
 * as ordinary nifty XML.
 * 
 * Outputs:
 * 
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;iptc&gt;
 * 		&lt;property name="UNOSEK"&gt;24&lt;/property&gt;
 * 		&lt;property name="NO3NV"&gt;2603&lt;/property&gt;
 * 		&lt;property name="NO3DGU"&gt;20100310180522&lt;/property&gt;
 * 		&lt;property name="NO3STELED"&gt;
 * &lt;![CDATA[1, 3 og 4 - Totalrapport er 257.  2 - Kompensasjon forvaltning: økt med 4,5 stilling. 
 * 33 - Kompensasjon barnevern: økt med 1 stilling. 34-Kompensasjon skole: økt med 1stilling]]&gt;&lt;/property&gt;
 * &lt;/iptc&gt;
 * </pre>
 * 
 * You then configure your parser to recognize this as pure data and thus
 * parses it. Finally you add a filter to transform the resulting 
 * &lt;property&gt; data to an actual &lt;metadata-element&gt; in your working 
 * content element.
 * 
 *
 */
public class IPTCPreFilter implements PreFilter {
    
    /**
     * The default image encoding we expect to use.
     */
    private String mImageEncoding = "UTF-8";

    /**
     * Simple implementation that allows us to call it more simply.
     * Uses {@link #getImageEncoding()} to determine the input encoding,
     * this has a default setting of UTF-8.
     * 
     * @see neo.util.IPTCParser#getIPTCXmlBytes(java.io.InputStream, String)
     * @see com.drasatia.syndication.xml.filter.PreFilter#filter(java.io.InputStream, long)
     */
    public byte[] filter(InputStream in, long length) throws IOException {
        // The whole stream is read here and the XML form of the IPTC headers is returned as bytes;
        // the length argument is not used.
        return IPTCParser.getIPTCXmlBytes(in, mImageEncoding);
    }

    /**
     * @return the imageEncoding
     */
    public String getImageEncoding() {
        return this.mImageEncoding;
    }

    /**
     * @param pImageEncoding the imageEncoding to set
     */
    public void setImageEncoding(String pImageEncoding) {
        // The value is handed to the parser on each later filter() call.
        this.mImageEncoding = pImageEncoding;
    }

}
