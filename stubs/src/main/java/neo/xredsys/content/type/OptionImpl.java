// Stand-in for the content engine's option of an enumeration data type (plain bean).
package neo.xredsys.content.type;

/**
 * An enumeration option: value, label, description.
 */
public class OptionImpl implements Option
{
  private String mValue;
  private String mLabel;
  private String mDescription;

  /**
   * Creates an empty option.
   */
  public OptionImpl()
  {
  }

  /**
   * @param pValue the value
   * @param pLabel the label
   */
  public OptionImpl(String pValue, String pLabel)
  {
    mValue = pValue;
    mLabel = pLabel;
  }

  /** {@inheritDoc} */
  public String getValue()
  {
    return mValue;
  }

  /**
   * @param pValue the value
   */
  public void setValue(String pValue)
  {
    mValue = pValue;
  }

  /**
   * @param pLabel the label
   */
  public void setLabel(String pLabel)
  {
    mLabel = pLabel;
  }

  /**
   * @param pDescription the description
   */
  public void setDescription(String pDescription)
  {
    mDescription = pDescription;
  }

  @Override
  public String toString()
  {
    return mValue;
  }
}
