/*
 * Unchecked export failure that carries a message, an optional error code and an object id. The
 * no-argument form stores a null message, a null code and the id -1.
 */
package com.drasatia.syndication.xml;

/**
 * Wraps Exceptions occurring during export operations.
 *
 */
@SuppressWarnings("serial")
public class ExportException extends RuntimeException {

    private final int mId;
    private final String mErrorCode;

    public ExportException() {

        this(null, null, -1);
    }

    /**
     * Leaves the error code null.
     */
    public ExportException(String pMessage, int pId) {

        this(pMessage, null, pId);
    }

    public ExportException(String pMessage, String pErrorCode, int pId) {

        super(pMessage);
        mErrorCode = pErrorCode;
        mId = pId;
    }

    public int getId() {

        return mId;
    }

    public String getErrorCode() {

        return mErrorCode;
    }
}
