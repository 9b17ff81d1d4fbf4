/*
 * Builds, for each stream passed to filter, a FieldCleaningInputStream from the start and end tag
 * patterns, the include-tag flag and the FieldCleaner held here. The input is first wrapped in
 * XmlEncodingIdentifiedInputstream, whose getEncoding() supplies the charset. Both patterns must
 * be set before filter is called, and configuration or stream failures surface as unchecked
 * errors.
 */
package com.drasatia.syndication.xml.filter.fieldcleaner;

import com.drasatia.common.xml.filter.fieldcleaner.FieldCleaner;
import com.drasatia.syndication.xml.filter.StreamFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * Stream filter that runs a {@link FieldCleaner} on the contents found between a start and an end tag pattern.
 */
public class FieldCleaningFilter implements StreamFilter {
    private Pattern mStartTagPattern;

    private Pattern mEndTagPattern;

    /**
     * When true, the matched tags go to the cleaner with the field text; when false, they are
     * emitted unchanged around the cleaned text.
     */
    private boolean mIncludeTagInProcessing = false;

    /**
     * Named values to pass to setIncludeTagInProcessing.
     */
    public static final boolean INCLUDE_TAG = true;

    public static final boolean EXCLUDE_TAG = false;

    private FieldCleaner mFieldCleaner;

    /**
     * @see com.drasatia.syndication.xml.filter.StreamFilter#filter(java.io.InputStream)
     */
    @Override
    public InputStream filter(final InputStream pStream) {
        XmlEncodingIdentifiedInputstream identifiedInputStream = null;
        try {
            identifiedInputStream = new XmlEncodingIdentifiedInputstream(pStream);

            // Both patterns are required; if either is still null, filtering stops with an
            // IllegalStateException.
            if (this.patternsAreInvalid()) {
                throw new IllegalStateException("Invalid state, start and/or end pattern is not valid.");
            }

            return new FieldCleaningInputStream(identifiedInputStream, mStartTagPattern, mEndTagPattern,
                    mIncludeTagInProcessing, mFieldCleaner, identifiedInputStream.getEncoding());
        } catch (UnsupportedEncodingException e) {
            // The encoding is known only if the wrapper was built before the failure; otherwise
            // the message shows null.
            String encoding = null;
            if (identifiedInputStream != null) {
                encoding = identifiedInputStream.getEncoding();
            }
            throw new InstantiationError("Stream contains xml header with unsupported encoding:" + encoding);
        } catch (IOException e) {
            throw new InstantiationError("IOExcpetion in underlying stream:" + e.getMessage());
        }

    }

    /**
     * Pattern.compile throws PatternSyntaxException on an invalid expression and leaves the
     * previous pattern in place.
     */
    public void setStartTagRegexp(final String pStartTagRegexp) {
        mStartTagPattern = Pattern.compile(pStartTagRegexp);
    }

    /**
     * Throws NullPointerException until setStartTagRegexp has been called; getEndTagRegexp behaves
     * the same way.
     */
    public String getStartTagRegexp() {
        return mStartTagPattern.pattern();
    }

    public void setEndTagRegexp(String pEndTagRegexp) {
        mEndTagPattern = Pattern.compile(pEndTagRegexp);
    }

    public String getEndTagRegexp() {
        return mEndTagPattern.pattern();
    }

    private boolean patternsAreInvalid() {
        return mStartTagPattern == null || mEndTagPattern == null;
    }

    public boolean getIncludeTagInProcessing() {
        return mIncludeTagInProcessing;
    }

    public void setIncludeTagInProcessing(final boolean pIncludeTagInProcessing) {
        this.mIncludeTagInProcessing = pIncludeTagInProcessing;
    }

    public void setFieldCleaner(final FieldCleaner pFieldCleaner) {
        mFieldCleaner = pFieldCleaner;
    }

    public FieldCleaner getFieldCleaner() {
        return mFieldCleaner;
    }

}
