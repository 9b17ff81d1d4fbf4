/*
 * Imports a legacy frontpage element into a section's index page. The start element finds the
 * section, decides whether to build a new page or reuse the active one, and prepares an empty root
 * group from a grid layout. The nested ArticleReferenceImportHandler reads the outer fields
 * mIndexPage, mRootGroup and mPublicationId and adds one teaser per article reference to the area
 * chosen by its placement. The end element then locks the page, writes the group and dates, and
 * creates or updates the page. When the active page is replaced, the old page is renamed before
 * the new page is created and deleted only after that succeeds.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.index.Teaser;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import java.net.URI;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import neo.xredsys.api.Article;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.IndexPage;
import neo.xredsys.api.IndexPageTransaction;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Section;
import neo.xredsys.content.SectionUniqueMap;
import neo.xredsys.content.layout.GridElementGroup;
import neo.xredsys.content.layout.GridLayout;
import neo.xredsys.content.layout.LayoutGroupDefinitionManager;
import neo.xredsys.content.layout.TemplateManager;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.ContentDescriptorFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Import handler for legacy frontpage structures. This import handler creates or updates an index
 * page of a section, using a grid layout given by id or name as root group, and adds the referenced
 * articles to the areas of the root group based on their placement.
 */
public class LegacyFrontpageImportHandler extends AbstractImportHandler {
    /**
     * Used only to give a new page a default name: the section name, a space, then this pattern,
     * with underscores between the date and time fields and a dot before the milliseconds.
     */
    private static final SimpleDateFormat mPageNameDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss.SSS");

    /**
     * Attribute names read from the frontpage start element; "action" takes ACTION_REPLACE or
     * ACTION_NEW, compared without regard to case.
     */
    private static final String ACTION = "action";
    private static final String ACTION_REPLACE = "replace";
    private static final String ACTION_NEW = "new";
    private static final String REPLACE_ACTIVE = "replaceactive";
    private static final String LAYOUT_ID = "layoutid";
    private static final String LAYOUT_NAME = "layoutname";
    private static final String ACTIVATE_DATE = "activatedate";
    private static final String EXPIRE_DATE = "expiredate";
    private static final String CREATION_DATE = "creationdate";

    /**
     * Section resolved by getSection in handleStartElement; the section's owner publication id is
     * kept in mPublicationId.
     */
    private Section mSection;
    private int mPublicationId;
    /**
     * Page that receives mRootGroup: a fresh object for new or replace-active imports, otherwise
     * the section's active page; null makes every later step skip.
     */
    private IndexPage mIndexPage;
    /**
     * Active page found at start when mReplaceActive is true; null when the section had no active
     * page, which makes the end element create rather than swap pages.
     */
    private IndexPage mOldIndexPage;
    /**
     * Root group whose areas receive teasers; rebuilt empty by createRootGroup, so imported
     * teasers take the place of the page's earlier elements.
     */
    private Group mRootGroup;
    private String mAction;
    /**
     * True only for the replace action, when the replaceactive attribute is anything but "false"
     * (an absent attribute counts) or the section has no active page.
     */
    private boolean mReplaceActive;
    private Timestamp mActivateDate;
    private Timestamp mExpireDate;
    private Timestamp mCreationDate;

    /**
     * Creates a new instance of this class.
     * 
     * @param pProvider
     *            the ImportHandlerSpi that provides this handler.
     * @param pImportConfiguration
     *            the XMLImportConfiguration.
     * @param pSAXConfiguration
     *            the current SAXConfiguration.
     */
    public LegacyFrontpageImportHandler(ImportHandlerSpi pProvider, XMLImportConfiguration pImportConfiguration,
            SAXConfiguration pSAXConfiguration) {
        super(pProvider, pImportConfiguration, pSAXConfiguration);
    }

    @Override
    protected void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
            throws SAXException {
        try {
            mSection = getSection(pAttributes);
        } catch (PersistentStoreException ex) {
            error("Error in retrieving section", ex);
            return;
        } catch (NoSuchObjectException ex) {
            error("No section found", ex);
            return;
        }

        mPublicationId = mSection.getOwnerPublicationId();

        // A blank or missing action falls back to replace.
        mAction = pAttributes.getValue(ACTION);

        if (StringUtils.isBlank(mAction)) {
            mAction = ACTION_REPLACE;
        }

        // Examples: action=replace with no replaceactive gives true; action=replace,
        // replaceactive=false and an existing active page gives false; the same with no active
        // page gives true; action=new always gives false.
        mReplaceActive = (!"false".equalsIgnoreCase(pAttributes.getValue(REPLACE_ACTIVE))
                || mSection.getActiveIndexPage() == null) && ACTION_REPLACE.equalsIgnoreCase(mAction) ? true : false;

        // A fresh page object needs a layout, because there are no existing elements to take a
        // group name from.
        if (ACTION_NEW.equalsIgnoreCase(mAction) || mReplaceActive) {
            if (mReplaceActive) {
                mOldIndexPage = mSection.getActiveIndexPage();
            }
            mIndexPage = getAPI().getObjectFactory().createIndexPage();
            String rootGroupName = getGridLayoutName(pAttributes);
            if (StringUtils.isBlank(rootGroupName)) {
                error("layoutid or layoutname is required if action = new or replaceactive = true", null);
                return;
            }
            // If the name is not a root group descriptor, createRootGroup reports an error and
            // leaves mRootGroup null, so the end element does nothing.
            createRootGroup(rootGroupName);

        } else if (ACTION_REPLACE.equalsIgnoreCase(mAction)) {
            // Reached only when an active page exists, since a missing active page makes
            // mReplaceActive true for the replace action.
            mIndexPage = mSection.getActiveIndexPage();
            mRootGroup = mIndexPage.getElements();
            String rootGroupName = getGridLayoutName(pAttributes);
            // Without layout attributes, the active page keeps the layout of its current root
            // group but gets a new, empty group of that layout.
            if (StringUtils.isBlank(rootGroupName))
                rootGroupName = mRootGroup.getDescriptor().getName();
            createRootGroup(rootGroupName);
        } else {
            error(String.format("action = %s is not allowed", mAction), null);
        }

        // The three dates are optional and are converted by toTimestamp; defaults for a missing
        // activate or creation date are applied in handleEndElement.
        String activateDate = pAttributes.getValue(ACTIVATE_DATE);
        if (!StringUtils.isBlank(activateDate))
            mActivateDate = toTimestamp(activateDate);

        String expireDate = pAttributes.getValue(EXPIRE_DATE);
        if (!StringUtils.isBlank(expireDate))
            mExpireDate = toTimestamp(expireDate);

        String creationDate = pAttributes.getValue(CREATION_DATE);
        if (!StringUtils.isBlank(creationDate))
            mCreationDate = toTimestamp(creationDate);
    }

    /**
     * Looks up the name among the publication's layout group descriptors and accepts it only if
     * the descriptor is marked root; on any mismatch it reports an error and does not touch
     * mRootGroup.
     */
    private void createRootGroup(String pRootGroupName) throws SAXException {
        LayoutGroupDefinitionManager layoutGroupDefinitionManager = mImportConfiguration
                .getLayoutGroupDefinitionManager();
        GroupDescriptor groupDescriptor = layoutGroupDefinitionManager.getLayoutGroupDescriptors(
                mPublicationId).get(pRootGroupName);
        if (groupDescriptor == null || !groupDescriptor.isRoot()) {
            error(String.format("No root group found with name \"%s\" in publication with id = %s", pRootGroupName,
                    mPublicationId), null);
            return;

        } else {
            mRootGroup = new Group(groupDescriptor);
        }

    }

    /**
     * A non-blank layoutid takes precedence over layoutname and is converted to a name by scanning
     * the publication's grid layouts. For example, layoutid="12" returns the name of the layout
     * whose id is 12. A non-numeric or unknown id reports an error and returns null.
     */
    private String getGridLayoutName(Attributes pAttributes) throws SAXException {
        String layoutIdString = pAttributes.getValue(LAYOUT_ID);
        if (!StringUtils.isBlank(layoutIdString)) {
            try {
                int layoutId = Integer.parseInt(layoutIdString);
                GridLayout[] gridLayouts = getTemplateManager().getGridLayouts(mPublicationId);
                for (GridLayout gridLayout : gridLayouts) {
                    if (gridLayout.getLayoutID() == layoutId) {
                        return gridLayout.getName();
                    }
                }
                error(String.format("No GridLayout found with id = %s in publication with id %s", layoutId,
                        mPublicationId), null);
                return null;
            } catch (NumberFormatException e) {
                error(String.format("Invalid layoutid = %s", layoutIdString), e);
                return null;
            }
        } else {
            // May return null when neither attribute is present; callers treat a blank result as
            // missing.
            return pAttributes.getValue(LAYOUT_NAME);
        }
    }

    private ObjectLoader getObjectLoader() {
        return getAPI().getObjectLoader();
    }

    /**
     * Both grid layout lookups, here and in addToGroup, go through this method.
     */
    TemplateManager getTemplateManager() {
        return TemplateManager.getTemplateManager();
    }

    @Override
    protected List<? extends ImportHandler> createChildHandlers() {
        // Only articleref elements nested in the frontpage element are handed to this inner
        // handler, which fills mRootGroup before handleEndElement runs.
        return Arrays.asList(new ArticleReferenceImportHandler(mImportConfiguration, mSAXConfiguration));
    }

    @Override
    protected void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException {

        // A failed start (no section, bad layout, unknown action) leaves these fields null, and
        // nothing is written.
        if (mIndexPage == null) {

            return;
        }

        if (mRootGroup == null) {

            return;
        }

        IndexPageTransaction indexPageTransaction = null;
        boolean success = false;

        try {
            // Locking returns the transaction through which all changes are made; the finally
            // block releases it whether or not the writes succeed.
            indexPageTransaction = (IndexPageTransaction) mIndexPage.lock();
            indexPageTransaction.setElements(mRootGroup);

            // A missing activate date means the page becomes active at import time; the stored
            // field is overwritten with that time.
            if (mActivateDate == null)
                mActivateDate = new Timestamp(System.currentTimeMillis());
            indexPageTransaction.setActivateDate(mActivateDate);

            if (mExpireDate != null) {
                indexPageTransaction.setExpireDate(mExpireDate);
            }

            if (mCreationDate != null) {
                indexPageTransaction.setCreationDate(mCreationDate);
            } else {
                indexPageTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
            }

            // && binds tighter than ||, so this covers action=new, or replace-active when the
            // section had no active page. Either way the page is created without touching an old
            // page.
            if (ACTION_NEW.equalsIgnoreCase(mAction) || mReplaceActive && mOldIndexPage == null) {
                if (StringUtils.isBlank(indexPageTransaction.getName()))
                    indexPageTransaction.setName(String.format("%s %s", mSection.getName(),
                            mPageNameDateFormat.format(new Date(Calendar.getInstance().getTimeInMillis()))));

                indexPageTransaction.setSectionId(mSection.getId());
                indexPageTransaction.create();

            } else if (mReplaceActive) {

                if (StringUtils.isBlank(indexPageTransaction.getName()))
                    indexPageTransaction.setName(mOldIndexPage.getName());

                renameIndexPage(mOldIndexPage, mOldIndexPage.getName().concat(".old"));

                indexPageTransaction.setSectionId(mSection.getId());
                indexPageTransaction.create();

            } else {
                // Plain replace writes the new root group into the active page in place.
                indexPageTransaction.update();
            }
            success = true;
        } catch (Exception e) {
            error("Error in updating index page", e);
        } finally {
            // The lock is released only if it is still held, so a failed lock leaves nothing to
            // release.
            if (indexPageTransaction != null && indexPageTransaction.isLocked()) {
                try {
                    indexPageTransaction.release();
                } catch (IllegalOperationException e) {
                    fatalError("Error in releasing lock", e);

                }
            }
        }

        // The old page is deleted only after the new page was created; if deletion fails, both
        // pages remain and an error is reported.
        if (success && mReplaceActive && mOldIndexPage != null) {
            IndexPageTransaction oldIndexPageTransaction = null;
            try {
                oldIndexPageTransaction = (IndexPageTransaction) mOldIndexPage.lock();
                oldIndexPageTransaction.delete();
            } catch (Exception e) {
                success = false;
                error("Error in deleting old index page", e);
            } finally {
                if (oldIndexPageTransaction != null && oldIndexPageTransaction.isLocked()) {
                    try {
                        oldIndexPageTransaction.release();
                    } catch (IllegalOperationException e) {
                        fatalError("Error in releasing lock", e);

                    }
                }
            }
            return;
        }

    }

    /**
     * Rejects a blank name before locking. It renames and updates the page under its own lock,
     * logs any failure and rethrows it so the caller aborts the replacement.
     */
    private void renameIndexPage(IndexPage pIndexPage, String pNewName) throws Exception {
        if (StringUtils.isBlank(pNewName))
            throw new Exception("Index page name can not be empty!");

        IndexPageTransaction oldIndexPageTransaction = null;
        try {
            oldIndexPageTransaction = (IndexPageTransaction) pIndexPage.lock();
            oldIndexPageTransaction.setName(pNewName);
            oldIndexPageTransaction.update();
        } catch (Exception e) {
            error("Error in renaming old index page", e);
            throw e;
        } finally {
            if (oldIndexPageTransaction != null && oldIndexPageTransaction.isLocked()) {
                try {
                    oldIndexPageTransaction.release();
                } catch (IllegalOperationException e) {
                    fatalError("Error in releasing lock", e);

                }
            }
        }
    }

    /**
     * Tries each way of identifying a section in a fixed order and moves on when a lookup throws
     * NoSuchObjectException. The order is numeric dbid or sectionid, then source with sourceid,
     * then unique name, then plain name. Lookups other than dbid are scoped to the import
     * configuration's publication. Only when all of them fail does it throw, listing every value
     * it tried.
     */
    private Section getSection(Attributes pAttributes) throws PersistentStoreException, NoSuchObjectException {

        String dbid = pAttributes.getValue("dbid");

        if (StringUtils.isBlank(dbid)) {
            dbid = pAttributes.getValue("sectionid");
        }

        if (StringUtils.isNotBlank(dbid)) {
            // A non-numeric id such as "abc" becomes -1 and is skipped rather than failing.
            int realId = NumberUtils.toInt(dbid, -1);
            if (realId != -1) {
                try {
                    return getObjectLoader().getSection(realId);
                } catch (NoSuchObjectException nsoe) {
                }
            }
        }

        String source = pAttributes.getValue("source");
        String sourceId = pAttributes.getValue("sourceid");

        if (StringUtils.isNotBlank(source) && StringUtils.isNotBlank(sourceId)) {
            try {
                return getObjectLoader().getSection(mImportConfiguration.getPublicationId(), source, sourceId);
            } catch (NoSuchObjectException nsoe) {
            }
        }

        // Three spellings of the unique name attribute are accepted, checked in this order.
        String uniqueName = pAttributes.getValue("uniqueName");
        if (StringUtils.isBlank(uniqueName)) {
            uniqueName = pAttributes.getValue("uniquename");
            if (StringUtils.isBlank(uniqueName)) {
                uniqueName = pAttributes.getValue("sectionuniquename");
            }
        }

        if (StringUtils.isNotBlank(uniqueName)) {

            try {

                SectionUniqueMap map = SectionUniqueMap.getInstance();

                int sectionID = map.getSectionID(mImportConfiguration.getPublicationId(), uniqueName, true);

                // A non-positive id from the unique map falls back to a direct lookup by unique
                // name.
                if (sectionID > 0) {
                    return getObjectLoader().getSection(sectionID);
                } else {
                    return getObjectLoader()
                            .getSectionByUniqueName(mImportConfiguration.getPublicationId(), uniqueName);
                }

            } catch (NoSuchObjectException nsoe) {
            }
        }

        String name = pAttributes.getValue("name");
        if (StringUtils.isBlank(name)) {
            name = pAttributes.getValue("sectionname");
        }

        if (StringUtils.isNotBlank(name)) {
            try {
                return getObjectLoader().getSection(mImportConfiguration.getPublicationId(), name);
            } catch (NoSuchObjectException ex) {
            }
        }

        throw new NoSuchObjectException(String.format("No section defined with dbid=%s, source=%s, sourceid=%s, uniqueName=%s, name=%s in publication with id=%s", dbid,
                        source, sourceId, uniqueName, name, mImportConfiguration.getPublicationId()));
    }

    /**
     * Handles articleref elements in the import namespace and adds each referenced article as a
     * teaser to mRootGroup of the enclosing handler.
     */
    private class ArticleReferenceImportHandler extends AbstractImportHandler {

        public ArticleReferenceImportHandler(XMLImportConfiguration pImportConfiguration,
                SAXConfiguration pSAXConfiguration) {
            super(new AbstractImportHandler.ProviderStub("1.0", "Imports article reference") {
                @Override
                public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {
                    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                            && "articleref".equals(pLocalName);
                }
            }, pImportConfiguration, pSAXConfiguration);
        }

        @Override
        protected void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
                throws SAXException {
            // Uses the outer handler's state, so references are ignored when the frontpage start
            // element failed.
            if (mIndexPage == null) {
                // No valid index page, no point adding anything!
                return;
            }

            if (mRootGroup == null) {

                return;
            }

            Article article;

            try {
                article = new UniqueArticleReference(this, getObjectLoader(), mImportConfiguration, pAttributes)
                        .getArticle();
            } catch (PersistentStoreException e) {
                error("Error in retriving article", e);
                return;
            } catch (NoSuchObjectException e) {
                // A missing article is only a warning, so one bad reference does not stop the
                // remaining teasers from being imported.
                warning("Article not found; ignoring", e);
                return;
            }

            String placement = pAttributes.getValue("placement");
            // A missing placement puts the article at priority 0; a non-numeric one reports an
            // error and skips the article.
            int priority = 0;

            if (!StringUtils.isBlank(placement)) {
                try {
                    priority = Integer.parseInt(placement);
                } catch (NumberFormatException e) {
                    error(String.format("Invalid placement = %s", placement), e);
                    return;
                }
            }

            addToGroup(article, priority);

        }

        /**
         * Maps the priority to an area in three steps. It finds the grid layout with the root
         * group's name, takes that layout's element group for the priority, and adds the article
         * to the first root group area with the same name. For example, placement="2" uses
         * getElementGroup(2), and its name selects the area.
         */
        private void addToGroup(Article pArticle, int pPriority) throws SAXException {
            String rootGroupName = mRootGroup.getDescriptor().getName();

            TemplateManager templateManager = getTemplateManager();

            GridLayout gridLayout = templateManager.getGridLayout(mPublicationId, rootGroupName);
            if (gridLayout == null) {
                error(String.format("No GridLayout found with name \"%s\" in publication with id \"%s\"", rootGroupName,
                        mPublicationId), null);
                return;
            }

            GridElementGroup gridElementGroup = gridLayout.getElementGroup(pPriority);

            if (gridElementGroup == null) {
                error(String.format("No GridElementGroup found for priority \"%s\" in GridLayout \"%s\"", pPriority,
                        rootGroupName), null);
                return;
            }

            String areaName = gridElementGroup.getName();

            List<Area> areas = mRootGroup.getAreas();
            for (Area area : areas) {
                if (area.getDescriptor().getName().equals(areaName)) {
                    addToArea(pArticle, area);
                    return;
                }
            }

            // Reached only when no area matched; the article is not added.
            error(String.format("No Area found with name \"%s\" in group \"%s\"", areaName, rootGroupName), null);

        }

        /**
         * Builds a teaser from the summary descriptor of the article's type. The teaser links to
         * the article's URI with rel "edit" and the MIME type of the summary content type. It
         * copies each non-null article field named by a property in the "COM.DRASATIA.DEFAULT"
         * group, then appends the teaser to the area.
         */
        private void addToArea(Article pArticle, Area pArea) {
            URI articleURI = pArticle.getHashKey().toURI();
            ArticleType articleType = pArticle.getArticleType();

            ContentDescriptorFactory contentDescriptorFactory = mImportConfiguration.getContentDescriptorFactory();
            ContentDescriptor contentDescriptor = contentDescriptorFactory.createContentDescriptorForArticle(
                    articleType, null);
            ContentDescriptor summaryDescriptor = contentDescriptor.getSummaryDescriptor();

            String mimeType = MIMEType.getMIMEforContentType(summaryDescriptor.getContentType());
            final Link contentLink = new Link(articleURI, "edit", mimeType, "");
            ContentSummary contentSummary = new ContentSummary(summaryDescriptor, contentLink);
            for (PropertyDescriptor propertyDescriptor : summaryDescriptor.getPropertyGroup("COM.DRASATIA.DEFAULT")
                    .getPropertyDescriptors()) {
                Object fieldValue = pArticle.getFieldValue(propertyDescriptor.getName());
                if (fieldValue != null) {
                    contentSummary.setProperty(propertyDescriptor, fieldValue);
                }
            }

            pArea.add(new Property(new Teaser(contentSummary)));

        }

    }
}
