/*
 * Reports counts of exported .xml files kept under a content directory laid out as message type,
 * then context type, then files. getStatistics picks a level from which arguments are blank. It
 * gives totals per fixed message type, totals per context subdirectory of one message type, or,
 * for one context directory, how many files carry each message found in their XML comment blocks.
 * getFilesWithMessage reuses the same per-file extraction to list the files behind one of those
 * counts. All methods are static and read the file system afresh on each call.
 */
package com.drasatia.syndication.statistics;

import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class StatisticsUtil {
    /**
     * The three top-level directory names that are counted; their order is the order of the rows
     * getStatisticsForMessageTypes returns.
     */
    private static final String[] MESSAGE_TYPES = {"error", "warning", "success"};
    /**
     * Matches a whole trimmed line made of three space-free tokens, a fourth of digits or dashes
     * around a colon, " - ", a token ending in a colon and a space; group 1 is the rest, so "a b c
     * 10:05 - Step: value missing" yields "value missing".
     */
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("\\S+ \\S+ \\S+ [\\d\\-]+:[\\d\\-]+ \\- \\S+: (.*)");
    /**
     * Returns the shared array itself, so a caller that writes into it changes the types every
     * later call counts.
     */
    public static String[] getMessageTypes() {
        return MESSAGE_TYPES;
    }
    /**
     * Lists only subdirectory names; a missing message type directory yields an empty array rather
     * than null, so callers can loop without a check.
     */
    public static String[] getContextTypes(XMLImportConfiguration pXMLImportConfiguration, String pMessageType) {
        File messageTypeDirectory = new File(pXMLImportConfiguration.getContentDirectoryAsFile(), pMessageType);
        if (messageTypeDirectory.exists()) {
            return messageTypeDirectory.list(DirectoryFileFilter.INSTANCE);
        }
        return new String[0];
    }
    /**
     * Returns one row per entry in MESSAGE_TYPES, in that order, with context and message left
     * null; a missing directory gives a count of zero instead of dropping the row.
     */
    public static Collection<Statistic> getStatisticsForMessageTypes(XMLImportConfiguration pXMLImportConfiguration) {
        Validate.notNull(pXMLImportConfiguration, "XMLImportConfiguration can not be null");
        File contentDirectory = pXMLImportConfiguration.getContentDirectoryAsFile();
        Collection<Statistic> statistics = new ArrayList<Statistic>();
        for (String messageType : getMessageTypes()) {
            File messageTypeDirectory = new File(contentDirectory, messageType);
            statistics.add(new Statistic(messageType, null, null, countFilesInDirectory(messageTypeDirectory)));
        }
        return statistics;
    }
    /**
     * An unknown message type gives an empty collection, because getContextTypes then returns no
     * names.
     */
    public static Collection<Statistic> getStatisticsForContextTypes(XMLImportConfiguration pXMLImportConfiguration, String pMessageType) {
        Validate.notNull(pXMLImportConfiguration, "XMLImportConfiguration can not be null");
        Validate.notNull(pMessageType, "pMessageType can not be null");
        File contentDirectory = pXMLImportConfiguration.getContentDirectoryAsFile();
        Collection<Statistic> statistics = new ArrayList<Statistic>();
        File messageTypeDirectory = new File(contentDirectory, pMessageType);
        for (String contextType : getContextTypes(pXMLImportConfiguration, pMessageType)) {
            File contextTypeDirectory = new File(messageTypeDirectory, contextType);
            statistics.add(new Statistic(pMessageType, contextType, null, countFilesInDirectory(contextTypeDirectory)));
        }
        return statistics;
    }
    /**
     * Reads only the .xml files directly in the context directory, not in its subdirectories. Each
     * file adds one to every distinct message it holds, since getMessagesInFile returns a set: two
     * files that both log "x" twice give "x" a count of 2. The TreeMap makes rows come out sorted
     * by message text.
     */
    public static Collection<Statistic> getStatisticsForMessages(XMLImportConfiguration pXMLImportConfiguration, String pMessageType, String pContextType) {
        File contextTypeDirectory = getContextTypeDirectory(pXMLImportConfiguration, pMessageType, pContextType);
        Iterator<File> fileIterator = FileUtils.iterateFiles(contextTypeDirectory, new String[] {"xml"}, false);
        Map<String, Integer> messageMap = new TreeMap<String, Integer>();
        while (fileIterator.hasNext()) {
            Set<String> messages = getMessagesInFile(fileIterator.next());
            for (String message : messages) {
                addStatistic(messageMap, message);
            }
        }
        Collection<Statistic> statistics = new ArrayList<Statistic>();
        for (Map.Entry<String, Integer> entry : messageMap.entrySet()) {
            statistics.add(new Statistic(pMessageType, pContextType, entry.getKey(), entry.getValue()));
        }
        return statistics;
    }
    /**
     * Uses the same file selection and extraction as getStatisticsForMessages, so the placeholder
     * "--no message--" or a read-failure text can be passed as pMessage to find the files counted
     * under it.
     */
    public static Collection<File> getFilesWithMessage(XMLImportConfiguration pXMLImportConfiguration, String pMessageType, String pContextType, String pMessage) {
        Validate.notNull(pMessage, "pMessage can not be null");
        File contextTypeDirectory = getContextTypeDirectory(pXMLImportConfiguration, pMessageType, pContextType);
        Iterator<File> fileIterator = FileUtils.iterateFiles(contextTypeDirectory, new String[] {"xml"}, false);
        List<File> files = new ArrayList<File>();
        while (fileIterator.hasNext()) {
            File file = fileIterator.next();
            Set<String> messages = getMessagesInFile(file);
            if (messages.contains(pMessage)) {
                files.add(file);
            }
        }
        return files;
    }
    /**
     * A blank message type selects the top level even when a context type is given; a blank
     * context type lists context directories; otherwise per-message counts are built.
     */
    public static Collection<Statistic> getStatistics(XMLImportConfiguration pXMLImportConfiguration, String pMessageType, String pContextType) {
        pXMLImportConfiguration.getContentDirectoryAsFile();
        Collection<Statistic> statistics = null;
        if (StringUtils.isBlank(pMessageType)) {
            statistics = getStatisticsForMessageTypes(pXMLImportConfiguration);
        } else if (StringUtils.isBlank(pContextType)) {
            statistics = getStatisticsForContextTypes(pXMLImportConfiguration, pMessageType);
        } else {
            statistics = getStatisticsForMessages(pXMLImportConfiguration, pMessageType, pContextType);
        }
        return statistics;
    }

    /**
     * Counts the copies (.xml files, not the binaries copied alongside) at any depth below the
     * directory. The library throws IllegalArgumentException when the path is not a directory,
     * and that case counts as zero.
     */
    private static int countFilesInDirectory(File pDirectory) {
        int count = 0;
        try {
            // The suffix filter compares the name ending case-sensitively, so a file ending in
            // ".XML" is not counted.
            count = FileUtils.listFiles(pDirectory, FileFilterUtils.suffixFileFilter(".xml"), TrueFileFilter.INSTANCE).size();
        } catch (IllegalArgumentException e) {
            // nothing to do since directory does not exists
        }
        return count;
    }
    /**
     * Only joins content directory, message type and context type into a path; nothing here checks
     * that it exists.
     */
    private static File getContextTypeDirectory(XMLImportConfiguration pXMLImportConfiguration, String pMessageType, String pContextType) {
        Validate.notNull(pXMLImportConfiguration, "XMLImportConfiguration can not be null");
        Validate.notNull(pMessageType, "pMessageType can not be null");
        Validate.notNull(pContextType, "pContextType can not be null");
        File contentDirectory = pXMLImportConfiguration.getContentDirectoryAsFile();
        File messageTypeDirectory = new File(contentDirectory, pMessageType);
        return new File(messageTypeDirectory, pContextType);
    }
    /**
     * Collects the text of matching lines that lie between a line containing "<!--" and the next
     * line containing "-->"; the opening and closing lines themselves are never matched, and
     * repeated messages collapse in the set.
     */
    private static Set<String> getMessagesInFile(File pFile) {
        Set<String> messages = new HashSet<String>();
        try {
            LineIterator lineIterator = FileUtils.lineIterator(pFile, "UTF-8");
            boolean insideComment = false;
            try {
                while (lineIterator.hasNext()) {
                    String line = lineIterator.nextLine();
                    if (insideComment) {
                        if (line.indexOf("-->") >= 0) {
                            insideComment = false;
                            continue;
                        }
                        Matcher matcher = MESSAGE_PATTERN.matcher(line.trim());
                        if (matcher.matches()) {
                            messages.add(matcher.group(1).trim());
                        }
                    } else {
                        // The flag is only switched on here, which is why the line holding "<!--"
                        // is not matched.
                        insideComment = line.indexOf("<!--") >= 0;
                    }
                }
            } finally {
                LineIterator.closeQuietly(lineIterator);
            }
            // A readable file with no matching line still gets one placeholder message, so it
            // appears in the per-message counts.
            if (messages.size() == 0) {
                messages.add("--no message--");
            }
        } catch (IOException e) {
            // An unreadable file is reported as a message of its own carrying the file name and
            // error text, instead of failing the whole statistic.
            messages.add("Failed to read file " + pFile.getName() + ": " + e.getMessage());
        }
        return messages;
    }
    /**
     * Counts start at 1 on the first sighting and grow by one per later call; three calls with "x"
     * leave 3.
     */
    private static void addStatistic(Map<String, Integer> pMessageMap, String pMessage) {
        Integer count = 1;
        if (pMessageMap.containsKey(pMessage)) {
            count = pMessageMap.get(pMessage) + 1;
        }
        pMessageMap.put(pMessage, count);
    }
    /**
     * Immutable row; message, and at the top level also context type, are null for the levels
     * above them.
     */
    public static class Statistic {
        private final String mMessageType;
        private final String mContextType;
        private final String mMessage;
        private final int mCount;

        public Statistic(String pMessageType, String pContextType, String pMessage, int pCount) {
            mMessageType = pMessageType;
            mContextType = pContextType;
            mMessage = pMessage;
            mCount = pCount;


        }

        public String getMessageType() {
            return mMessageType;
        }

        public String getContextType() {
            return mContextType;
        }

        public String getMessage() {
            return mMessage;
        }

        public int getCount() {
            return mCount;
        }

        /**
         * Returns the most specific value set, the message, else the context type, else the
         * message type, matching the level the row came from.
         */
        public String getLabel() {
            if (getMessage() != null) {
                return getMessage();
            } else if (getContextType() != null) {
                return getContextType();
            }
            return getMessageType();
        }

        /**
         * Equality and hashCode cover all four fields, count included, so two rows for the same
         * message with different counts are unequal.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Statistic statistic = (Statistic) o;

            if (mMessageType != null ? !mMessageType.equals(statistic.mMessageType) : statistic.mMessageType != null)
                return false;
            if (mContextType != null ? !mContextType.equals(statistic.mContextType) : statistic.mContextType != null)
                return false;
            if (mMessage != null ? !mMessage.equals(statistic.mMessage) : statistic.mMessage != null) return false;
            if (mCount != statistic.mCount) return false;

            return true;
        }

        public int hashCode() {
            int result = mMessageType != null ? mMessageType.hashCode() : 0;
            result = 31 * result + (mContextType != null ? mContextType.hashCode() : 0);
            result = 31 * result + (mMessage != null ? mMessage.hashCode() : 0);
            result = 31 * result + mCount;
            return result;
        }

        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Statistic");
            sb.append("{messageType='").append(mMessageType).append('\'');
            sb.append(", contextType='").append(mContextType).append('\'');
            sb.append(", mMessage='").append(mMessage).append('\'');
            sb.append(", mCount=").append(mCount);
            sb.append('}');
            return sb.toString();
        }
    }
}
