package com.drasatia.syndication.xml;

import org.apache.commons.lang.Validate;

/**
 * The settings a SAX import handler works with: the system id used in messages when the parser's
 * locator has none, and the message handler that receives the handler's messages. The root
 * handler makes one per top-level element, so an error aborts only that element.
 */
public class SAXConfiguration {
  /**
   * The fallback system id of the parsed document.
   */
  private final String mSystemId;

  /**
   * The handler receiving messages; never null.
   */
  private final ImportMessageHandler mMessageHandler;

  /**
   * Constructs a new instance.
   *
   * @param pSystemId the system id to use when the locator has none; may be null.
   * @param pMessageHandler the handler receiving the messages.
   * @pre pMessageHandler != null
   */
  public SAXConfiguration(final String pSystemId,
                          final ImportMessageHandler pMessageHandler) {
    super();

    // Checked here, so getMessageHandler() never returns null and callers need no null check.
    Validate.notNull(pMessageHandler, "ImportMessageHandler may not be null");

    // This may be null. Messages then carry no system id when the locator has none either.
    mSystemId = pSystemId;
    mMessageHandler = pMessageHandler;
  }

  /**
   * Returns the system id to use when the parser's locator has none.
   *
   * @return the system id; may be null.
   */
  public String getSystemId() {
    return mSystemId;
  }

  /**
   * Returns the handler receiving the messages.
   *
   * @return the message handler, never null.
   */
  public ImportMessageHandler getMessageHandler() {
    return mMessageHandler;
  }
}
