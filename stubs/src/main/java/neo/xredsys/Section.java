// Stand-in for the content engine's older section type (a mutable section record over the API store).
package neo.xredsys;

import java.sql.SQLException;
import java.sql.Timestamp;

import neo.xredsys.content.SectionManager;

/**
 * A section record of the older section interface: a detached copy of a stored section, or a new
 * one (id 0) from {@code PersistentFactory.createSection()}. Changes reach the store only through
 * {@link SectionManager#updateSection(Section)} and {@link #setParent(Section)}, which stores a new
 * section (and then gives it its id) or moves an existing one.
 */
public class Section
{
  private int mSectionID;
  private int mPublicationID;
  private int mParentID;
  private String mSectionType = SectionManager.NORMAL;
  private boolean mInheritAccess = true;
  private Timestamp mCreationDate;
  private String mSectionName;
  private String mSource;
  private String mSourceID;
  private String mUniqueName;
  private String mDirectoryName;
  private Integer mPriority;
  private boolean mHtmlCache;
  private Layout mSectionLayout;
  private Layout mArticleLayout;

  /**
   * Creates a new, unstored section (id 0).
   */
  public Section()
  {
  }

  /**
   * @return the section id; 0 for a section not stored yet
   */
  public int getSectionID()
  {
    return mSectionID;
  }

  /**
   * @param pSectionID the section id; 0 marks a section not stored yet
   */
  public void setSectionID(int pSectionID)
  {
    mSectionID = pSectionID;
  }

  /**
   * @return the owner publication id
   */
  public int getPublicationID()
  {
    return mPublicationID;
  }

  /**
   * @param pPublicationID the owner publication id
   */
  public void setPublicationID(int pPublicationID)
  {
    mPublicationID = pPublicationID;
  }

  /**
   * @return the parent's id as stored, 0 for a root section or a new one
   */
  public int getParentID()
  {
    return mParentID;
  }

  /**
   * Records the parent's id as loaded; does not store anything (see {@link #setParent(Section)}).
   *
   * @param pParentID the parent's id
   */
  public void setParentID(int pParentID)
  {
    mParentID = pParentID;
  }

  /**
   * Stores the section under the given parent: a new section (id 0) is created, and afterwards
   * {@link #getSectionID()} is its id; an existing one is moved when its parent differs.
   *
   * @param pParent the parent section
   * @throws SQLException when the section can't be stored
   */
  public void setParent(Section pParent) throws SQLException
  {
    SectionManager.getSectionManager().storeUnderParent(this, pParent);
  }

  /**
   * @return the section type, e.g. "normal"
   */
  public String getSectionType()
  {
    return mSectionType;
  }

  /**
   * @param pSectionType the section type from {@link SectionManager#getSectionType(String)}
   */
  public void setSectionType(String pSectionType)
  {
    mSectionType = pSectionType;
  }

  /**
   * @return true when the section inherits its parent's access control list
   */
  public boolean getInheritAccess()
  {
    return mInheritAccess;
  }

  /**
   * @param pInheritAccess true to inherit the parent's access control list
   */
  public void setInheritAccess(boolean pInheritAccess)
  {
    mInheritAccess = pInheritAccess;
  }

  /**
   * @return the creation date, may be null
   */
  public Timestamp getCreationDate()
  {
    return mCreationDate;
  }

  /**
   * @param pCreationDate the creation date
   */
  public void setCreationDate(Timestamp pCreationDate)
  {
    mCreationDate = pCreationDate;
  }

  /**
   * @return the section name
   */
  public String getSectionName()
  {
    return mSectionName;
  }

  /**
   * @param pSectionName the section name
   */
  public void setSectionName(String pSectionName)
  {
    mSectionName = pSectionName;
  }

  /**
   * @return the external source, may be null
   */
  public String getSource()
  {
    return mSource;
  }

  /**
   * @param pSource the external source
   */
  public void setSource(String pSource)
  {
    mSource = pSource;
  }

  /**
   * @return the id in the external source, may be null
   */
  public String getSourceID()
  {
    return mSourceID;
  }

  /**
   * @param pSourceID the id in the external source
   */
  public void setSourceID(String pSourceID)
  {
    mSourceID = pSourceID;
  }

  /**
   * @return the unique name, may be null
   */
  public String getUniqueName()
  {
    return mUniqueName;
  }

  /**
   * @param pUniqueName the unique name
   */
  public void setUniqueName(String pUniqueName)
  {
    mUniqueName = pUniqueName;
  }

  /**
   * @return the directory name, may be null
   */
  public String getDirectoryName()
  {
    return mDirectoryName;
  }

  /**
   * @param pDirectoryName the directory name
   */
  public void setDirectoryName(String pDirectoryName)
  {
    mDirectoryName = pDirectoryName;
  }

  /**
   * @return the priority, or null for a new record whose priority was never set
   */
  public Integer getPriority()
  {
    return mPriority;
  }

  /**
   * @param pPriority the priority
   */
  public void setPriority(int pPriority)
  {
    mPriority = Integer.valueOf(pPriority);
  }

  /**
   * @return true when the section's pages are cached as HTML
   */
  public boolean getHtmlCache()
  {
    return mHtmlCache;
  }

  /**
   * @param pHtmlCache true to cache the section's pages as HTML
   */
  public void setHtmlCache(boolean pHtmlCache)
  {
    mHtmlCache = pHtmlCache;
  }

  /**
   * Drops the section's cached HTML pages.
   */
  public void updateHtmlCache()
  {
    SectionManager.getSectionManager().clearHtmlCache(this);
  }

  /**
   * @return the section layout; id 0 and an empty name when the section has none
   */
  public Layout getSectionLayout()
  {
    return mSectionLayout == null ? new Layout(0, "", Layout.SECTION) : mSectionLayout;
  }

  /**
   * @param pSectionLayout the section layout
   */
  public void setSectionLayout(Layout pSectionLayout)
  {
    mSectionLayout = pSectionLayout;
  }

  /**
   * @return the article layout; id 0 and an empty name when the section has none
   */
  public Layout getArticleLayout()
  {
    return mArticleLayout == null ? new Layout(0, "", Layout.ARTICLE) : mArticleLayout;
  }

  /**
   * @param pArticleLayout the article layout
   */
  public void setArticleLayout(Layout pArticleLayout)
  {
    mArticleLayout = pArticleLayout;
  }
}
