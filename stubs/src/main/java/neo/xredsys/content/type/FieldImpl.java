// Stand-in for the content engine's field of a content type (plain bean).
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * A field definition: name, label, description, data type (text unless set), array flag, mime
 * type and option fields.
 */
public class FieldImpl implements Field
{
  private final String mName;
  private String mLabel;
  private String mDescription;
  private TypeImpl mType = new TypeImpl(TypeImpl.TEXT);
  private boolean mArray;
  private String mMimetype;
  private final List<Field> mOptionFields = new ArrayList<Field>();

  /**
   * Creates a text field.
   *
   * @param pName the field name
   */
  public FieldImpl(String pName)
  {
    Validate.notEmpty(pName, "pName may not be empty");
    mName = pName;
  }

  /** {@inheritDoc} */
  public String getName()
  {
    return mName;
  }

  /** {@inheritDoc} */
  public String getLabel()
  {
    return mLabel;
  }

  /**
   * @param pLabel the label
   */
  public void setLabel(String pLabel)
  {
    mLabel = pLabel;
  }

  /** {@inheritDoc} */
  public String getDescription()
  {
    return mDescription;
  }

  /**
   * @param pDescription the description
   */
  public void setDescription(String pDescription)
  {
    mDescription = pDescription;
  }

  /** {@inheritDoc} */
  public TypeImpl getType()
  {
    return mType;
  }

  /**
   * @param pType the data type: a {@link TypeImpl}, {@link ComplexImpl}, {@link EnumerationImpl}
   *          or {@link LinkImpl}
   */
  public void setType(TypeImpl pType)
  {
    Validate.notNull(pType, "pType may not be null");
    mType = pType;
  }

  /** {@inheritDoc} */
  public boolean isArray()
  {
    return mArray;
  }

  /**
   * @param pArray true when the value is a list of values
   */
  public void setArray(boolean pArray)
  {
    mArray = pArray;
  }

  /** {@inheritDoc} */
  public String getMimetype()
  {
    return mMimetype;
  }

  /**
   * @param pMimetype the mime type, e.g. "application/xhtml+xml"
   */
  public void setMimetype(String pMimetype)
  {
    mMimetype = pMimetype;
  }

  /** {@inheritDoc} */
  public List<Field> getOptionFields()
  {
    return Collections.unmodifiableList(mOptionFields);
  }

  /**
   * Adds a field to the value's options.
   *
   * @param pField the option field
   */
  public void addOptionField(Field pField)
  {
    Validate.notNull(pField, "pField may not be null");
    mOptionFields.add(pField);
  }

  @Override
  public String toString()
  {
    return mName + ":" + mType + (mArray ? "[]" : "");
  }
}
