// Stand-in for the content engine's set of named fields (article type, summary, complex type).
package neo.xredsys.content.type;

/**
 * A set of named fields.
 */
public interface FieldDefinition
{
  /**
   * @param pName the field name, matched ignoring case (callers pass it upper-cased)
   * @return the field, or null for an unknown name
   */
  Field getField(String pName);

  /**
   * @return the fields in definition order; never null
   */
  Field[] getFields();
}
