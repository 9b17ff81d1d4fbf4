// Stand-in for the content engine's factory of new older-style records.
package neo.xredsys.persistent;

import neo.xredsys.Section;

/**
 * Creates new, unstored records of the older interface. Registered on the component bus as
 * {@code /neo/io/content/PersistentFactory}.
 */
public class PersistentFactory
{
  /**
   * Creates the factory.
   */
  public PersistentFactory()
  {
  }

  /**
   * @return a new section record with id 0; {@link Section#setParent(Section)} stores it
   */
  public Section createSection()
  {
    return new Section();
  }
}
