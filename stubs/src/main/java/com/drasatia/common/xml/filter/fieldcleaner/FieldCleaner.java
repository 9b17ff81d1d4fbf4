// Stand-in for the engine maker's field text cleaner contract.
package com.drasatia.common.xml.filter.fieldcleaner;

/**
 * Cleans the text of one field. Cleaners can be chained: each gets the previous one's output.
 */
public interface FieldCleaner {
  /**
   * Returns the cleaned text.
   *
   * @param pField the text to clean.
   * @return the cleaned text; may be empty.
   */
  String clean(String pField);
}
