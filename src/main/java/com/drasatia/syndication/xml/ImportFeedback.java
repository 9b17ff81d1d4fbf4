/*
 * A view of a running or finished import: its messages, success, failure, started and finished
 * counts per context type, running time, current line, the most significant message type, and a
 * stop() call.
 */
package com.drasatia.syndication.xml;

import java.util.List;

/**
 * An interface for feedback passed out of the import mechanism.
 */
public interface ImportFeedback {
  List<ImportMessage> getMessages();

  int getMessageCount();

  List<String> getContextTypes();

  int getSuccessCount(String pContextType);

  int getFailureCount(String pContextType);

  long getRunningTime();

  int getStartedCount(String pContextType);

  int getFinishedCount(String pContextType);

  ImportMessage.Type getMostSignificantMessageType();

  int getMostSignificantMessageCount(String pContextType,
                                     ImportMessage.Type pType);

  boolean isRunning();

  int getLineNumber();

  void stop();
}
