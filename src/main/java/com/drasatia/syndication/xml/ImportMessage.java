package com.drasatia.syndication.xml;

import java.util.Date;

/**
 * An interface to represent a message produced during an import.
 */
public interface ImportMessage {
  /**
   * The different message types.
   *
   * <p>The order they're defined in is important as several functions rely
   * on it (i.e. most significant type).</p>
   */
  public enum Type {
    /**
     * Declared from least to most significant; ordinal order drives "most significant" logic, so
     * new types must be inserted by severity.
     */
    NONE,
    INFO,
    WARNING,
    ERROR,
    FATAL
  }

  /**
   * Never NONE for a recorded message.
   */
  Type getType();

  String getMessage();

  Exception getException();

  Date getTimeStamp();

  ImportContext getContext();

  /**
   * Line and column are -1 when no position is known.
   */
  int getLineNumber();

  int getColumnNumber();

  String getFormattedMessage();
}
