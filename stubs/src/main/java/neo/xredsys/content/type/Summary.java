// Stand-in for the content engine's summary definition of an article type (fields shown in teasers and relations).
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * The fields of an article type that make up its content summary.
 */
public class Summary implements FieldDefinition
{
  private final List<Field> mFields = new ArrayList<Field>();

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
}
