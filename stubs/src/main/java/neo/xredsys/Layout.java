// Stand-in for the content engine's older layout type (a section or article template by name and id).
package neo.xredsys;

import org.apache.commons.lang.Validate;

/**
 * A layout: id, name and kind ({@value #SECTION} or {@value #ARTICLE}).
 */
public class Layout
{
  /** Kind of a section layout. */
  public static final String SECTION = "section";

  /** Kind of an article layout. */
  public static final String ARTICLE = "article";

  private final int mLayoutId;
  private final String mName;
  private final String mKind;

  /**
   * @param pLayoutId the layout id
   * @param pName the layout name
   * @param pKind {@value #SECTION} or {@value #ARTICLE}
   */
  public Layout(int pLayoutId, String pName, String pKind)
  {
    Validate.notNull(pName, "pName may not be null");
    Validate.isTrue(SECTION.equals(pKind) || ARTICLE.equals(pKind), "Unknown layout kind: " + pKind);
    mLayoutId = pLayoutId;
    mName = pName;
    mKind = pKind;
  }

  /**
   * @return the layout id
   */
  public int getLayoutID()
  {
    return mLayoutId;
  }

  /**
   * @return the layout name
   */
  public String getName()
  {
    return mName;
  }

  /**
   * @return {@value #SECTION} or {@value #ARTICLE}
   */
  public String getKind()
  {
    return mKind;
  }

  @Override
  public boolean equals(Object pOther)
  {
    if (!(pOther instanceof Layout))
    {
      return false;
    }
    Layout other = (Layout) pOther;
    return other.mLayoutId == mLayoutId && other.mName.equals(mName) && other.mKind.equals(mKind);
  }

  @Override
  public int hashCode()
  {
    return mLayoutId * 31 + mName.hashCode();
  }

  @Override
  public String toString()
  {
    return mKind + " layout " + mName + " (" + mLayoutId + ")";
  }
}
