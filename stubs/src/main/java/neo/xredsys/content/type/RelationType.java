// Stand-in for the content engine's relation type of an article type (e.g. PART-OF).
package neo.xredsys.content.type;

import org.apache.commons.lang.Validate;

/**
 * A named kind of relation an article type offers, e.g. "PART-OF".
 */
public class RelationType
{
  private final String mName;

  /**
   * @param pName the relation name
   */
  public RelationType(String pName)
  {
    Validate.notEmpty(pName, "pName may not be empty");
    mName = pName;
  }

  /**
   * @return the relation name
   */
  public String getName()
  {
    return mName;
  }

  @Override
  public boolean equals(Object pOther)
  {
    return pOther instanceof RelationType && ((RelationType) pOther).mName.equals(mName);
  }

  @Override
  public int hashCode()
  {
    return mName.hashCode();
  }
}
