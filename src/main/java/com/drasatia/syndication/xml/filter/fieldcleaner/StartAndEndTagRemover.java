package com.drasatia.syndication.xml.filter.fieldcleaner;

import com.drasatia.common.xml.filter.fieldcleaner.FieldCleaner;

import org.apache.commons.lang.StringUtils;

/**
 * Cleans the field text from tags that might be needed but aren't allowed. The clean method will apply the regular
 * expression configured through {@link #setStartTagRegexp(String)} and {@link #setEndTagRegexp(String)} to the
 * input field, removing the start and end tags.
 *
 */
public class StartAndEndTagRemover implements FieldCleaner {
    private String mStartTagRegexp;
    private String mEndTagRegexp;

    @Override
    public String clean(final String pField) {
        // Null input comes back as an empty string, not as null.
        if (StringUtils.isEmpty(pField)) {
            return "";
        }

        // Checked on every call instead of in the setters, so an unconfigured instance fails only
        // once it has non-empty text to clean.
        validatePatterns();

        // The start pattern is applied first, and the end pattern then runs over that result.
        String startTagRemoved = pField.replaceAll(mStartTagRegexp, "");

        return startTagRemoved.replaceAll(mEndTagRegexp, "");
    }

    private void validatePatterns() {
        if (mStartTagRegexp == null || mEndTagRegexp == null) {
            throw new IllegalStateException("Start or End tag patterns may not be null");
        }
    }

    /**
     * Specify exactly one java.util.regex.Pattern.
     *
     * @param pRegexp the start tag pattern.
     */
    public void setStartTagRegexp(final String pRegexp) {
        mStartTagRegexp = pRegexp;
    }

    /**
     * Specify exactly one java.util.regex.Pattern.
     *
     * @param pRegexp the end tag pattern.
     */
    public void setEndTagRegexp(final String pRegexp) {
        mEndTagRegexp = pRegexp;
    }
}
