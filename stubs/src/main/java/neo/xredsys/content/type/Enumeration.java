// Stand-in for the content engine's enumeration data type.
package neo.xredsys.content.type;

import java.util.List;

/**
 * Data type of enumeration fields (type code 5).
 */
public interface Enumeration
{
  /**
   * @return true when several options may be selected
   */
  boolean isMultiple();

  /**
   * @return the options in definition order; never null
   */
  List<Option> getOptions();
}
