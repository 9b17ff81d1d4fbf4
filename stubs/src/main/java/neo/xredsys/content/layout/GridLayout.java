// Stand-in for the content engine's grid layout of a section page (element groups by priority).
package neo.xredsys.content.layout;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.Validate;

/**
 * A grid layout: name, id and one element group per article priority.
 */
public class GridLayout
{
  private final String mName;
  private final int mLayoutId;
  private final Map<Integer, GridElementGroup> mElementGroups = new TreeMap<Integer, GridElementGroup>();

  /**
   * @param pName the layout name (the name of the section page's root group)
   * @param pLayoutId the layout id
   */
  public GridLayout(String pName, int pLayoutId)
  {
    Validate.notEmpty(pName, "pName may not be empty");
    mName = pName;
    mLayoutId = pLayoutId;
  }

  /**
   * @return the layout name
   */
  public String getName()
  {
    return mName;
  }

  /**
   * @return the layout id
   */
  public int getLayoutID()
  {
    return mLayoutId;
  }

  /**
   * Sets the element group of a priority.
   *
   * @param pPriority the article priority
   * @param pGroup the element group
   */
  public synchronized void addElementGroup(int pPriority, GridElementGroup pGroup)
  {
    Validate.notNull(pGroup, "pGroup may not be null");
    mElementGroups.put(pPriority, pGroup);
  }

  /**
   * @param pPriority the article priority
   * @return the element group of that priority, or null
   */
  public synchronized GridElementGroup getElementGroup(int pPriority)
  {
    return mElementGroups.get(pPriority);
  }

  @Override
  public String toString()
  {
    return "grid layout " + mName + " (" + mLayoutId + ") " + mElementGroups;
  }
}
