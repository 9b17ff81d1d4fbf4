package com.drasatia.syndication.xml.filter.fieldcleaner;

import com.drasatia.common.xml.filter.fieldcleaner.FieldCleaner;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * RegExFieldCleaner allows to provide one or more pairs of {@link Pattern} and Strings used in
 * {@link Matcher#replaceAll(String)}.
 * <p/>
 */
public class RegExFieldCleaner implements FieldCleaner {
    private final Logger mLogger = Logger.getLogger(RegExFieldCleaner.class);
    private final Map<String, Pattern> mSearchPatterns = new TreeMap<String, Pattern>();
    private final Map<String, String> mReplaceExpressions = new TreeMap<String, String>();

    @Override
    public String clean(String pField) {
        // Null and empty input are returned unchanged, without logging.
        if (StringUtils.isEmpty(pField)) {
            return pField;
        }

        String cleanedText = pField;

        if (mLogger.isDebugEnabled()) {
            mLogger.debug(String.format("Text before cleanup: %s", cleanedText));
        }
        // Patterns run in ascending string order of their index, each working on the previous
        // result.
        for (Map.Entry<String, Pattern> entry : mSearchPatterns.entrySet()) {
            Matcher matcher = entry.getValue().matcher(cleanedText);
            // An index with a search pattern but no replace expression passes null to replaceAll.
            String replacementExpression = mReplaceExpressions.get(entry.getKey());
            // The replacement follows Matcher syntax, so "$1" refers to a group and a literal "$"
            // or "\" must be escaped.
            cleanedText = matcher.replaceAll(replacementExpression);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug(String.format("Text after cleanup from %s to %s: %s",
                                            matcher.pattern(),
                                            replacementExpression,
                                            cleanedText));
            }
        }
        return cleanedText;
    }

    /**
     * Adds a search expression that will be compiled with {@link Pattern#CANON_EQ}, {@link Pattern#DOTALL} and
     * {@link Pattern#MULTILINE}.
     *
     * @param pIndex            the index pairing this search expression with a replace expression.
     * @param pSearchExpression the pattern that matcher will be applied to.
     */
    public void addSearchExpression(String pIndex, String pSearchExpression) {
        // DOTALL lets "." cross line breaks and MULTILINE makes ^ and $ match at each line, which
        // matters for multi-line html values.
        mSearchPatterns.put(pIndex,
                            Pattern.compile(pSearchExpression,
                                            Pattern.CANON_EQ | Pattern.DOTALL | Pattern.MULTILINE));
    }

    /**
     * Adds a replace expression that will be used with Matcher#replaceAll(...)
     *
     * @param pIndex             the index pairing this replace expression with a search expression.
     * @param pReplaceExpression the replacement for the matched text
     */
    public void addReplaceExpression(String pIndex, String pReplaceExpression) {
        mReplaceExpressions.put(pIndex, pReplaceExpression);
    }
}
