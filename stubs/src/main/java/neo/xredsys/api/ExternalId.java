// Stand-in for the content engine's external id (source and source id of an object elsewhere).
package neo.xredsys.api;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Names an object by source and source id. String and URI form:
 * <code>urn:x-external:&lt;url-encoded source&gt;:&lt;url-encoded source id&gt;</code>; a
 * <code>null</code> part is written empty and read back as <code>null</code>.
 */
public final class ExternalId {
    private static final String PREFIX = "urn:x-external:";
    private static final String UTF_8 = "UTF-8";

    private final String mSource;
    private final String mSourceId;

    /**
     * @param pSource the source, may be <code>null</code>
     * @param pSourceId the source id, may be <code>null</code>
     */
    public ExternalId(String pSource, String pSourceId) {
        mSource = pSource;
        mSourceId = pSourceId;
    }

    /**
     * @param pText the string form
     * @return the external id
     * @throws IllegalArgumentException when the text is not an external id
     */
    public static ExternalId valueOf(String pText) {
        if (pText == null || !pText.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an external id: " + pText);
        }
        String rest = pText.substring(PREFIX.length());
        int colon = rest.indexOf(':');
        if (colon < 0 || rest.indexOf(':', colon + 1) >= 0) {
            throw new IllegalArgumentException("Not an external id: " + pText);
        }
        return new ExternalId(decode(rest.substring(0, colon)), decode(rest.substring(colon + 1)));
    }

    /**
     * @param pURI the URI form
     * @return the external id
     * @throws IllegalArgumentException when the URI is not an external id
     */
    public static ExternalId valueOf(URI pURI) {
        if (pURI == null) {
            throw new IllegalArgumentException("No external id URI given");
        }
        return valueOf(pURI.toString());
    }

    /**
     * @param pURI any URI, may be <code>null</code>
     * @return whether it is the URI form of an external id
     */
    public static boolean isValidExternalLink(URI pURI) {
        try {
            valueOf(pURI);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @return the source, may be <code>null</code>
     */
    public String getSource() {
        return mSource;
    }

    /**
     * @return the source id, may be <code>null</code>
     */
    public String getSourceId() {
        return mSourceId;
    }

    /**
     * @return the URI form; its string equals {@link #toString()}
     */
    public URI toURI() {
        return URI.create(toString());
    }

    @Override
    public String toString() {
        return PREFIX + encode(mSource) + ":" + encode(mSourceId);
    }

    private static String encode(String pText) {
        try {
            return pText == null ? "" : URLEncoder.encode(pText, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String pText) {
        try {
            return pText.isEmpty() ? null : URLDecoder.decode(pText, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
