package com.drasatia.syndication.xml;

import java.io.IOException;

import nu.xom.Document;

/**
 * Writer for xom's {@link Document}.
 */
public interface XOMWriter {
  /**
   * Writes one XOM document.
   */
  void write(Document pDocument)
  throws IOException;

  /**
   * Releases whatever the writer holds once writing is done.
   */
  void cleanup();
}
