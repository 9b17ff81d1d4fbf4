// Stand-in for the content engine's element group of a grid layout (the area receiving articles of a priority).
package neo.xredsys.content.layout;

import org.apache.commons.lang.Validate;

/**
 * An element group of a {@link GridLayout}: names the area that receives articles of a priority.
 */
public class GridElementGroup
{
  private final String mName;

  /**
   * @param pName the area name
   */
  public GridElementGroup(String pName)
  {
    Validate.notEmpty(pName, "pName may not be empty");
    mName = pName;
  }

  /**
   * @return the area name
   */
  public String getName()
  {
    return mName;
  }

  @Override
  public String toString()
  {
    return mName;
  }
}
