// Stand-in for the content engine's field of a content type.
package neo.xredsys.content.type;

import java.util.List;

/**
 * A field of an article type, summary or complex field.
 */
public interface Field
{
  /**
   * @return the field name
   */
  String getName();

  /**
   * @return the label, may be null
   */
  String getLabel();

  /**
   * @return the description, may be null
   */
  String getDescription();

  /**
   * @return the mime type of a text field, e.g. "application/xhtml+xml"; may be null
   */
  String getMimetype();

  /**
   * @return true when the value is a list of values
   */
  boolean isArray();

  /**
   * @return the fields of the value's options; never null
   */
  List<Field> getOptionFields();

  /**
   * @return the data type; its {@link TypeImpl#getType()} is the type code. Castable to
   *         {@link Complex} (9), {@link Enumeration} (5) or {@link Link} (11).
   */
  TypeImpl getType();
}
