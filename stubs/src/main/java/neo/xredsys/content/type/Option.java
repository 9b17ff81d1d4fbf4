// Stand-in for the content engine's option of an enumeration data type.
package neo.xredsys.content.type;

/**
 * One option of an {@link Enumeration}.
 */
public interface Option
{
  /**
   * @return the stored value
   */
  String getValue();
}
