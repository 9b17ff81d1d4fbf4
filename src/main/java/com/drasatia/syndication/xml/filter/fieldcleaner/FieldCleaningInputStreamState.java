package com.drasatia.syndication.xml.filter.fieldcleaner;

/**
 * States of the {@link FieldCleaningInputStream} while reading.
 */
enum FieldCleaningInputStreamState {
    /**
     * UNDEFINED is never set during normal reading; read() throws IllegalStateException on it.
     */
    LOOKING_FOR_START_TAG, INSIDE_FIELD, FOUND_STARTTAG, FOUND_ENDTAG, END_OF_FILE, UNDEFINED;
}
