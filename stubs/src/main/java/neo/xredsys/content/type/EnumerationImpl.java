// Stand-in for the content engine's enumeration data type (type code 5).
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Data type of enumeration fields: type code 5, single or multiple selection among options.
 */
public class EnumerationImpl extends TypeImpl implements Enumeration
{
  private boolean mMultiple;
  private final List<Option> mOptions = new ArrayList<Option>();

  /**
   * Creates a single-selection enumeration without options.
   */
  public EnumerationImpl()
  {
    super(ENUMERATION);
  }

  /** {@inheritDoc} */
  public boolean isMultiple()
  {
    return mMultiple;
  }

  /**
   * @param pMultiple true when several options may be selected
   */
  public void setMultiple(boolean pMultiple)
  {
    mMultiple = pMultiple;
  }

  /** {@inheritDoc} */
  public List<Option> getOptions()
  {
    return Collections.unmodifiableList(mOptions);
  }

  /**
   * Replaces the options.
   *
   * @param pOptions the options; null means none
   */
  public void setOptions(Option[] pOptions)
  {
    mOptions.clear();
    if (pOptions != null)
    {
      mOptions.addAll(Arrays.asList(pOptions));
    }
  }

  /**
   * Adds an option.
   *
   * @param pOption the option
   */
  public void addOption(Option pOption)
  {
    Validate.notNull(pOption, "pOption may not be null");
    mOptions.add(pOption);
  }

  @Override
  public String toString()
  {
    return super.toString() + (mMultiple ? "multiple" : "single") + mOptions;
  }
}
