package com.drasatia.syndication.xml;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.FastDateFormat;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX compliant error handler implementation.
 *
 * The handler stores the reported errors together with other information.
 * Users for example can query if any errors have been reported at a given time.
 */
public class ImportMessageHandler implements ErrorHandler {
  /**
   * The list of supported message types (all types except NONE).
   */
  private static final List<ImportMessage.Type> MESSAGE_TYPES =
    Collections.unmodifiableList(
      new ArrayList<ImportMessage.Type>(
          Arrays.asList(ImportMessage.Type.values()))
        {{ remove(ImportMessage.Type.NONE); }}
    );

  /**
   * The context in which messages occurred.
   */
  private final ImportContext mContext;

  /**
   * The locator used to determine line/column.
   */
  private final Locator mLocator;

  /**
   * The messages.
   */
  private final Map<ImportMessage.Type, List<ImportMessage>> mMessages;

  /**
   * The stored binary's URI (if any).
   */
  private URI mBinaryURI;

  /**
   * Indicates if we're finished with this importer.
   */
  private boolean mFinished;

  /**
   * Constructs a new instance.
   *
   * @param pContext the context to use when creating messages.
   * @param pLocator the locator used to get the line/column numbers.
   * @pre pContext != null
   */
  public ImportMessageHandler(final ImportContext pContext,
                              final Locator pLocator) {
    super();

    Validate.notNull(pContext, "Context may not be null");

    mContext = pContext;
    // May be null; messages then get -1 positions unless the exception carries them.
    mLocator = pLocator;

    Map<ImportMessage.Type, List<ImportMessage>> messages =
      new LinkedHashMap<ImportMessage.Type, List<ImportMessage>>();

    for (ImportMessage.Type type : MESSAGE_TYPES) {
      messages.put(type, new ArrayList<ImportMessage>());
    }

    // The key set is frozen, so every supported type always has a list and get never returns null.
    mMessages = Collections.unmodifiableMap(messages);
  }

  /**
   * Returns the context used in this handler.
   */
  public ImportContext getContext() {
    return mContext;
  }

  /**
   * Returns the messages stored in this handler.
   *
   * <p>We use an unmodifiable LinkedHashMap to make sure the order of the
   * different types matches the order of the corresponding enumeration. This
   * makes it safer to use in functions that rely on this (i.e. most significant
   * message type).<p/>
   *
   * <p>The messages related to each type are returned in the order they were
   * reported.</p>
   */
  public Map<ImportMessage.Type, List<ImportMessage>> getMessages() {
    // Fresh read-only views are returned so callers cannot add messages, but the views follow
    // later changes.
    Map<ImportMessage.Type, List<ImportMessage>> messages =
      new LinkedHashMap<ImportMessage.Type, List<ImportMessage>>(
        mMessages.size());

    for (Map.Entry<ImportMessage.Type, List<ImportMessage>> entry :
      mMessages.entrySet())
    {
      messages.put(entry.getKey(),
                   Collections.unmodifiableList(entry.getValue()));
    }

    return Collections.unmodifiableMap(messages);
  }

  /**
   * Returns true if no messages have been reported.
   */
  public boolean isEmpty() {
    for (List<ImportMessage> messages : mMessages.values()) {
      if (!messages.isEmpty()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns the type of the most significant message type that occurred
   * during the time of the handlers existence (i.e. an error is more
   * significant than a warning).
   *
   * @return the most significant message type, or NONE if no messages have
   * been reported.
   */
  public ImportMessage.Type getMostSignificantMessageType() {
    // Walks from the end of the severity-ordered list, so the first nonempty list is the most
    // severe.
    for (int i = MESSAGE_TYPES.size() - 1; i >= 0; i--) {
      if (!mMessages.get(MESSAGE_TYPES.get(i)).isEmpty()) {
        return MESSAGE_TYPES.get(i);
      }
    }

    return ImportMessage.Type.NONE;
  }

  /**
   * Returns true if any error or fatal error has been reported.
   */
  public boolean isError() {
    return !mMessages.get(ImportMessage.Type.FATAL).isEmpty() ||
           !mMessages.get(ImportMessage.Type.ERROR).isEmpty();
  }

  /**
   * Clears the accumulated messages.
   */
  public void clear() {
    // Empties each list but keeps the keys, so later messages can still be stored.
    for (List<ImportMessage> messages : mMessages.values()) {
      messages.clear();
    }
  }

  /**
   * Records an info message.
   *
   * @pre pMessage != null
   * @pre pException != null
   */
  public void info(final String pMessage, final Exception pException) {
    Validate.notNull(pMessage, "Message may not be null");
    Validate.notNull(pException, "Exception may not be null");

    message(ImportMessage.Type.INFO, pMessage, pException);
  }

  /**
   * Records a warning message.
   *
   * @pre pMessage != null
   * @pre pException != null
   */
  public void warning(final String pMessage, final Exception pException) {
    Validate.notNull(pMessage, "Message may not be null");
    Validate.notNull(pException, "Exception may not be null");

    message(ImportMessage.Type.WARNING, pMessage, pException);
  }

  /**
   * Records an error message.
   *
   * @pre pMessage != null
   * @pre pException != null
   */
  public void error(final String pMessage, final Exception pException) {
    Validate.notNull(pMessage, "Message may not be null");
    Validate.notNull(pException, "Exception may not be null");

    message(ImportMessage.Type.ERROR, pMessage, pException);
  }

  /**
   * Records a fatal error message and throws a parse exception.
   *
   * @pre pMessage != null
   * @pre pException != null
   */
  public void fatalError(final String pMessage, final Exception pException)
    throws SAXException {
    Validate.notNull(pMessage, "Message may not be null");
    Validate.notNull(pException, "Exception may not be null");

    message(ImportMessage.Type.FATAL, pMessage, pException);

    // The record is stored before throwing so the fatal error appears in the messages even though
    // parsing stops.
    // The constructor already sets pException as the cause; initCause would throw on Java 9+.
    throw new SAXParseException(pMessage, mLocator, pException);
  }

  /**
   * @see org.xml.sax.ErrorHandler#warning(SAXParseException)
   * @pre pException != null
   */
  public void warning(final SAXParseException pException) {
    Validate.notNull(pException, "Exception may not be null");

    warning(pException.getMessage(), pException);
  }

  /**
   * @see org.xml.sax.ErrorHandler#error(SAXParseException)
   * @pre pException != null
   */
  public void error(final SAXParseException pException) {
    Validate.notNull(pException, "Exception may not be null");

    error(pException.getMessage(), pException);
  }

  /**
   * @see org.xml.sax.ErrorHandler#fatalError(SAXParseException)
   * @pre pException != null
   */
  public void fatalError(final SAXParseException pException)
    throws SAXException {
    Validate.notNull(pException, "Exception may not be null");

    fatalError(pException.getMessage(), pException);
  }

  /**
   * Internal method to add a message.
   *
   * @param pType the type of message to add.
   * @param pMessage the message.
   * @param pException an exception defining the message.
   * @pre pType != null
   * @pre pType != NONE
   * @pre pMessage != null
   * @pre pException != null
   */
  private void message(final ImportMessage.Type pType,
                       final String pMessage,
                       final Exception pException) {
    Validate.notNull(pType, "Type may not be null");
    Validate.isTrue(pType != ImportMessage.Type.NONE, "Type may not be NONE");
    Validate.notNull(pMessage, "Message may not be null");
    Validate.notNull(pException, "Exception may not be null");

    int lineNumber;
    int columnNumber;

    // A parse exception's own position wins over the locator's current position.
    if (pException instanceof SAXParseException) {
      SAXParseException parseException = (SAXParseException) pException;

      lineNumber = parseException.getLineNumber();
      columnNumber = parseException.getColumnNumber();
    } else if (mLocator != null) {
      lineNumber = mLocator.getLineNumber();
      columnNumber = mLocator.getColumnNumber();
    } else {
      // -1 means no position is known.
      lineNumber = -1;
      columnNumber = -1;
    }

    ImportMessage message =
      new ImportMessageImpl(pType,
                            pMessage,
                            pException,
                            mContext,
                            lineNumber,
                            columnNumber);

    mMessages.get(pType).add(message);
  }

  /**
   * Returns the URI of the stored binary stream (if any).
   *
   * @return the URI, or null if no binary stream was stored.
   */
  public URI getBinaryURI() {
    return mBinaryURI;
  }

  /**
   * Sets the URI of the stored binary stream.
   */
  public void setBinaryURI(final URI pBinaryURI) {
    mBinaryURI = pBinaryURI;
  }

  /**
   * Marks the handler as having finished.
   */
  public void finished() {
    mFinished = true;
  }

  /**
   * Returns if we're finished with this feedback.
   *
   * @return true if we're finished, otherwise false.
   */
  public boolean isFinished() {
    return mFinished;
  }

  /**
   * A default implementation representing a message.
   */
  private static class ImportMessageImpl implements ImportMessage {
    /**
     * Used to format timestamps according to the ISO-8601 specification
     * (without locale dependent decimal separators in the seconds); safe for concurrent imports.
     */
    private static final FastDateFormat ISO_8601 =
      FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * The message type.
     */
    private final Type mType;

    /**
     * The message contents.
     */
    private final String mMessage;

    /**
     * The timestamp when the message was created.
     */
    private final Date mTimeStamp;

    /**
     * The exception which caused the message.
     */
    private final Exception mException;

    /**
     * The context in which the message is found.
     */
    private final ImportContext mContext;

    /**
     * The line number in the import file.
     */
    private final int mLineNumber;

    /**
     * The column number in the import file.
     */
    private final int mColumnNumber;

    /**
     * Constructs a new instance.
     *
     * @param pType the type of message.
     * @param pMessage the message contents.
     * @param pException the exception causing the message.
     * @param pContext the context in which message occurs.
     * @param pLineNumber the line number the message occurs on.
     * @param pColumnNumber the column number the message occurs on.
     * @pre pType != null
     * @pre pType != NONE
     * @pre pMessage != null
     * @pre pException != null
     * @pre pContext != null
     */
    public ImportMessageImpl(final Type pType,
                             final String pMessage,
                             final Exception pException,
                             final ImportContext pContext,
                             final int pLineNumber,
                             final int pColumnNumber) {
      super();

      Validate.notNull(pType, "Type may not be null");
      Validate.isTrue(pType != Type.NONE, "Type may not be NONE");
      Validate.notNull(pMessage, "Message may not be null");
      Validate.notNull(pException, "Exception may not be null");
      Validate.notNull(pContext, "Context may not be null");

      mType = pType;
      mMessage = pMessage;
      mException = pException;
      mTimeStamp = new Date();
      mContext = pContext;
      mLineNumber = pLineNumber;
      mColumnNumber = pColumnNumber;
    }

    public Type getType() {
      return mType;
    }

    public String getMessage() {
      return mMessage;
    }

    public Exception getException() {
      return mException;
    }

    public Date getTimeStamp() {
      return mTimeStamp;
    }

    public ImportContext getContext() {
      return mContext;
    }

    public int getLineNumber() {
      return mLineNumber;
    }

    public int getColumnNumber() {
      return mColumnNumber;
    }

    /**
     * E.g. "ERROR 2000-01-01T10:00:00+0000 feed.xml 12:5 - org.xml.sax.SAXParseException: text".
     */
    public String getFormattedMessage() {
      StringBuilder builder = new StringBuilder();

      // First, we add the "common" elements:
      // - type
      // - timestamp
      builder.append(mType.name());
      builder.append(" ");
      builder.append(ISO_8601.format(getTimeStamp()));
      builder.append(" ");

      // Then we add the following elements:
      // - System ID
      // - line number (and column number)
      // - exception
      // - message
      builder.append(mContext.getSystemId());
      builder.append(" ");
      builder.append(mLineNumber);
      builder.append(":");
      builder.append(mColumnNumber);
      builder.append(" - ");
      builder.append(mException.getClass().getName());
      builder.append(": ");
      builder.append(mMessage);

      return builder.toString();
    }
  }
}
