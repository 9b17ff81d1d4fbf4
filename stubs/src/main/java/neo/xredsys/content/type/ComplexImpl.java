// Stand-in for the content engine's complex data type (type code 9).
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Data type of complex fields: type code 9 with nested fields.
 */
public class ComplexImpl extends TypeImpl implements Complex
{
  private final List<Field> mFields = new ArrayList<Field>();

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
    Validate.notNull(pField, "pField may not be null");
    Field existing = getField(pField.getName());
    if (existing != null)
    {
      mFields.set(mFields.indexOf(existing), pField);
    }
    else
    {
      mFields.add(pField);
    }
  }

  /** {@inheritDoc} */
  public Field getField(String pName)
  {
    if (pName == null)
    {
      return null;
    }
    for (Field field : mFields)
    {
      if (field.getName().equalsIgnoreCase(pName))
      {
        return field;
      }
    }
    return null;
  }

  /** {@inheritDoc} */
  public Field[] getFields()
  {
    return mFields.toArray(new Field[mFields.size()]);
  }

  @Override
  public String toString()
  {
    return super.toString() + mFields;
  }
}
