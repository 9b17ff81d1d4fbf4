// Stand-in for the content engine's complex data type (type code 9).
package neo.xredsys.content.type;

/**
 * Data type of complex fields: type code 9 with nested fields.
 */
public class ComplexImpl extends TypeImpl implements Complex
{
  private final FieldList mFields = new FieldList();

  /**
   * Creates a complex type without fields.
   */
  public ComplexImpl()
  {
    super(COMPLEX);
  }

  /**
   * Adds a nested field; one of the same name (ignoring case) is replaced.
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

  @Override
  public String toString()
  {
    return super.toString() + mFields;
  }
}
