// Stand-in for the content engine's summary definition of an article type (fields shown in teasers and relations).
package neo.xredsys.content.type;

/**
 * The fields of an article type that make up its content summary.
 */
public class Summary implements FieldDefinition
{
  private final FieldList mFields = new FieldList();

  /**
   * Creates a summary without fields.
   */
  public Summary()
  {
  }

  /**
   * Adds a field; one of the same name (ignoring case) is replaced.
   *
   * @param pField the field
   */
  public void addField(Field pField)
  {
    mFields.add(pField);
  }

  /** {@inheritDoc} */
  public Field getField(String pName)
  {
    return mFields.get(pName);
  }

  /** {@inheritDoc} */
  public Field[] getFields()
  {
    return mFields.toArray();
  }
}
