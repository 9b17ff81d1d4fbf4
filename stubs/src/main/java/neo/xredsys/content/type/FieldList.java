// Stand-in for the content engine's field lists: the fields of an article type, summary or complex field.
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Fields by name, ignoring case, in the order they were added.
 */
class FieldList
{
  private final List<Field> mFields = new ArrayList<Field>();

  /**
   * Adds a field; one of the same name (ignoring case) is replaced.
   *
   * @param pField the field
   */
  void add(Field pField)
  {
    Validate.notNull(pField, "pField may not be null");
    Field existing = get(pField.getName());
    if (existing != null)
    {
      mFields.set(mFields.indexOf(existing), pField);
    }
    else
    {
      mFields.add(pField);
    }
  }

  /**
   * @param pName the field name, any case
   * @return the field, or null
   */
  Field get(String pName)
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

  /**
   * @return the fields in order
   */
  Field[] toArray()
  {
    return mFields.toArray(new Field[mFields.size()]);
  }

  @Override
  public String toString()
  {
    return mFields.toString();
  }
}
