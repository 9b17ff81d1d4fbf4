/*
 * Passes a character stream through line by line unchanged, except for field text between a
 * start-tag regex and an end-tag regex, which is replaced by the FieldCleaner's result. read()
 * drains a byte buffer that it refills by encoding one character, or one surrogate pair, in the
 * given charset, and readChar dispatches on mState. readLine finds a start tag and splits the line
 * into outside text and the first piece of the field. readInsideField gathers lines up to the end
 * tag and cleans them. The remaining text is then emitted one character at a time before the next
 * line is read.
 */
package com.drasatia.syndication.xml.filter.fieldcleaner;

import com.drasatia.common.xml.filter.fieldcleaner.FieldCleaner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Input stream that passes text through unchanged, except for field contents between the start and end tag
 * patterns, which are run through a {@link FieldCleaner}.
 */
class FieldCleaningInputStream extends InputStream {
    private BufferedReader mBufferedReader;

    /**
     * Selects the helper that produces the next character: LOOKING_FOR_START_TAG to FOUND_STARTTAG
     * to INSIDE_FIELD to FOUND_ENDTAG and back, or END_OF_FILE once the reader is exhausted.
     */
    private FieldCleaningInputStreamState mState = FieldCleaningInputStreamState.LOOKING_FOR_START_TAG;

    /**
     * Text still to be emitted verbatim, consumed from the front; it holds the part before the
     * field or the part after the end tag.
     */
    private CharSequence mCurrentLine;

    private Pattern mEndTagPattern;

    private Pattern mStartTagPattern;

    private boolean mIncludeTagInProcessing;

    /**
     * Rest of the line after the start tag, or from the start tag on when tags are included; the
     * search for the end tag begins here.
     */
    private String mFirstLineOfInsideTag;

    /**
     * Cleaned field text still to be emitted, consumed from the front.
     */
    private String mParsedFieldContents;

    private Pattern mHasStartTagPattern;

    private Pattern mHasEndTagPattern;

    private static final int EOF_MARKER = -1;

    private FieldCleaner mFieldCleaner;

    private boolean mIsAtBeginning = true;

    private final Charset mCharset;

    /**
     * Bytes of the last encoded character not yet returned; it starts empty, so the first read()
     * fills it.
     */
    private ByteBuffer mBytes = ByteBuffer.allocate(0);

    /**
     * @param pIncludeTagInProcessing
     *            whether or not to include tags in the given cleaning of the field contents
     */
    public FieldCleaningInputStream(final InputStream pStream, final Pattern pStartTagPattern,
            final Pattern pEndTagPattern, final boolean pIncludeTagInProcessing, final FieldCleaner pFieldCleaner,
            final String pEncoding) throws UnsupportedEncodingException {
        // The reader and the re-encoding in read() use the same charset, so the output bytes
        // follow the declared encoding.
        this.mBufferedReader = new BufferedReader(new InputStreamReader(pStream, pEncoding));
        this.mCharset = Charset.forName(pEncoding);
        this.mStartTagPattern = pStartTagPattern;
        this.mEndTagPattern = pEndTagPattern;

        // The (.*) on both sides lets matches() report whether the tag occurs anywhere in the
        // line, because lines from readLine() carry no terminators.
        this.mHasStartTagPattern = Pattern.compile("(.*)" + pStartTagPattern.pattern() + "(.*)");
        this.mHasEndTagPattern = Pattern.compile("(.*)" + pEndTagPattern.pattern() + "(.*)");
        this.mIncludeTagInProcessing = pIncludeTagInProcessing;
        this.mFieldCleaner = pFieldCleaner;
    }

    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // Characters are encoded back into bytes of the declared encoding, which the parser reads.
        while (!mBytes.hasRemaining()) {
            int c = this.readChar();
            if (c == EOF_MARKER) {
                return EOF_MARKER;
            }
            // A high surrogate is encoded together with the following character, so a
            // supplementary character becomes one valid byte sequence.
            char[] chars = Character.isHighSurrogate((char) c)
                    ? new char[] {(char) c, (char) this.readChar()} : new char[] {(char) c};
            mBytes = ByteBuffer.wrap(new String(chars).getBytes(mCharset));
        }
        // Masking to 0..255 keeps bytes above 0x7F from being returned as negative numbers, which
        // callers would take as end of stream.
        return mBytes.get() & 0xFF;
    }

    /**
     * Closes the reader and with it the underlying stream.
     */
    @Override
    public void close() throws IOException {
        this.mBufferedReader.close();
    }

    /**
     * Each defined state returns from the switch, so only UNDEFINED reaches the throw below.
     */
    private int readChar() throws IOException {
        switch (mState) {
        case LOOKING_FOR_START_TAG:
            return this.readLookingForStartTag();

        case FOUND_STARTTAG:
            return this.readWhatsLeftOutsideTag();

        case FOUND_ENDTAG:
            return this.readWhatsLeftInsideTag();

        case INSIDE_FIELD:
            return this.readInsideField();

        case END_OF_FILE:
            return EOF_MARKER;
        }

        throw new IllegalStateException("UNDEFINED or unknown state:" + this.mState);
    }

    /**
     * Taking the last cleaned character returns the state to LOOKING_FOR_START_TAG, so the text
     * after the field follows.
     */
    private int readWhatsLeftInsideTag() {
        if (mParsedFieldContents.length() == 1) {
            this.mState = FieldCleaningInputStreamState.LOOKING_FOR_START_TAG;
        }
        return this.firstCharFromParsedFieldContents();
    }

    /**
     * Emits the text before the field; on its last character, or at once when it is empty, the
     * state moves to INSIDE_FIELD.
     */
    private int readWhatsLeftOutsideTag() throws IOException {
        if (mCurrentLine.length() == 0) {
            //we're done reading what's outside the tag
            mState = FieldCleaningInputStreamState.INSIDE_FIELD;
            return this.readChar();
        } else if (mCurrentLine.length() == 1) {
            this.mState = FieldCleaningInputStreamState.INSIDE_FIELD;
        }
        return this.firstCharFromBufferedLine();
    }

    /**
     * Appends lines until one contains the end tag, with a line break after each earlier line. For
     * example, with tags excluded, "x</t>b" gives the field "x" and leaves "</t>b" in
     * mCurrentLine, to be emitted after the cleaned text.
     */
    private int readInsideField() throws IOException {
        String fieldContents = "";
        String currentLine = this.mFirstLineOfInsideTag;
        do {
            if (this.hasEndTag(currentLine)) {
                fieldContents += charsBeforePattern(this.mEndTagPattern, currentLine);
                // With tags included, the end tag closes the field text; otherwise it is placed in
                // front of the rest of the line.
                if (this.mIncludeTagInProcessing) {
                    fieldContents += charsInPatternMatched(this.mEndTagPattern, currentLine);
                    this.mCurrentLine = charsAfterPattern(this.mEndTagPattern, currentLine);
                } else {
                    this.mCurrentLine = charsInPatternMatched(this.mEndTagPattern, currentLine);
                    this.mCurrentLine = this.mCurrentLine + charsAfterPattern(this.mEndTagPattern, currentLine);
                }
                this.mParsedFieldContents = this.cleanField(fieldContents);
                // An empty result would leave nothing for firstCharFromParsedFieldContents to
                // take, so FOUND_ENDTAG is skipped.
                if (this.mParsedFieldContents.isEmpty()) {
                    // nothing left of the field, continue with the rest of the line
                    this.mState = FieldCleaningInputStreamState.LOOKING_FOR_START_TAG;
                    // The rest of the line is emitted from mCurrentLine without a new start-tag
                    // search; only lines fetched by readLine are searched.
                    return this.readChar();
                }
                this.mState = FieldCleaningInputStreamState.FOUND_ENDTAG;
                return this.readWhatsLeftInsideTag();
            }
            // The line break that readLine() stripped is put back, so a multi-line field reaches
            // the cleaner as written.
            fieldContents += currentLine + "\n";
            currentLine = this.mBufferedReader.readLine();

        } while (currentLine != null);

        /*
         * Arriving here means that we've reached end of stream without ever seeing the end pattern. This is an error.
         */

        throw new IllegalStateException("Arrived at end of stream without seeing the end pattern ("
                + this.mEndTagPattern.pattern() + ")");
    }

    /**
     * Whatever the cleaner returns replaces the field, including the tags when they are included.
     */
    private String cleanField(final String pFieldContents) {
        return this.mFieldCleaner.clean(pFieldContents);
    }

    private int firstCharFromParsedFieldContents() {
        // Returns a character; read() encodes it.
        int firstChar = this.mParsedFieldContents.charAt(0);
        //all chars but the first one
        this.mParsedFieldContents = this.mParsedFieldContents.substring(1, this.mParsedFieldContents.length());

        return firstChar;
    }

    /**
     * A line break is returned before each line's text except the first, restoring the breaks that
     * readLine() removed; at end of input EOF_MARKER is returned.
     */
    private int readLookingForStartTag() throws IOException {
        if (this.isBufferedLineAvailable()) {
            return this.firstCharFromBufferedLine();
        } else if (readLine()) {
            // The first line has no break before it, so reading recurses straight into that line's
            // characters, or into FOUND_STARTTAG handling if the line had a start tag.
            if (this.mIsAtBeginning) {
                this.mIsAtBeginning = false;
                return this.readChar();
            } else {
                /*
                 * a new line has been read, emit the line break that readLine() stripped
                 */
                return '\n';
            }
        } else {
            return EOF_MARKER;
        }
    }

    /**
     * Returns false and sets END_OF_FILE when input is exhausted; otherwise it fills mCurrentLine,
     * and on a start tag also mFirstLineOfInsideTag. Only the first start tag in the line is used.
     */
    private boolean readLine() throws IOException {
        String nextLine = this.mBufferedReader.readLine();
        if (nextLine == null) {
            this.mState = FieldCleaningInputStreamState.END_OF_FILE;
            return false;
        }
        if (this.hasStartTag(nextLine)) {
            if (this.mIncludeTagInProcessing) {
                this.mCurrentLine = charsBeforePattern(this.mStartTagPattern, nextLine);
                this.mFirstLineOfInsideTag = charsInPatternMatched(this.mStartTagPattern, nextLine);
                this.mFirstLineOfInsideTag += charsAfterPattern(this.mStartTagPattern, nextLine);
            } else {
                // With tags excluded, "a<t>x" gives mCurrentLine "a<t>", emitted unchanged, and
                // the field start "x".
                this.mCurrentLine = charsBeforePattern(this.mStartTagPattern, nextLine);
                this.mCurrentLine = this.mCurrentLine + charsInPatternMatched(this.mStartTagPattern, nextLine);
                this.mFirstLineOfInsideTag = charsAfterPattern(this.mStartTagPattern, nextLine);
            }
            this.mState = FieldCleaningInputStreamState.FOUND_STARTTAG;

        } else {
            this.mCurrentLine = nextLine;
        }
        return true;
    }

    /**
     * Returns the text before the first match. split drops trailing empty strings, so a line that
     * is only the tag, such as "<t>", yields an empty array and hence "".
     */
    protected String charsBeforePattern(final Pattern pPattern, final String pNextLine) {
        String[] split = pNextLine.split(pPattern.pattern());
        if (split.length > 0) {
            return split[0];
        } else {
            return "";
        }
    }

    /**
     * Exact text of the first match, or "" when the pattern does not occur.
     */
    protected String charsInPatternMatched(final Pattern pPattern, final String pNextLine) {
        Matcher matcher = pPattern.matcher(pNextLine);
        if (matcher.find()) {
            return pNextLine.substring(matcher.start(), matcher.end());
        } else {
            return "";
        }
    }

    protected String charsAfterPattern(final Pattern pPattern, final String pNextLine) {

        String[] split = pNextLine.split(pPattern.pattern(), 2);
        if (split.length > 1) {
            // All text after the first match is kept; for "a<t>b<t>c" this returns "b<t>c".
            return split[1];
        } else {
            return "";
        }
    }

    protected boolean hasStartTag(final String pNextLine) {
        return this.mHasStartTagPattern.matcher(pNextLine).matches();
    }

    private boolean hasEndTag(final String pNextLine) {
        return this.mHasEndTagPattern.matcher(pNextLine).matches();

    }

    /**
     * The caller must ensure mCurrentLine is not empty, because charAt(0) is not guarded.
     */
    private int firstCharFromBufferedLine() {
        int firstChar = this.mCurrentLine.charAt(0);
        this.mCurrentLine = this.mCurrentLine.subSequence(1, this.mCurrentLine.length());
        return firstChar;
    }

    private boolean isBufferedLineAvailable() {
        return this.mCurrentLine != null && this.mCurrentLine.length() > 0;
    }

    /**
     * Forces the stream into an undefined state; used by tests.
     */
    public void provokeInvalidState() {
        // UNDEFINED has no case in readChar, so the next read throws IllegalStateException.
        this.mState = FieldCleaningInputStreamState.UNDEFINED;
    }

}
