// Stand-in for the content engine's older section manager (section records over the API store).
package neo.xredsys.content;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.Layout;
import neo.xredsys.Section;
import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Repository;
import neo.xredsys.api.SectionTransaction;
import neo.xredsys.content.layout.LayoutManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Section records of the older interface, read from and written to the API store: lookups give
 * detached {@link Section} copies (null when missing), {@link #updateSection(Section)} and
 * {@link Section#setParent(Section)} write them back. The HTML-cache flag, which the API section
 * does not carry, is kept here per section id.
 */
public class SectionManager
{
  /** Type of an ordinary section. */
  public static final String NORMAL = "normal";

  /** Type of a virtual (mirror) section. */
  public static final String VIRTUAL = "virtual";

  private static final Logger LOGGER = Logger.getLogger(SectionManager.class);

  private static final SectionManager INSTANCE = new SectionManager();

  private final Map<Integer, Boolean> mHtmlCache = new HashMap<Integer, Boolean>();

  private SectionManager()
  {
  }

  /**
   * @return the section manager
   */
  public static SectionManager getSectionManager()
  {
    return INSTANCE;
  }

  /**
   * @param pSectionId the section id
   * @return a copy of the section, or null when there is none with that id
   */
  public Section getSection(int pSectionId)
  {
    try
    {
      return toRecord(loader().getSection(pSectionId));
    }
    catch (NoSuchObjectException e)
    {
      return null;
    }
  }

  /**
   * @param pPublicationId the publication id
   * @param pSource the external source
   * @param pSourceId the id in the external source
   * @return a copy of the publication's section with that source and source id, or null
   */
  public Section getSection(int pPublicationId, String pSource, String pSourceId)
  {
    try
    {
      return toRecord(loader().getSection(pPublicationId, pSource, pSourceId));
    }
    catch (NoSuchObjectException e)
    {
      return null;
    }
  }

  /**
   * @param pPublicationId the publication id
   * @param pName the section name
   * @return a copy of the publication's section of that name, or null
   */
  public Section getSection(int pPublicationId, String pName)
  {
    try
    {
      return toRecord(loader().getSection(pPublicationId, pName));
    }
    catch (NoSuchObjectException e)
    {
      return null;
    }
  }

  /**
   * @param pName a section type name, "normal" or "virtual" (ignoring case)
   * @return the section type, or null for an unknown name
   */
  public String getSectionType(String pName)
  {
    if (NORMAL.equalsIgnoreCase(pName))
    {
      return NORMAL;
    }
    if (VIRTUAL.equalsIgnoreCase(pName))
    {
      return VIRTUAL;
    }
    return null;
  }

  /**
   * Copies every setting of one record into another: id, publication, parent, type, flags,
   * dates, names, source, priority and layouts.
   *
   * @param pFrom the record to copy
   * @param pTo the record to overwrite
   */
  public void copySection(Section pFrom, Section pTo)
  {
    Validate.notNull(pFrom, "pFrom may not be null");
    Validate.notNull(pTo, "pTo may not be null");
    pTo.setSectionID(pFrom.getSectionID());
    pTo.setPublicationID(pFrom.getPublicationID());
    pTo.setParentID(pFrom.getParentID());
    pTo.setSectionType(pFrom.getSectionType());
    pTo.setInheritAccess(pFrom.getInheritAccess());
    pTo.setCreationDate(pFrom.getCreationDate());
    pTo.setSectionName(pFrom.getSectionName());
    pTo.setSource(pFrom.getSource());
    pTo.setSourceID(pFrom.getSourceID());
    pTo.setUniqueName(pFrom.getUniqueName());
    pTo.setDirectoryName(pFrom.getDirectoryName());
    if (pFrom.getPriority() != null)
    {
      pTo.setPriority(pFrom.getPriority().intValue());
    }
    pTo.setHtmlCache(pFrom.getHtmlCache());
    pTo.setSectionLayout(pFrom.getSectionLayout());
    pTo.setArticleLayout(pFrom.getArticleLayout());
  }

  /**
   * Moves a section to another parent.
   *
   * @param pSectionId the section id
   * @param pOldParentId the id of its current parent
   * @param pNewParentId the id of the new parent
   * @throws NoSuchObjectException when a section is missing
   * @throws IllegalArgumentException when the section's parent is not the old parent, or the new
   *           parent is the section itself or below it
   * @throws IllegalStateException when the section can't be locked or stored
   */
  public void moveSection(int pSectionId, int pOldParentId, int pNewParentId)
  {
    neo.xredsys.api.Section section = loader().getSection(pSectionId);
    neo.xredsys.api.Section newParent = loader().getSection(pNewParentId);
    int currentParentId = section.getParent() == null ? 0 : section.getParent().getId();
    Validate.isTrue(currentParentId == pOldParentId,
        "Section " + pSectionId + " is below " + currentParentId + ", not " + pOldParentId);
    for (neo.xredsys.api.Section ancestor = newParent; ancestor != null; ancestor = ancestor.getParent())
    {
      Validate.isTrue(ancestor.getId() != pSectionId,
          "Section " + pSectionId + " can't be moved below itself (" + pNewParentId + ")");
    }
    SectionTransaction transaction = null;
    try
    {
      transaction = lock(section);
      transaction.setParent(newParent);
      transaction.update();
      LOGGER.info("Moved section " + pSectionId + " from " + pOldParentId + " to " + pNewParentId);
    }
    catch (IllegalOperationException e)
    {
      throw new IllegalStateException("Unable to move section " + pSectionId, e);
    }
    finally
    {
      release(transaction);
    }
  }

  /**
   * Writes a record's settings into its stored section: name (when not blank), source, source id,
   * unique name, directory name, access inheritance, priority (when set), layouts (when set) and
   * the HTML-cache flag.
   *
   * @param pSection the record of a stored section
   * @throws SQLException when the section is missing or can't be locked or stored
   */
  public void updateSection(Section pSection) throws SQLException
  {
    Validate.notNull(pSection, "pSection may not be null");
    neo.xredsys.api.Section section = requireSection(pSection.getSectionID());
    SectionTransaction transaction = null;
    try
    {
      transaction = lock(section);
      if (!StringUtils.isBlank(pSection.getSectionName()))
      {
        transaction.setName(pSection.getSectionName());
      }
      copyRecord(pSection, transaction);
      transaction.update();
    }
    catch (IllegalOperationException e)
    {
      throw new SQLException("Unable to update section " + pSection.getSectionID(), e);
    }
    finally
    {
      release(transaction);
    }
    setHtmlCache(pSection.getSectionID(), pSection.getHtmlCache());
  }

  /**
   * Copies a record's source, names, access inheritance, priority and layouts to a transaction.
   */
  private static void copyRecord(Section pSection, SectionTransaction pTransaction)
  {
    pTransaction.setSource(pSection.getSource());
    pTransaction.setSourceId(pSection.getSourceID());
    pTransaction.setUniqueName(pSection.getUniqueName());
    pTransaction.setDirectoryName(pSection.getDirectoryName());
    pTransaction.setInheritAccess(pSection.getInheritAccess());
    if (pSection.getPriority() != null)
    {
      pTransaction.setPriority(pSection.getPriority().intValue());
    }
    pTransaction.setSectionLayoutId(pSection.getSectionLayout().getLayoutID());
    pTransaction.setArticleLayoutId(pSection.getArticleLayout().getLayoutID());
  }

  /**
   * Stores a record under a parent: a new record (id 0) becomes a new section in the record's
   * publication (the parent's when unset) and gets its id; an existing one is moved when its
   * parent differs. Called by {@link Section#setParent(Section)}.
   *
   * @param pSection the record
   * @param pParent the parent's record
   * @throws SQLException when a section is missing or can't be stored
   */
  public void storeUnderParent(Section pSection, Section pParent) throws SQLException
  {
    Validate.notNull(pSection, "pSection may not be null");
    Validate.notNull(pParent, "pParent may not be null");
    neo.xredsys.api.Section parent = requireSection(pParent.getSectionID());
    if (pSection.getSectionID() > 0)
    {
      neo.xredsys.api.Section section = requireSection(pSection.getSectionID());
      int currentParentId = section.getParent() == null ? 0 : section.getParent().getId();
      if (currentParentId != parent.getId())
      {
        try
        {
          moveSection(section.getId(), currentParentId, parent.getId());
        }
        catch (IllegalArgumentException e)
        {
          throw new SQLException(e.getMessage(), e);
        }
        catch (IllegalStateException e)
        {
          throw new SQLException(e.getMessage(), e);
        }
      }
      pSection.setParentID(parent.getId());
      return;
    }
    if (StringUtils.isBlank(pSection.getSectionName()))
    {
      throw new SQLException("A section needs a name");
    }
    int publicationId = pSection.getPublicationID() > 0 ? pSection.getPublicationID() : parent.getOwnerPublicationId();
    SectionTransaction transaction = null;
    try
    {
      transaction = lock(IOAPI.getAPI().getObjectFactory().createSection());
      transaction.setName(pSection.getSectionName());
      transaction.setParent(parent);
      transaction.setOwnerPublicationId(publicationId);
      copyRecord(pSection, transaction);
      transaction.create();
      pSection.setSectionID(transaction.getId());
      pSection.setPublicationID(publicationId);
      pSection.setParentID(parent.getId());
    }
    catch (IllegalOperationException e)
    {
      throw new SQLException("Unable to create section \"" + pSection.getSectionName() + "\"", e);
    }
    finally
    {
      release(transaction);
    }
    setHtmlCache(pSection.getSectionID(), pSection.getHtmlCache());
  }

  /**
   * Deletes a section (its pools go with it). Subsections are moved to the section's parent with
   * pMoveSections, else deleted with pRecursive; with neither, a section that has subsections is
   * not deleted. With pDeleteArticles the articles whose home section it is are deleted too; else
   * they stay.
   *
   * @param pSectionId the section id
   * @param pMoveSections true to move the subsections to the section's parent
   * @param pDeleteArticles true to delete the articles whose home section it is
   * @param pRecursive true to delete the subsections (when not moved)
   * @throws SQLException when the section is missing, is a publication's root, is mirrored, has
   *           subsections that may be neither moved nor deleted, or is locked by another thread
   */
  public void removeSection(int pSectionId, boolean pMoveSections, boolean pDeleteArticles, boolean pRecursive)
      throws SQLException
  {
    neo.xredsys.api.Section section = requireSection(pSectionId);
    if (section.getParent() == null)
    {
      throw new SQLException("Section " + pSectionId + " is the root of publication " + section.getOwnerPublicationId()
          + " and can't be removed");
    }
    List<neo.xredsys.api.Section> children = getChildren(pSectionId);
    if (!children.isEmpty())
    {
      if (pMoveSections)
      {
        for (neo.xredsys.api.Section child : children)
        {
          try
          {
            moveSection(child.getId(), pSectionId, section.getParent().getId());
          }
          catch (RuntimeException e)
          {
            throw new SQLException("Unable to move subsection " + child.getId() + " of section " + pSectionId, e);
          }
        }
      }
      else if (pRecursive)
      {
        for (neo.xredsys.api.Section child : children)
        {
          removeSection(child.getId(), false, pDeleteArticles, true);
        }
      }
      else
      {
        throw new SQLException("Section " + pSectionId + " has " + children.size() + " subsections");
      }
    }
    if (pDeleteArticles)
    {
      for (IOObject object : Repository.getInstance().getObjects(1))
      {
        Article article = (Article) object;
        if (article.getHomeSectionId() == pSectionId)
        {
          delete(article, "article " + article.getId());
        }
      }
    }
    delete(section, "section " + pSectionId);
    synchronized (this)
    {
      mHtmlCache.remove(pSectionId);
    }
    LOGGER.info("Removed section " + pSectionId + " (moveSections=" + pMoveSections + ", deleteArticles="
        + pDeleteArticles + ", recursive=" + pRecursive + ")");
  }

  private static List<neo.xredsys.api.Section> getChildren(int pSectionId)
  {
    List<neo.xredsys.api.Section> children = new ArrayList<neo.xredsys.api.Section>();
    for (IOObject object : Repository.getInstance().getObjects(2))
    {
      neo.xredsys.api.Section section = (neo.xredsys.api.Section) object;
      if (section.getParent() != null && section.getParent().getId() == pSectionId)
      {
        children.add(section);
      }
    }
    return children;
  }

  private static void delete(IOObject pObject, String pName) throws SQLException
  {
    IOTransaction held = Repository.getInstance().getHeldLock(pObject.getHashKey());
    IOTransaction transaction = null;
    try
    {
      transaction = held != null ? held : pObject instanceof Article ? ((Article) pObject).lock()
          : ((neo.xredsys.api.Section) pObject).lock();
      transaction.delete();
    }
    catch (IllegalOperationException e)
    {
      throw new SQLException("Unable to delete " + pName + ": " + e.getMessage(), e);
    }
    finally
    {
      if (transaction != held && transaction.isLocked())
      {
        try
        {
          transaction.release();
        }
        catch (IllegalOperationException e)
        {
          LOGGER.warn("Unable to release the lock on " + pName, e);
        }
      }
    }
  }

  /**
   * Drops a section's cached HTML pages. The stand-in renders no pages, so there is nothing to
   * drop; the request is logged.
   *
   * @param pSection the section record
   */
  public void clearHtmlCache(Section pSection)
  {
    LOGGER.info("Cleared HTML cache of section " + pSection.getSectionID());
  }

  /**
   * Forgets every HTML-cache flag, for a fresh engine.
   */
  public synchronized void reset()
  {
    mHtmlCache.clear();
  }

  private synchronized void setHtmlCache(int pSectionId, boolean pHtmlCache)
  {
    mHtmlCache.put(pSectionId, pHtmlCache);
  }

  private synchronized boolean getHtmlCache(int pSectionId)
  {
    Boolean htmlCache = mHtmlCache.get(pSectionId);
    return htmlCache != null && htmlCache.booleanValue();
  }

  private Section toRecord(neo.xredsys.api.Section pSection)
  {
    if (pSection == null)
    {
      return null;
    }
    Section record = new Section();
    record.setSectionID(pSection.getId());
    record.setPublicationID(pSection.getOwnerPublicationId());
    record.setParentID(pSection.getParent() == null ? 0 : pSection.getParent().getId());
    record.setSectionType(pSection instanceof neo.xredsys.api.VirtualSection ? VIRTUAL : NORMAL);
    record.setInheritAccess(pSection.getInheritAccess());
    record.setSectionName(pSection.getName());
    record.setSource(pSection.getSource());
    record.setSourceID(pSection.getSourceId());
    record.setUniqueName(pSection.getUniqueName());
    record.setDirectoryName(pSection.getDirectoryName());
    record.setPriority(pSection.getPriority());
    record.setHtmlCache(getHtmlCache(pSection.getId()));
    record.setSectionLayout(toLayout(pSection.getLayoutId(), pSection.getLayoutName(), Layout.SECTION));
    record.setArticleLayout(toLayout(pSection.getArticleLayoutId(), pSection.getArticleLayoutName(), Layout.ARTICLE));
    return record;
  }

  private static Layout toLayout(int pLayoutId, String pName, String pKind)
  {
    Layout layout = LayoutManager.getLayoutManager().getLayout(pLayoutId, pKind);
    if (layout == null)
    {
      layout = new Layout(pLayoutId, pName == null ? "" : pName, pKind);
    }
    return layout;
  }

  private neo.xredsys.api.Section requireSection(int pSectionId) throws SQLException
  {
    try
    {
      neo.xredsys.api.Section section = loader().getSection(pSectionId);
      if (section == null)
      {
        throw new SQLException("Section " + pSectionId + " not found");
      }
      return section;
    }
    catch (NoSuchObjectException e)
    {
      throw new SQLException("Section " + pSectionId + " not found", e);
    }
  }

  private static SectionTransaction lock(neo.xredsys.api.Section pSection) throws IllegalOperationException
  {
    return pSection.lock();
  }

  private static void release(SectionTransaction pTransaction)
  {
    if (pTransaction != null && pTransaction.isLocked())
    {
      try
      {
        pTransaction.release();
      }
      catch (Exception e)
      {
        LOGGER.warn("Unable to release the lock on section " + pTransaction.getId(), e);
      }
    }
  }

  private static ObjectLoader loader()
  {
    return IOAPI.getAPI().getObjectLoader();
  }
}
