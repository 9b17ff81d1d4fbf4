package com.drasatia.syndication.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.Locator;

/**
 * {@link ImportFeedback} built from the {@link ImportMessageHandler}s of one import: the global
 * handler and one handler per top-level element, each with an {@link ImportContext} whose type
 * (<code>"global"</code> or the element's local name) is the context type the counts are broken
 * down by.
 *
 * <p>One instance serves every import of an importer: {@link #started()} forgets the previous
 * import's handlers, times, position and stop request. The figures may be read from another
 * thread while an import runs.</p>
 *
 * <p>Per context type: a handler counts as started when it is registered, as finished once it
 * is marked finished, as a failure when it holds an error or fatal error, and as a success when
 * it is finished without one (warnings included).</p>
 */
public class ImportMessageHandlerFeedback implements ImportFeedback {
  /**
   * Logs through log4j under the runtime class, so a subclass logs under its own name.
   */
  protected final Logger mLogger = Logger.getLogger(getClass());

  /**
   * The handlers of the current (or last) import, in registration order.
   */
  private final List<ImportMessageHandler> mHandlers =
    new CopyOnWriteArrayList<ImportMessageHandler>();

  /**
   * The parser's locator during the import; null before and after it.
   */
  private volatile Locator mLocator;

  /**
   * The line last read from the locator, kept when the import finishes; -1 when unknown.
   */
  private volatile int mLastLineNumber = -1;

  /**
   * Start time in ms of the current (or last) import; 0 before the first.
   */
  private volatile long mStartTime;

  /**
   * End time in ms of the last import; 0 while running or before the first.
   */
  private volatile long mEndTime;

  /**
   * True between {@link #started()} and {@link #finished()}.
   */
  private volatile boolean mRunning;

  /**
   * True after {@link #stop()}, until the next {@link #started()}.
   */
  private volatile boolean mStopped;

  /**
   * Creates a feedback object with no import.
   */
  public ImportMessageHandlerFeedback() {
    super();
  }

  /**
   * Starts a new import: forgets the handlers, position, times and stop request of the previous
   * one and starts the clock.
   */
  public synchronized void started() {
    // The handlers are cleared first. The figures then describe only the import that starts here.
    mHandlers.clear();
    mLocator = null;
    mLastLineNumber = -1;
    mStopped = false;
    // The end time is zeroed so getRunningTime() measures against the clock until finished() sets
    // it again.
    mEndTime = 0;
    mStartTime = System.currentTimeMillis();
    // Set last. A thread that reads mRunning as true also sees the cleared state and the new start
    // time written before it.
    mRunning = true;

    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Import started.");
    }
  }

  /**
   * Marks the import as finished and stops the clock; later calls change nothing until the next
   * {@link #started()}.
   */
  public synchronized void finished() {
    // A second call would move the end time later and stretch the reported duration.
    if (!mRunning) {
      return;
    }

    // The line is read before the locator is dropped. Afterwards getLineNumber() returns this
    // stored value.
    mLastLineNumber = readLineNumber();
    mLocator = null;
    mEndTime = System.currentTimeMillis();
    mRunning = false;

    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Import finished after " + getRunningTime() + " ms with "
        + getMessageCount() + " message(s).");
    }
  }

  /**
   * Registers the message handler of a context.
   *
   * @param pHandler the handler.
   * @pre pHandler != null
   */
  public void addHandler(final ImportMessageHandler pHandler) {
    // This is not synchronized. The copy-on-write list lets the parser add handlers while another
    // thread iterates; each loop sees the list as it was when the loop began.
    Validate.notNull(pHandler, "ImportMessageHandler may not be null");

    mHandlers.add(pHandler);
  }

  /**
   * Returns the message handlers of the current (or last) import, in registration order.
   *
   * @return a read-only snapshot of the handlers.
   */
  public List<ImportMessageHandler> getHandlers() {
    // The copy keeps later registrations and the next started() from showing through to the
    // caller.
    return Collections.unmodifiableList(new ArrayList<ImportMessageHandler>(mHandlers));
  }

  /**
   * Keeps the parser's locator so {@link #getLineNumber()} can tell the current line.
   *
   * @param pLocator the locator; may be null.
   */
  public void setLocator(final Locator pLocator) {
    mLocator = pLocator;
  }

  /**
   * Returns true once {@link #stop()} was called during the current import.
   *
   * @return true if a stop was requested.
   */
  public boolean isStopped() {
    return mStopped;
  }

  /**
   * Requests the import to stop; it ends after the current top-level element.
   */
  public void stop() {
    // A volatile flag, so the import thread sees it without locking. A stop before started() is
    // cleared by started().
    mStopped = true;

    if (mLogger.isInfoEnabled()) {
      mLogger.info("Stop of the import requested.");
    }
  }

  /**
   * Returns all messages of all handlers: handler by handler in registration order, and within a
   * handler by type (least significant first), each type in reporting order.
   */
  public List<ImportMessage> getMessages() {
    List<ImportMessage> messages = new ArrayList<ImportMessage>();

    for (ImportMessageHandler handler : mHandlers) {
      for (List<ImportMessage> typeMessages : handler.getMessages().values()) {
        messages.addAll(typeMessages);
      }
    }

    return messages;
  }

  /**
   * Returns the number of messages of all handlers.
   */
  public int getMessageCount() {
    int count = 0;

    for (ImportMessageHandler handler : mHandlers) {
      for (List<ImportMessage> typeMessages : handler.getMessages().values()) {
        count += typeMessages.size();
      }
    }

    return count;
  }

  /**
   * Returns the context types seen in the current (or last) import, in order of first
   * appearance, e.g. <code>["global", "article", "section"]</code>.
   */
  public List<String> getContextTypes() {
    Set<String> types = new LinkedHashSet<String>();

    for (ImportMessageHandler handler : mHandlers) {
      // The LinkedHashSet drops repeated types and keeps the order of first appearance.
      types.add(handler.getContext().getType());
    }

    return new ArrayList<String>(types);
  }

  /**
   * Returns the number of finished contexts of the type without errors.
   *
   * @pre pContextType != null
   */
  public int getSuccessCount(final String pContextType) {
    int count = 0;

    for (ImportMessageHandler handler : getHandlersOfType(pContextType)) {
      // Unfinished handlers are never counted here. A handler with an error counts as a failure
      // even before it finishes, so success plus failure can exceed the finished count.
      if (handler.isFinished() && !handler.isError()) {
        count++;
      }
    }

    return count;
  }

  /**
   * Returns the number of contexts of the type holding an error or fatal error.
   *
   * @pre pContextType != null
   */
  public int getFailureCount(final String pContextType) {
    int count = 0;

    for (ImportMessageHandler handler : getHandlersOfType(pContextType)) {
      if (handler.isError()) {
        count++;
      }
    }

    return count;
  }

  /**
   * Returns the running time of the current import, or the duration of the last one, in ms; 0
   * before the first import.
   */
  public long getRunningTime() {
    long start = mStartTime;

    // A zero start time means no import has started yet.
    if (start == 0) {
      return 0;
    }

    long end = mRunning ? System.currentTimeMillis() : mEndTime;

    // If the system clock is set back during an import, the difference could go negative; it is
    // clamped to 0.
    return Math.max(0, end - start);
  }

  /**
   * Returns the number of contexts of the type that were started.
   *
   * @pre pContextType != null
   */
  public int getStartedCount(final String pContextType) {
    return getHandlersOfType(pContextType).size();
  }

  /**
   * Returns the number of contexts of the type that were finished.
   *
   * @pre pContextType != null
   */
  public int getFinishedCount(final String pContextType) {
    int count = 0;

    for (ImportMessageHandler handler : getHandlersOfType(pContextType)) {
      if (handler.isFinished()) {
        count++;
      }
    }

    return count;
  }

  /**
   * Returns the most significant message type over all handlers, NONE if there are no messages.
   */
  public ImportMessage.Type getMostSignificantMessageType() {
    ImportMessage.Type result = ImportMessage.Type.NONE;

    for (ImportMessageHandler handler : mHandlers) {
      ImportMessage.Type type = handler.getMostSignificantMessageType();

      // This takes the declaration order of ImportMessage.Type as rising significance, with NONE
      // lowest.
      if (type.ordinal() > result.ordinal()) {
        result = type;
      }
    }

    return result;
  }

  /**
   * Returns the number of contexts of the type whose most significant message type is pType;
   * with NONE, the number of contexts without messages.
   *
   * @pre pContextType != null
   * @pre pType != null
   */
  public int getMostSignificantMessageCount(final String pContextType,
                                            final ImportMessage.Type pType) {
    Validate.notNull(pType, "Type may not be null");

    int count = 0;

    for (ImportMessageHandler handler : getHandlersOfType(pContextType)) {
      if (handler.getMostSignificantMessageType() == pType) {
        count++;
      }
    }

    return count;
  }

  /**
   * Returns true while an import runs.
   */
  public boolean isRunning() {
    return mRunning;
  }

  /**
   * Returns the line the parser is at, or the last line read when the import finished; -1 when
   * unknown.
   */
  public int getLineNumber() {
    // While running, the live locator is read. After finished(), the line frozen there is
    // returned.
    return mRunning ? readLineNumber() : mLastLineNumber;
  }

  /**
   * Reads the current line from the locator; -1 without one.
   */
  private int readLineNumber() {
    // Read into a local once, so a concurrent finished() clearing mLocator cannot cause a
    // NullPointerException between the check and the call.
    Locator locator = mLocator;

    return locator != null ? locator.getLineNumber() : mLastLineNumber;
  }

  /**
   * Returns the handlers whose context has the given type.
   */
  private List<ImportMessageHandler> getHandlersOfType(final String pContextType) {
    // This one check covers every per-type count.
    Validate.notNull(pContextType, "Context type may not be null");

    List<ImportMessageHandler> handlers = new ArrayList<ImportMessageHandler>();

    for (ImportMessageHandler handler : mHandlers) {
      // Called on the argument, so a handler whose context type is null never matches and never
      // throws.
      if (pContextType.equals(handler.getContext().getType())) {
        handlers.add(handler);
      }
    }

    return handlers;
  }
}
