/*
 * Imports one section per supported element from SAX events, using the identifying attributes to
 * find an existing section or else creating a new one, and holds it locked as a SectionTransaction
 * in mSection. Child elements in the import namespace then change that transaction: parent, new
 * source, unique name, directory, layouts, priority, url, delete and mirror source. Text-bearing
 * children gather their characters in mBuffer between their start and end events. At the end of
 * the section element the code applies layouts, turns the section into a virtual one if a valid
 * mirror source was named, creates or updates it, registers it with RootImportHandler and releases
 * the lock. Child elements dereference mSection, so the section's start element must come first.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import java.sql.SQLException;

import neo.util.StringUtil;
import neo.xredsys.Layout;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.api.SectionTransaction;
import neo.xredsys.api.VirtualSection;
import neo.xredsys.api.VirtualSectionTransaction;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.layout.LayoutManager;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SectionImportHandler extends AbstractImportHandler
{

  /**
   * Locked transaction for the section being imported; replaced at each supported start element,
   * changed by the child element branches and released at the end element or by rollback.
   */
  private SectionTransaction mSection = null;

  /**
   * Source section named by a mirror-source child; read at the end element only when mVirtual is
   * true.
   */
  Section mVirtualSourceSection = null;

  /**
   * True when the start element matched an existing section; it chooses update over create and
   * stops the root parent and parent layouts from being applied.
   */
  private boolean mUpdate = false;

  /**
   * Set by a delete child so that the end element returns before any create or update.
   */
  private boolean mDelete = false;

  /**
   * True only after a mirror-source child found a section whose virtual-source flag is set.
   */
  private boolean mVirtual = false;

  /**
   * Character data of the current text child; null means incoming characters are dropped. Each
   * text start element installs an empty buffer and its end element sets it back to null.
   */
  private StringBuffer mBuffer = null;

  /**
   * -1 means no article layout was resolved from the XML; a new section then takes its parent's
   * article layout at the end element.
   */
  private int mArticleLayoutId = -1;

  /**
   * -1 means no section layout was resolved; a new section then takes its parent's layout id at
   * the end element.
   */
  private int mSectionLayoutId = -1;

  private static final String DBID = "dbid";

  private static final String ID_REF = "id-ref";

  private static final String SOURCE = "source";

  private static final String SOURCEID = "sourceid";

  private static final String NEWSOURCE = "newsource";

  private static final String NEWSOURCEID = "newsourceid";

  private static final String UNIQUE_NAME = "unique-name";

  private static final String PUBLICATION_NAME = "publication-name";

  /**
   * Camel-case spelling, accepted as both attribute and element name beside unique-name.
   */
  private static final String UNIQUENAME = "uniqueName";

  private static final String NAME = "name";

  private static final String ERROR_OCCURED = "Error Occured: ";
  /**
   * Messages for the three checks in validateAttributes, each forbidding two ways of identifying a
   * section on the same element.
   */
  static final String IT_IS_AN_ERROR_TO_SPECIFY_SOURCE_SOURCEID_AND_DBID = "It is an error to specify (source+sourceid) AND (dbid)";

  static final String IT_IS_AN_ERROR_TO_SPECIFY_DBID_AND_UNIQUE_NAME = "It is an error to specify (dbid) AND (unique-name)";

  static final String IT_IS_AN_ERROR_TO_SPECIFY_SOURCE_SOURCEID_AND_UNIQUENAME = "It is an error to specify (source+sourceid) AND (unique-name)";

  public SectionImportHandler(ImportHandlerSpi pProvider, XMLImportConfiguration pImportConfiguration,
      SAXConfiguration pSAXConfiguration)
  {
    super(pProvider, pImportConfiguration, pSAXConfiguration);
  }

  /**
   * Layout lookup used by the layout end elements; as a non-private instance method it can be
   * replaced by a subclass in this package.
   */
  LayoutManager getLayoutManager()
  {
    return LayoutManager.getLayoutManager();
  }

  @Override
  public void rollback()
  {
    // Releases only a lock that is still held; failures are swallowed so that rollback itself does
    // not fail.
    if (mSection != null && mSection.isLocked()) {
      try {
        mSection.release();
      } catch (Exception e) {
        // ignore...
      }
    }
  }

  /**
   * Gathers the identifying attributes and hands them to UniqueSectionReference. unique-name wins;
   * uniqueName is read only when unique-name is blank. The result may be null, and callers check
   * for that as well as catching NoSuchObjectException.
   */
  private Section getSection(Attributes pAttributes, boolean pFallbackMode) throws NoSuchObjectException
  {
    String dbid = pAttributes.getValue(DBID);
    String idRef = pAttributes.getValue(ID_REF);
    String source = pAttributes.getValue(SOURCE);
    String sourceID = pAttributes.getValue(SOURCEID);
    String uniqueName = pAttributes.getValue(UNIQUE_NAME);
    String publicationName = pAttributes.getValue(PUBLICATION_NAME);
    if (StringUtils.isBlank(uniqueName)) {
      uniqueName = pAttributes.getValue(UNIQUENAME);
    }
    String name = pAttributes.getValue(NAME);
    return createUniqueSectionReference(dbid, idRef, source, sourceID, uniqueName, name, publicationName,
        pFallbackMode).getSection();
  }

  /**
   * Protected factory for the lookup object, so a subclass can supply another one. The constructor
   * receives source and source id before id-ref, unlike this method's parameter order.
   */
  protected UniqueSectionReference createUniqueSectionReference(String pDbid, String pIdRef, String pSource,
      String pSourceID, String pUniqueName, String pName, String pPublicationName, boolean pFallbackMode)
  {
    return new UniqueSectionReference(this, getAPI().getObjectLoader(), mImportConfiguration, pDbid, pSource,
        pSourceID, pIdRef, pUniqueName, pName, pPublicationName, pFallbackMode);
  }

  @Override
  public boolean supportsCharacters()
  {
    return true;
  }

  @Override
  public void handleCharacters(String pCharacters) throws SAXException
  {
    // SAX may split one text node into several calls, so chunks are appended instead of replacing
    // the buffer.
    if (mBuffer != null)
    {
      mBuffer.append(pCharacters);
    }
  }

  @Override
  protected boolean subclassAcceptsChildElements()
  {
    return true;
  }

  @Override
  public void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException
  {
    mLogger.debug(getSystemId() + ": " + "SectionImportHandler.startElement: " + pNamespaceURI + "." + pLocalName
        + " " + pAttributes.toString());
    if (supportsElement(pNamespaceURI, pLocalName, pAttributes))
    {
      // One handler can import several sections in turn, so all per-section state is reset here.
      mUpdate = false;
      mDelete = false;
      mVirtual = false;
      // Releases a lock still held from an earlier section before a new one is taken.
      if (mSection != null && mSection.isLocked()) {
        try {
          mSection.release();
        } catch (Exception e) {
          // ignore...
        }
        mSection = null;
      }

      mArticleLayoutId = -1;
      mSectionLayoutId = -1;
      Section section = null;
      // A failed lookup counts as not found, so the element creates a new section.
      try {
        section = getSection(pAttributes, true);
      } catch (NoSuchObjectException nsoe) {
        // ignore...
      }
      String name = pAttributes.getValue(NAME);

      if (section == null) {
        // A new section must have a name; fatalError is called when the name attribute is missing
        // or empty.
        if (StringUtil.isEmpty(name))
        {
          fatalError("Can not create section without a name.", null);
        }
        section = getAPI().getObjectFactory().createSection();
      } else {
        mUpdate = true;
        mLogger.debug(getSystemId() + ": " + "Update section with id=" + section.getId());
      }

      try {
        // Every later change goes through this transaction; if locking fails the import of this
        // element stops with a SAXException.
        mSection = (SectionTransaction) section.lock();
      } catch (IllegalOperationException ioe) {
        error("Error while locking| section " + name, ioe);
        throw new SAXException(ioe);
      }
      // setName is always called, so an update without a name attribute writes back the current
      // name to keep it.
      if (mUpdate && StringUtils.isEmpty(name)) {
        name = section.getName();
      }
      mSection.setName(name);
      // New sections start under the publication's root section and are owned by the configured
      // publication. Source and source id are set only here; changing them on an existing section
      // needs the update child.
      if (!mUpdate) {
        Publication publication = getAPI().getObjectLoader().getPublicationById(
            mImportConfiguration.getPublicationId());
        mSection.setParent(publication.getRootSection());
        mSection.setOwnerPublicationId(mImportConfiguration.getPublicationId());
        mSection.setSource(pAttributes.getValue(SOURCE));
        mSection.setSourceId(pAttributes.getValue(SOURCEID));
      }
      // mirror-source is preferred and isVirtualSource is the fallback; if both are blank the
      // virtual-source flag is left as it is.
      String mirrorSource = pAttributes.getValue("mirror-source");
      if (StringUtils.isBlank(mirrorSource)) {
        mirrorSource = pAttributes.getValue("isVirtualSource");
      }
      if (!StringUtils.isBlank(mirrorSource)) {
        mSection.setVirtualSource(StringUtil.getBoolean(mirrorSource));
      }
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "parent".equals(pLocalName))
    {
      Section parentSection = null;
      try {
        // A missing parent leaves the parent set earlier: the root for a new section, or the
        // current parent on update, which is why the warning is only given for new sections.
        parentSection = getSection(pAttributes, true);
      } catch (NoSuchObjectException nsoe) {
        // ignore...
      }

      if (parentSection == null && !mUpdate) {
        warning("Parent section not found. Will create section in root.", null);
      }

      String inherit = pAttributes.getValue("inherit-access-control-list");
      // The inherit flag changes only when the attribute is present and not blank.
      if (!StringUtils.isBlank(inherit)) {
        mSection.setInheritAccess(StringUtil.getBoolean(inherit));
      }
      if (parentSection != null) {
        mSection.setParent(parentSection);
      }
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "update".equals(pLocalName))
    {
      // The old source attributes only cause a warning; newsource and newsourceid are checked for
      // clashes in the owning publication and then applied, even when absent and therefore null.
      if (pAttributes.getValue(SOURCE) != null || pAttributes.getValue(SOURCEID) != null)
      {
        warning(
            "source/sourceid is deprecated in <update/>. Use newsource/newsourceid in <update/> to change source/sourceid of this article. NOTE, update no longer specifies the article to be updated.",
            null);
      }
      String source = pAttributes.getValue(NEWSOURCE);
      String sourceId = pAttributes.getValue(NEWSOURCEID);
      checkIfSourceIdAllowed(mSection.getOwnerPublicationId(), source, sourceId);
      mSection.setSource(source);
      mSection.setSourceId(sourceId);
    }
    else if (("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && (UNIQUE_NAME.equals(pLocalName) || UNIQUENAME
        .equals(pLocalName))))
    {
      // Unique-name text is read into the buffer and stored at the matching end element.
      mBuffer = new StringBuffer();
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "directory".equals(pLocalName))
    {
      mBuffer = new StringBuffer();
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
        && ("sectionLayout".equals(pLocalName) || "section-layout".equals(pLocalName)))
    {
      mBuffer = new StringBuffer();
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
        && ("articleLayout".equals(pLocalName) || "article-layout".equals(pLocalName)))
    {
      mBuffer = new StringBuffer();
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "gridLayout".equals(pLocalName))
    {
      // Clearing the buffer makes gridLayout's text be dropped.
      mBuffer = null;
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "htmlCache".equals(pLocalName))
    {
      mLogger.warn("HTML Cache support is removed");
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "poolLimit".equals(pLocalName))
    {
      mLogger.warn("Pool limit support is removed");
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "priority".equals(pLocalName))
    {
      // A value attribute sets the priority at once, so value="5" gives setPriority(5); without it
      // the text is parsed at the end element. A non-numeric value raises NumberFormatException.
      if (StringUtils.isBlank(pAttributes.getValue("value")))
      {
        mBuffer = new StringBuffer();
      }
      else
      {
        mSection.setPriority(Integer.parseInt(pAttributes.getValue("value")));
      }
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "url".equals(pLocalName))
    {
      mBuffer = new StringBuffer();
    }
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "delete".equals(pLocalName))
    {
      try
      {
        // Each flag is true only for the exact string "true"; the hyphenated attribute is read
        // first and the camel-case one only when that is blank.
        boolean recursive = "true".equals(pAttributes.getValue("recursive"));
        String deleteArticlesStr = pAttributes.getValue("delete-content");
        if (StringUtils.isBlank(deleteArticlesStr))
        {
          deleteArticlesStr = pAttributes.getValue("deleteArticles");
        }
        boolean deleteArticles = "true".equals(deleteArticlesStr);
        String moveSectionsStr = pAttributes.getValue("move-sections");
        if (StringUtils.isBlank(moveSectionsStr))
        {
          moveSectionsStr = pAttributes.getValue("moveSections");
        }
        boolean moveSections = "true".equals(moveSectionsStr);
        mLogger.debug(getSystemId() + ": " + "Deleting sections: recursive=" + recursive + ", deleteArticles=" + deleteArticles
            + ", moveSections=" + moveSections);
        // The flag is set before removal so the end element skips create and update even when
        // removal fails. Only existing sections are removed, because a new one has not been stored
        // yet.
        mDelete = true;
        if (mUpdate)
        {
          SectionManager.getSectionManager().removeSection(mSection.getId(), moveSections, deleteArticles, recursive);
        }
      }
      catch (UnsupportedOperationException uoe)
      {
        error("Can not remove section " + mSection.getName() + ".", uoe);
      }
      catch (SQLException sqle)
      {
        error("Can not remove section " + mSection.getName() + ".", sqle);
      }
    }
    /**
     ////////////////////////////////////////////////////////////////////////////
     //code to enable creating virtual section with references to other sections
     /////////////////////////////////////////////////////////////////////////////
     **/
    else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
        && ("mirror-source".equals(pLocalName) || "virtualSourceSection".equals(pLocalName)))
    {
      // An existing plain section cannot become virtual; only new sections or sections that are
      // already virtual get past this check.
      if (mUpdate && !(mSection instanceof VirtualSection))
      { // Updating an existing section
        error(ERROR_OCCURED, new IllegalOperationException(
            "Trying to convert a normal section to a virtual section"));
      }
      else
      {
        try //get the source section
        {
          mVirtualSourceSection = getSection(pAttributes, true);

          // The source must exist and have its virtual-source flag set, for example by a
          // mirror-source="true" attribute on its own section element; only then is mVirtual set.
          if (mVirtualSourceSection == null)
          {
            error(ERROR_OCCURED, new IllegalOperationException(
                "There is no Source section for the virtual section"));
          }
          else if (mVirtualSourceSection != null && !mVirtualSourceSection.isVirtualSource()) //Mirror-Source not set,then it can't be a source
          {
            error(ERROR_OCCURED, new IllegalOperationException("Error occured: "
                + mVirtualSourceSection.getName() + " Cannot be a source section"
                + " of a virtual section"));
          }
          else if (mVirtualSourceSection != null)
          {
            mVirtual = true;
          }
        }
        catch (NoSuchObjectException nsoe)
        {// error because no source section
          error(ERROR_OCCURED, new IllegalOperationException(
              "There is no Source section for the virtual section", nsoe));
        }
      }
    } //end else if
  }

  /**
   * Looks up a section by publication, source and source id; NoSuchObjectException means the pair
   * is free. Any section found, including this one if it already has these values, leads to
   * fatalError.
   */
  private void checkIfSourceIdAllowed(int pPublicationId, String pSource, String pSourceId) throws SAXException
  {
    Section existingSection = null;
    try
    {
      existingSection = getAPI().getObjectLoader().getSection(pPublicationId, pSource, pSourceId);
    }
    catch (NoSuchObjectException e)
    {
      // exception expected when there are no content with this source/sourceId
    }
    if (existingSection != null)
    {
      fatalError(String.format("Content with source=%s, sourceId=%s already exists in publication with publicationid=%s.",
          pSource, pSourceId, pPublicationId), new IllegalOperationException(
          "Attempt to update source/sourceId to values that exists in system"));
    }
  }

  /**
   * Rejects elements that identify a section in two ways. For example dbid="12" together with
   * unique-name="news" fails the third check. Presence means non-null, so an empty attribute
   * counts.
   */
  private void validateAttributes(Attributes pAttributes) throws SAXException
  {
    // test for it is an error to specify (source+sourceid) AND (dbid)
    if ((pAttributes.getValue(SOURCE) != null || pAttributes.getValue(SOURCEID) != null)
        && pAttributes.getValue(DBID) != null)
    {
      fatalError(ERROR_OCCURED, new IllegalOperationException(IT_IS_AN_ERROR_TO_SPECIFY_SOURCE_SOURCEID_AND_DBID));
    }
    // test for it is an error to specify (source+sourceid) AND (unique-name)
    if ((pAttributes.getValue(SOURCE) != null || pAttributes.getValue(SOURCEID) != null)
        && (pAttributes.getValue(UNIQUENAME) != null || pAttributes.getValue(UNIQUE_NAME) != null))
    {
      fatalError(ERROR_OCCURED, new IllegalOperationException(
          IT_IS_AN_ERROR_TO_SPECIFY_SOURCE_SOURCEID_AND_UNIQUENAME));
    }
    // test for it is an error to specify (dbid) AND (unique-name)
    if (pAttributes.getValue(DBID) != null
        && (pAttributes.getValue(UNIQUENAME) != null || pAttributes.getValue(UNIQUE_NAME) != null))
    {
      fatalError(ERROR_OCCURED, new IllegalOperationException(IT_IS_AN_ERROR_TO_SPECIFY_DBID_AND_UNIQUE_NAME));
    }
  }

  @Override
  public void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException
  {
    try
    {
      mLogger.debug(getSystemId() + ": " + "SectionImportHandler.endElement: " + pNamespaceURI + "." + pLocalName);
      if (supportsElement(pNamespaceURI, pLocalName, null))
      {
        // After a delete child nothing is created, updated or released here.
        if (mDelete)
        {
          return;
        }
        try
        {
          if (mVirtual)
          { //if Virtual is True,then create or update the virtual section
            // For a new virtual section the plain transaction is released and replaced by a locked
            // virtual section built from its parent, name, directory and unique name. For an
            // existing virtual section only its source is pointed at the new source section.
            if (!mUpdate)
            {// now really create the section, i.e. points to the source section.
              try
              {// only need to release the lock and convert the section to a virtual section
                mSection.release();
              }
              catch (Exception e) 
              {
                mLogger.debug(getSystemId() + ": " + "Exception when releasing lock on new section: " + e.getMessage());
              }
              //create and Lock the Virtual Section 
                mSection = createVirtualSection(mSection, mVirtualSourceSection, false/*recursive*/);
            }
            else
            {// update the section
              if (mVirtualSourceSection != null) //If the virtual section has
              //a source section, then update
              {
                ((VirtualSectionTransaction) mSection).setVirtualSource(mVirtualSourceSection.getId());
              }
            }
          }
          // An explicit layout always wins; otherwise new sections inherit the parent's article
          // layout and the parent's layout id, while updates keep their current layouts.
          if (mArticleLayoutId != -1)
          {
            mSection.setArticleLayoutId(mArticleLayoutId);
          }
          else if (!mUpdate)
          {
            mSection.setArticleLayoutId(mSection.getParent().getArticleLayoutId());
          }
          if (mSectionLayoutId != -1)
          {
            mSection.setSectionLayoutId(mSectionLayoutId);
          }
          else if (!mUpdate)
          {
            mSection.setSectionLayoutId(mSection.getParent().getLayoutId());
          }
          // create() is called only for new plain sections; a new virtual section already exists
          // through createVirtualSection, so it takes the update path.
          if (!mUpdate && !mVirtual)
          {
            mSection.create();
            mLogger.debug(getSystemId() + ": " + "Created section with id=" + mSection.getId());
          }
          else
          {
            mSection.update();
            mLogger.debug(getSystemId() + ": " + "Updated section with id=" + mSection.getId());
          }
          // Records the stored section with RootImportHandler once create or update has succeeded.
          RootImportHandler.addRealId(mSection);
        }
        catch (IllegalOperationException ioe)
        {
          error("Error while create/update section " + mSection.getName() + "", ioe);
        }
        finally
        {
          // Releases the lock whether or not create or update succeeded.
          if (mSection.isLocked())
          {
            mSection.release();
          }
        }
      } //end if
      else if (("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && (UNIQUE_NAME.equals(pLocalName) || UNIQUENAME
          .equals(pLocalName))))
      {
        // The unique name is set only when a buffer was started for this element.
        if (mBuffer != null) mSection.setUniqueName(mBuffer.toString());
        mBuffer = null;
      }
      else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "directory".equals(pLocalName))
      {
        if (mBuffer != null) mSection.setDirectoryName(mBuffer.toString());
        mBuffer = null;
      }
      else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
          && ("sectionLayout".equals(pLocalName) || "section-layout".equals(pLocalName)))
      {
        // Looks up the layout by the element's text, its kind and the configured publication. When
        // none is found the id stays -1, so a new section uses its parent's layout.
        Layout layout = getLayoutManager().getLayout(mBuffer.toString(), "section",
            mImportConfiguration.getPublicationId());
        if (layout != null)
        {
          mSectionLayoutId = layout.getLayoutID();
          mLogger.debug(getSystemId() + ": " + "Setting section layout to " + layout.getName() //NOI18N
              + " (" + layout.getLayoutID() + ")"); //NOI18N
        }
        else
        {
          mLogger.info(getSystemId() + ": " + "Section layout  " + mBuffer.toString() + //NOI18N
              " not found. Setting to parent section's layout."); //NOI18N
        }
        mBuffer = null;
      }
      else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
          && ("articleLayout".equals(pLocalName) || "article-layout".equals(pLocalName)))
      {
        Layout layout = getLayoutManager().getLayout(mBuffer.toString(), "article",
            mImportConfiguration.getPublicationId());
        if (layout != null)
        {
          mArticleLayoutId = layout.getLayoutID();
          mLogger.debug(getSystemId() + ": " + "Setting article layout to " + layout.getName() //NOI18N
              + " (" + layout.getLayoutID() + ")"); // NOI18N
        }
        else
        {
          mLogger.info(getSystemId() + ": " + "Article layout  " + mBuffer.toString() + //NOI18N
              " not found. Setting to parent section's layout."); //NOI18N
        }
        mBuffer = null;
      }
      else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "priority".equals(pLocalName))
      {
        if (mBuffer != null)
        {
          // Text priority, e.g. "3" gives setPriority(3); a parse failure goes to the catch at the
          // end of this method.
          mSection.setPriority(Integer.parseInt(mBuffer.toString()));
        }
        mBuffer = null;
      }
      else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "url".equals(pLocalName))
      {
        if (mLogger.isDebugEnabled())
        {
          mLogger.debug(getSystemId() + ": " + "Setting section url to " + mBuffer);
        }
        if (mBuffer != null)
        {
          mSection.setSectionUrl(mBuffer.toString());
        }
        mBuffer = null;
      }
    }
    catch (Exception e)
    {
      // Any exception from end-element handling is passed to error with an empty message.
      error("", e);
    }
  }

  /**
   * Creates the virtual section beneath the same parent through the object updater and locks it,
   * then copies source, source id, priority, owner publication, url and inherit flag from the
   * handler's current mSection. It returns the section still locked, so the caller sets layouts
   * and calls update().
   */
  private VirtualSectionTransaction createVirtualSection(SectionTransaction pSection, Section pSourceSection,
      boolean pRecursive) throws IllegalOperationException
  {
    VirtualSectionTransaction virtualSectionTransaction = null;
    VirtualSection virtualSection = getAPI().getObjectUpdater().createVirtualSection(pSection.getParent(),
        pSourceSection, pSection.getName(), pSection.getDirectoryName(), pSection.getUniqueName(), pRecursive);
    virtualSectionTransaction = (VirtualSectionTransaction) virtualSection.lock();
    virtualSectionTransaction.setSource(mSection.getSource());
    virtualSectionTransaction.setSourceId(mSection.getSourceId());
    virtualSectionTransaction.setPriority(mSection.getPriority());
    virtualSectionTransaction.setOwnerPublicationId(mSection.getOwnerPublicationId());
    virtualSectionTransaction.setSectionUrl(mSection.getSectionUrl());
    virtualSectionTransaction.setInheritAccess(mSection.getInheritAccess());
    return virtualSectionTransaction;
  }

}
