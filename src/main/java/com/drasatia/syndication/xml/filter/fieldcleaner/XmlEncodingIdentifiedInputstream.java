package com.drasatia.syndication.xml.filter.fieldcleaner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * Reads the header and tries to extract the xml encoding found.
 * If no encoding is set or no xml prolog is given in the first
 * {@link #MAX_HEADER_SIZE} bytes the default {@link #DEFAULT_ENCODING}
 * is returned.
 * <p/>
 */
class XmlEncodingIdentifiedInputstream extends InputStream {
    private final BufferedInputStream mBufferedInputStream;

    public static final int MAX_HEADER_SIZE = 10000;

    private static final int BUFFER = 80;

    /**
     * The leading and trailing ".*?" let matches() accept a prolog with other text around it on
     * the same line.
     */
    private final Pattern ENCODING_PATTERN =
        Pattern.compile(".*?<\\?xml.+?encoding=[\"']([^\"']+)[\"'].*?\\?>.*?");

    private String mEncoding;

    public static final String DEFAULT_ENCODING = "utf-8";


    /**
     * Constructs an instance of {@link XmlEncodingIdentifiedInputstream}.
     *
     * @param pStream the {@link InputStream}.
     * @throws IOException if an I/O failure occurs.
     */
    public XmlEncodingIdentifiedInputstream(InputStream pStream)
        throws IOException {
        mBufferedInputStream = new BufferedInputStream(pStream);
        // The mark limit equals the header size; detection reads through a bound of that size, so
        // reset() always works.
        mBufferedInputStream.mark(MAX_HEADER_SIZE);

        mEncoding = extractEncoding(mBufferedInputStream, MAX_HEADER_SIZE);
        // Rewinds so that readers of this stream see the document from its first byte, prolog
        // included.
        mBufferedInputStream.reset();
    }

    private String extractEncoding(
        BufferedInputStream pInputStream, int pMaxHeaderSize) throws IOException {
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(
                new BoundedInputStream(pInputStream, pMaxHeaderSize)), MAX_HEADER_SIZE);
        int read = 0;
        String line;
        // The limit counts characters of lines read, without line terminators, and stops two
        // BUFFER widths short: 10000 - 160 = 9840.
        while (read < MAX_HEADER_SIZE - (2 * BUFFER) && (line =
            reader.readLine()) != null) {
            read += line.length();

            if (line.trim().length() == 0) {
                continue;
            }
            // Only the first non-blank line is checked; if it has no encoding the default is
            // returned without reading further.
            return extractEncodingFromLine(line, DEFAULT_ENCODING);
        }
        return DEFAULT_ENCODING;
    }

    @Override
    public int read() throws IOException {
        return mBufferedInputStream.read();
    }

    /**
     * Extracts the encoding from the current line or <code>pDefaultEncoding</code> if none could
     * be found.
     *
     * @param pLine            the current line of the xml document.
     * @param pDefaultEncoding the default encoding, if no other could be found in the line.
     * @return the extracted encoding or <code>pDefaultEncoding</code>, if no other could be found.
     */
    protected String extractEncodingFromLine(String pLine, String pDefaultEncoding) {
        // The result is lowercased, so a declared "UTF-8" is returned as "utf-8".
        String line = pLine.replace("\n", " ").toLowerCase();

        Matcher matcher = ENCODING_PATTERN.matcher(line);

        if (matcher.matches()) {
            return matcher.group(1);
        }
        return pDefaultEncoding;
    }

    public String getEncoding() {
        return mEncoding;
    }
}
