/*
 * Imports one content item per matching XML element, creating a new article or updating an
 * existing one found by dbid or by source and sourceid. handleStartElement finds or creates the
 * article, locks it into mArticle, and applies state, type, dates, home section and the staged
 * flag from the element's attributes. createChildHandlers then hands that locked transaction, the
 * mUpdate flag and the shared collections to nested handlers that fill fields, relations, role
 * keepers, section placements, priority, URIs and tags. handleEndElement writes everything in one
 * create or update, then places the article in inboxes and index pages, stores unresolved
 * relations and releases the lock. The element start must therefore run before its children and
 * its end.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.classification.TaggingRegistry;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.Teaser;
import com.drasatia.storage.Storage;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;
import com.drasatia.syndication.xml.util.UnresolvedRelationHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.nursery.GlobalBus;
import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.EditableContentList;
import neo.xredsys.api.IORelation;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.IndexPage;
import neo.xredsys.api.IndexPageTransaction;
import neo.xredsys.api.ListPool;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.ObjectUpdater;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Person;
import neo.xredsys.api.RelationUpdater;
import neo.xredsys.api.Section;
import neo.xredsys.api.Type;
import neo.xredsys.api.TypeManager;
import neo.xredsys.api.util.ArticleUtils;
import neo.xredsys.content.layout.GridElementGroup;
import neo.xredsys.content.layout.GridLayout;
import neo.xredsys.content.layout.TemplateManager;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.ContentDescriptorFactory;
import neo.xredsys.content.type.RelationType;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Content import handler creates or updates Articles.
 * <p>
 * Optional content data:
 * <ul>
 *     <li>Authors</li>
 *     <li>Creators</li>
 *     <li>Relations</li>
 * </ul>
 */
public class ContentImportHandler extends AbstractImportHandler
{
    /**
     * Role type names looked up under Type.PersonArticleRoleType: the creator type once in the
     * constructor, the author type on each element end.
     */
    public static final String AUTHOR = "author";
    public static final String CREATOR = "creator";
    /**
     * Filled lazily by getStorage from the GlobalBus registry on first use.
     */
    protected Storage mStorage;
    /**
     * Locked transaction for the element being imported; it is set in handleStartElement, shared
     * with every child handler, and released and nulled in handleEndElement or released by
     * cleanup.
     */
    ArticleTransaction mArticle;

    /**
     * Used after the article is stored, so that pending relations that name this content can be
     * updated.
     */
    UnresolvedRelationHandler mUnresolvedRelationHandler = new UnresolvedRelationHandler();
    /**
     * Indicates if the article has already been created,
     * either earlier in the import or by another import.
     */
    private boolean mUpdate;

    /**
     * Indicates if the article
     * should be staged (true) / published (false),
     * or the default behavior
     * should be followed (null).
     */
    private Boolean mStaged;
    /**
     * Sections whose default inbox should receive the article; filled through addToDefaultInbox
     * while children run and consumed only after the create or update.
     */
    private final List<Section> mInboxes = new ArrayList<Section>();
    /**
     * Section to index page priority; a second call for the same section replaces the earlier
     * priority, because this is a HashMap put.
     */
    private final Map<Section, Integer> mIndexPages = new HashMap<Section, Integer>();
    /**
     * People per role type, filled by RolekeeperReferenceImportHandler and read by getCreator and
     * addAuthors at element end.
     */
    private final Map<Type, List<Person>> mRoleKeepers = new HashMap<Type, List<Person>>();
    /**
     * Unresolved inline relations collected by ContentFieldImportHandler and stored with the
     * article id in saveUnresolvedRelations.
     */
    private final List<UnresolvedRelation> mInlineUnresolvedRelations = new ArrayList<UnresolvedRelation>();
    /**
     * Creator role type resolved once in the constructor and reused for every element.
     */
    private final Type mCreatorType;
    /**
     * Inline relations collected by ContentFieldImportHandler; setInlineRelations flattens all the
     * lists into the PART-OF relation.
     */
    private final Map<String, List<ContentSummary>> mInlineRelations = new HashMap<String, List<ContentSummary>>();
    /**
     * Legacy article type chosen in handleStartElement; handleEndElement reads it to decide
     * whether a binary link field is required.
     */
    private ArticleType mArticleType;

    /**
     * List containing all unresolved relations added to this contentHandler.
     */
    private final List<UnresolvedRelation> mUnresolvedRelations = new ArrayList<UnresolvedRelation>();
    /**
     * Writes each unresolved relation unless an equal one is already stored.
     */
    private final UnresolvedRelationDAO mUnresolvedRelationDAO = UnresolvedRelationDAO.newInstance();

    /**
     * Resolves the creator role type when the handler is built, so every element reuses the same
     * Type instance as its map key.
     */
    public ContentImportHandler(ImportHandlerSpi pProvider, XMLImportConfiguration pConfiguration, SAXConfiguration pSAXConfiguration)
    {
        super(pProvider, pConfiguration, pSAXConfiguration);
        mLogger.info(getSystemId() + ": " + "Creating article import handler");
        TypeManager typeManager = getAPI().getTypeManager();
        mCreatorType = typeManager.getType(Type.PersonArticleRoleType, CREATOR);
    }

    /**
     * Only RelationImportHandler children are checked; a null result means that relation needed
     * nothing deferred, so nothing is queued for saveUnresolvedRelations.
     */
    @Override
    protected void onChildHandlerCompleted(ImportHandler pActiveChildHandler, String pNamespaceURI, String pLocalName)
    {
        if (pActiveChildHandler instanceof RelationImportHandler) {
            RelationImportHandler relationImportHandler = (RelationImportHandler) pActiveChildHandler;
            UnresolvedRelation unresolvedRelation = relationImportHandler.getUnresolvedRelation();
            if (unresolvedRelation != null) {
                mUnresolvedRelations.add(unresolvedRelation);
            }
        }
    }

    /**
     * Releases a lock still held when the import stops before handleEndElement; a failed release
     * is only logged as a warning, so cleanup does not throw.
     */
    @Override
    public void cleanup()
    {
        if (mArticle != null && mArticle.isLocked()) {
            try {
                mArticle.release();
            } catch (IllegalOperationException e) {
                warning("Could not release article with id: " + mArticle.getId(), e);
            }
        }
    }

    /**
     * Rolling back only releases the lock; changes already written by create, update or
     * updateArticle are not undone here.
     */
    @Override
    public void rollback()
    {
        cleanup();
    }

    /**
     * Finds or creates the article, locks it and applies the element's attributes; every error is
     * reported through error or fatalError rather than thrown, and an early return leaves mArticle
     * null so no children run.
     */
    @Override
    protected void handleStartElement(String pNamespaceURI, String pLocalName,
                                      Attributes pAttributes) throws SAXException
    {
        // Reset for each element, so a value from the previous element cannot turn a new article
        // into an update.
        mUpdate = false;
        Article article = null;
        try {
            // A lock is still held here only when a previous element never reached
            // handleEndElement; it is released first so one handler never holds two articles.
            if (mArticle != null && mArticle.isLocked()) {
                try {
                    mArticle.release();
                } catch (Exception e) {
                    /* should not happen */
                    warning("An exception occured while releasing article lock", e);
                }
                mArticle = null;
            }
            // The loader is used for both lookups below; both are scoped to the configured
            // publication id.
            ObjectLoader ol = getAPI().getObjectLoader();

            String dbid = pAttributes.getValue("dbid");
            // if update-action is not given, it is assumed that the client should be updated. This is
            // because we do not want to break existing xml files.
            String updateAction = pAttributes.getValue("update-action");
            // Both stay null unless the lookup code reaches them, and only non-null values are
            // copied onto the article after locking.
            String source = null;
            String sourceID = null;

            Article oldArticle = null;
            try {
                // The dbid lookup runs first, but a source or sourceid lookup below replaces its
                // result. When both are present, the article found by source/sourceid is the one
                // updated; an unknown dbid leaves that lookup to decide.
                if (!StringUtils.isBlank(dbid)) {
                    mLogger.debug(getSystemId() + ": " + "Getting article from dbid="
                            + dbid);
                    try {
                        oldArticle = ol.getArticle(Integer.parseInt(dbid),
                                mImportConfiguration.getPublicationId());
                    } catch (NoSuchObjectException e) {
                        // not found; the source/sourceid lookup below may still find the article
                    }
                    if (oldArticle != null)
                        mLogger.debug(getSystemId() + ": " + "Updating article with dbid=" + dbid);
                }
                // Both attributes are read even when the dbid lookup succeeded, so a given source
                // or sourceid always gets the final say.
                source = pAttributes.getValue("source");
                sourceID = pAttributes.getValue("sourceid");
                if (!StringUtils.isBlank(source) || !StringUtils.isBlank(sourceID)) {
                    mLogger.debug(getSystemId() + ": " + "Getting article from source="
                            + source + " and sourceid=" + sourceID);
                    // When this lookup throws NoSuchObjectException, the catch below creates a
                    // fresh article, but oldArticle keeps any article the dbid lookup found.
                    oldArticle = ol.getArticle(source, sourceID,
                            mImportConfiguration.getPublicationId());
                    if (oldArticle != null)
                        mLogger.debug(getSystemId() + ": " + "Updating article with source="
                                + source + " and sourceid="
                                + sourceID);
                }
            } catch (NoSuchObjectException e) {
                mLogger.debug(getSystemId() + ": " + "Creating new article");
                article = getAPI().getObjectFactory().createArticle();
            }
            // A match from either lookup makes this an update. If dbid matched but the source
            // lookup threw, oldArticle is still the dbid article, and the default update branch
            // below replaces the fresh article with it.
            if (oldArticle != null) {
                // Make {{articlexxx}} translation to real IDs possible:
                RootImportHandler.addRealId(oldArticle);

                // always update when the article is found
                mUpdate = true;
            }
            // update-action "new" forces a fresh article even though one was found, and "dont"
            // stops the element. Any other value, or none, updates the article that was found.
            if (mUpdate) {
                // perform update-action if update-action is set
                if ("new".equals(updateAction)) {
                    article = getAPI().getObjectFactory().createArticle();
                    mUpdate = false;
                }
                else if ("dont".equals(updateAction)) {
                    String message = "Article exists, will not update. "
                            + "Remove attribute update-action=\"dont\" if the article should be imported.";
                    // Returning before the lock leaves mArticle null, so createChildHandlers
                    // yields no children and the element's content is skipped.
                    error(message, null);
                    return;
                }
                else {
                    // update-action is omitted or update (or invalid value - which
                    // then defaults to update)
                    article = oldArticle;
                }
            }
            // Reached when nothing was found and no NoSuchObjectException was thrown; for example,
            // dbid="42" matches nothing and no source or sourceid is given, so a new article is
            // made.
            if (article == null) {
                article = getAPI().getObjectFactory().createArticle();
                mLogger.debug(getSystemId() + ": " + "Creating new article");
            }
            // The lock turns the article into the ArticleTransaction that all child handlers write
            // into; if it throws, mArticle is not assigned and the element is skipped.
            try {
                mArticle = (ArticleTransaction) article.lock();
            } catch (Exception e) {
                error("Error while locking article with id=" + article.getId()
                        + ". Will retry import later.", e);
                return;
            }
            // Storing the lookup keys on the article means a later import with the same source and
            // sourceid finds this article again.
            if (source != null)
                mArticle.setSource(source);
            if (sourceID != null)
                mArticle.setSourceId(sourceID);

            // Missing state keeps the current state on update and gives "draft" for a new article.
            String stateStr = pAttributes.getValue("state");
            if (stateStr == null || stateStr.length() == 0) {
                if (mUpdate) {
                    stateStr = mArticle.getState().getName();
                } else {
                    stateStr = "draft";
                }
            }

            // A missing type keeps the current type on update; for a new article the placeholder
            // name is meant to miss, which triggers the fallback to the first defined type below.
            String typeStr = pAttributes.getValue("type");
            if (StringUtils.isBlank(typeStr)) {
                if (mUpdate) {
                    typeStr = mArticle.getType().getName();
                } else {
                    typeStr = "NoneExistingArticleType";
                }
            }

            TypeManager typeManager;
            neo.xredsys.content.type.TypeManager artTypeManager;
            artTypeManager = getLegacyTypeManager();
            mArticleType = artTypeManager.getArticleType(mImportConfiguration.getPublicationId(), typeStr);
            // The fallback takes element 0 of the publication's article types and also rewrites
            // typeStr, so the API Type lookup further down uses the same name.
            if (mArticleType == null) {
                // Type not found, set default type to first individual type
                ArticleType[] types = artTypeManager.getArticleTypes(mImportConfiguration.getPublicationId());
                if (types != null && types.length > 0) {
                    mArticleType = types[0];
                    warning("Article type " + typeStr
                            + " not defined. Setting type to "
                            + mArticleType.getName(), null);
                    typeStr = mArticleType.getName();
                } else {
                    // SAXParseException is a SAXException, so this is reported by the SAXException
                    // catch below through error.
                    throw new SAXParseException("No available article types.", mLocator);
                }
            }

            typeManager = getAPI().getTypeManager();
            // An unknown state name falls back to the "draft" state with a warning instead of
            // failing the element.
            Type state = typeManager.getType(Type.ArticleStateType, stateStr);
            if (state == null) {
                state = typeManager.getType(Type.ArticleStateType, "draft");
                warning("State " + stateStr + " does not exists. Using draft.", null);
            }
            mArticle.setState(state);

            // The name is resolved a second time in the API type manager; a miss here ends the
            // element with an exception.
            Type type = typeManager.getType(Type.ArticleType, typeStr);
            if (type == null) {
                throw new SAXParseException(String.format("No Content Type with %s found. Failing the import", typeStr), mLocator);
            }
            mArticle.setType(type);

            boolean create = "new".equals(updateAction);
            // The owner publication is set only for articles being created here, so an updated
            // article keeps its existing owner.
            if (!mUpdate || create) {
                ((IOTransaction) mArticle).setOwnerPublicationId(mImportConfiguration
                        .getPublicationId());
            }

            // On update, optionally remove existing references and relations of the article.
            if (mUpdate) {
                {
                    // BooleanUtils.toBoolean is true for "true", "on" or "yes" in any case; a
                    // missing attribute gives false, so references are kept.
                    if (BooleanUtils.toBoolean(pAttributes
                            .getValue("deleteReferences"))) {
                        RelationUpdater ru = getAPI().getRelationUpdater();
                        ru.removeEntitiesFromArticle(mArticle);
                    }
                }

                {
                    // Clear the content summaries of every relation type
                    if (BooleanUtils.toBoolean(pAttributes
                            .getValue("deleteArticleRelations"))
                            || BooleanUtils.toBoolean(pAttributes
                            .getValue("delete-relations"))) {
                        // Every relation type of the article's type is set to an empty list, and
                        // updateArticle writes this at once, before the child handlers add the
                        // relations of this import.
                        ObjectUpdater ou = getAPI().getObjectUpdater();
                        RelationType[] relationTypes = mArticle.getArticleType().getRelationTypes();
                        for (RelationType relationType : relationTypes) {
                            mArticle.setContentSummaries(relationType.getName(), Collections
                                    .<ContentSummary>emptyList());
                        }
                        ou.updateArticle(mArticle);
                    }
                }
            }

            // Each date is read again and parsed with toTimestamp only when non-blank, so an
            // absent or blank attribute leaves the article's date unchanged.
            String dateStr = pAttributes.getValue("publishdate");
            if (!StringUtils.isBlank(dateStr)) {
                mArticle.setPublishDate(toTimestamp(pAttributes
                        .getValue("publishdate")));
            }
            dateStr = pAttributes.getValue("activatedate");
            if (!StringUtils.isBlank(dateStr)) {
                mArticle.setActivateDate(toTimestamp(pAttributes
                        .getValue("activatedate")));
            }
            dateStr = pAttributes.getValue("expiredate");
            if (!StringUtils.isBlank(dateStr)) {
                mArticle.setExpireDate(toTimestamp(pAttributes
                        .getValue("expiredate")));
            }

            // On update, keep-last-modified="true" calls setUpdateLastModified(false); any other
            // non-blank value such as "no" sets it to true.
            if (mUpdate) {
                // Update.
                dateStr = pAttributes.getValue("keep-last-modified");
                if (!StringUtils.isBlank(dateStr)) {
                    mArticle
                            .setUpdateLastModified(!BooleanUtils.toBoolean(pAttributes
                                    .getValue("keep-last-modified")));
                }
            } else {
                // New article.
                dateStr = pAttributes.getValue("creationdate");
                if (!StringUtils.isBlank(dateStr)) {
                    mArticle.setCreationDate(toTimestamp(pAttributes
                            .getValue("creationdate")));
                }
                dateStr = pAttributes.getValue("last-modified");
                if (!StringUtils.isBlank(dateStr)) {
                    mArticle.setLastModified(toTimestamp(pAttributes
                            .getValue("last-modified")));
                }
                dateStr = pAttributes.getValue("first-published");
                if (!StringUtils.isBlank(dateStr)) {
                    mArticle.setFirstPublished(toTimestamp(pAttributes
                            .getValue("first-published")));
                }
            }

            // The configured default section is used only when the article has no home section, so
            // an existing home section is never replaced here.
            if (mArticle.getHomeSection() == null && mDefaultSection != null) {
                mArticle.setHomeSection(mDefaultSection);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format("default home section is: '%s'", mDefaultSection.getName()));
                }
            }

            // Boolean.valueOf gives TRUE only for "true" in any case; "yes" becomes FALSE. When
            // the attribute is blank, mStaged is not assigned here.
            String stagedStr = pAttributes.getValue("staged");
            if (!StringUtils.isBlank(stagedStr)) {
                mStaged = Boolean.valueOf(pAttributes.getValue("staged"));
            }
        } catch (PersistentStoreException pse) {
            error(pse.toString(), pse);
        } catch (NoSuchObjectException nsoe) {
            error(nsoe.toString(), nsoe);
        } catch (SAXException saxe) {
            error(saxe.toString(), saxe);
        } catch (Exception e) {
            if (e instanceof SAXParseException) {
                fatalError(e.getMessage(), ((SAXParseException) e).getException());
            } else {
                error(e.getMessage(), e);
            }
        }
    }

    /**
     * Each child receives the same locked transaction and update flag;
     * SectionReferenceImportHandler also gets this handler so it can call addToDefaultInbox and
     * addToActiveIndexPage.
     */
    @Override
    protected List<? extends ImportHandler> createChildHandlers()
    {
        if (mArticle == null) {
            // No lock means there is nothing to write into, so nested elements get no handlers.
            return Collections.emptyList();
        }
        return Arrays.asList(
                new RelationImportHandler(mImportConfiguration, mSAXConfiguration,
                        mArticle, mUpdate),
                new SectionReferenceImportHandler(mImportConfiguration, mSAXConfiguration,
                        mArticle, mUpdate, this),
                new RolekeeperReferenceImportHandler(mImportConfiguration, mSAXConfiguration, mRoleKeepers),
                new ContentFieldImportHandler(mImportConfiguration, mSAXConfiguration,
                        mArticle, mInlineRelations, mInlineUnresolvedRelations,
                        mUpdate),
                new UpdateImportHandler(mImportConfiguration, mSAXConfiguration,
                        mArticle, mUpdate),
                new PriorityImportHandler(mImportConfiguration, mSAXConfiguration,
                        mArticle, mUpdate),
                new URIImportHandler(mImportConfiguration, mSAXConfiguration, mArticle),
                new TagImportHandler(mImportConfiguration, mSAXConfiguration, getTaggingRegistry(), mArticle)
        );
    }

    /**
     * Only records the section; the inbox entry is made after the article is stored.
     */
    void addToDefaultInbox(Section pSection)
    {
        mInboxes.add(pSection);
    }

    /**
     * Only records the placement; the teaser is added to the index page after the article is
     * stored.
     */
    void addToActiveIndexPage(Section pSection, int pPriority)
    {
        mIndexPages.put(pSection, pPriority);
    }

    /**
     * Applies the collected relations and role keepers, stores the article, then does work that
     * needs the stored article. Failures are reported through error, and the finally block always
     * releases the lock.
     */
    @Override
    protected void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException
    {
        try {
            // A binary type must carry a Link in its binary field; without one the element is
            // rejected before anything is stored, and an empty title is taken from the link.
            if (mArticleType.isBinary()) {
                Link newBinaryLink = (Link) mArticle.getFieldValue(mArticleType.getBinaryField().getName());
                if (newBinaryLink == null) {
                    error("No binary field set on a binary content, unable to import.", null);
                    return;
                } else {
                    if (StringUtils.isEmpty(mArticle.getTitle())) {
                        mArticle.setTitle(newBinaryLink.getTitle());
                    }
                }
            }

            // Inline relations, creator and authors are set on the transaction first, so the
            // single create or update below stores them together with the fields.
            setInlineRelations(mArticle, mInlineRelations);
            addCreator();
            addAuthors();

            // New articles are created directly; updates go through the staging choice when
            // staging is enabled for the article.
            if (!mUpdate) {
                mArticle.create();
            } else {

                // Example: with staged="true", an article that is not yet staged and an original
                // state of published, the STAGE transition stores the import as a staged copy and
                // keeps the live version.
                if (isStagingEnabled(mArticle)) {
                    if ("published".equals(mArticle.getState()
                            .getName())
                            && mArticle.isStaged()) {
                        // Publishing a staged article.
                        mArticle.update(ArticleTransaction.Transition.PUBLISH);
                    } else if (mStaged == null) {
                        /* Neither staged nor published requested. Use default behavior. */
                        mArticle.update();
                    } else if (mStaged) {
                        if (mArticle.isStaged()) {
                            // Updating an already staged article.
                            mArticle.update();
                        } else if ("published".equals(mArticle
                                .getOriginalState()
                                .getName())) {
                            // If the original state is published a staged version of this
                            // should be created.
                            mArticle
                                    .update(ArticleTransaction.Transition.STAGE);
                        } else {
                            // TODO: Should not we remove staged versions when a
                            // non-published article is imported?
                            mArticle.update();
                        }
                    } else {
                        // staged="false": a staged article now marked deleted gets the DELETE
                        // transition, and a staged one in any other non-published state is
                        // unpublished with its staged copy kept; other cases do a plain update.
                        if ("deleted".equals(mArticle.getState()
                                .getName())
                                && mArticle.isStaged()) {
                            mArticle
                                    .update(ArticleTransaction.Transition.DELETE);
                        } else if (!"published".equals(mArticle
                                .getState()
                                .getName())
                                && mArticle.isStaged()) {
                            mArticle
                                    .update(ArticleTransaction.Transition.UNPUBLISH_AND_KEEP_STAGED);
                        } else {
                            mArticle.update();
                        }
                    }
                } else {
                    mArticle.update();
                }
            }

            // Inboxes and index pages are filled only after the store, since both refer to the
            // article's hash key.
            ArticleTransaction article = mArticle;
            for (Section section : mInboxes) {
                addToDefaultInbox(article, section);
            }
            for (Map.Entry<Section, Integer> entry : mIndexPages.entrySet()) {
                Section section = entry.getKey();
                Integer priority = entry.getValue();
                addToActiveIndexPage(article, section, priority);
            }
            // The article id used as the content id is known only after create, so unresolved
            // relations are saved at this point.
            saveUnresolvedRelations(mArticle, mUnresolvedRelations);

            /**
             * Update all unresolved Content Relation to this content
             */

            mUnresolvedRelationHandler.updateUnresolvedContentRelation(mArticle);
        } catch (Exception e) {
            error("Error while storing article", e);
        } finally {
            // The real id is registered even after a failed store, and the lock is released
            // whenever mArticle was set; a failed release is fatal.
            if (mArticle != null) {
                /* Make {{articlexxx}} translation to real IDs possible: */
                RootImportHandler.addRealId(mArticle);

                try {
                    mArticle.release();
                    mArticle = null;
                } catch (Exception e) {
                    fatalError("Exception while releasing lock.", e);
                }
            }
        }
    }

    /**
     * Delegates to ArticleUtils with the API object loader; the result decides which update
     * transition is used.
     */
    boolean isStagingEnabled(ArticleTransaction pArticle)
    {
        return ArticleUtils.isStagingEnabled(pArticle, getAPI().getObjectLoader());
    }

    /**
     * The storage service is looked up once and cached in mStorage.
     */
    protected Storage getStorage()
    {
        if (mStorage == null) {
            mStorage = (Storage) GlobalBus.lookupSafe("/com/drasatia/storage/Storage");
        }
        return mStorage;
    }

    /**
     * Only the first person listed for the creator role is used; any further creators in the
     * import are ignored.
     */
    private Person getCreator()
    {
        List<Person> personList = mRoleKeepers.get(mCreatorType);

        if (personList != null && !personList.isEmpty()) {
            return personList.get(0);
        }

        return null;

    }

    /**
     * On update, existing creators are replaced only when the import names one. A new article with
     * no creator gets mDefaultUser when one is configured, or otherwise no creator.
     */
    private void addCreator() throws IllegalOperationException
    {
        Person creator = getCreator();

        if (mUpdate) {
            if (creator != null) {
                removeExistingCreators(mCreatorType);
                mArticle.addRoleKeeper(creator, mCreatorType);
            }
        } else {
            if (creator != null) {
                mArticle.addRoleKeeper(creator, mCreatorType);
            } else if (mDefaultUser != null) {
                mArticle.addRoleKeeper(mDefaultUser, mCreatorType);
            }
        }
    }

    /**
     * Authors are only added, never removed. Example: existing author ids 5 and 7 with imported
     * authors 7 and 9 add only 9, so the article ends with 5, 7 and 9.
     */
    private void addAuthors() throws IllegalOperationException
    {
        TypeManager typeManager = getAPI().getTypeManager();
        Type authorType = typeManager.getType(Type.PersonArticleRoleType, AUTHOR);

        List<Integer> oldAuthors = new ArrayList<Integer>();

        // Ids come from the right side of each existing role relation and are compared with
        // Person.getId to skip duplicates.
        for (IORelation relation : mArticle.getRoleKeepers(authorType)) {
            oldAuthors.add(relation.getRight().getObjectId());
        }

        List<Person> authors = mRoleKeepers.get(authorType);

        if (authors != null) {
            for (Person person : authors) {
                if (!oldAuthors.contains(person.getId())) {
                    mArticle.addRoleKeeper(person, authorType);
                }
            }
        }
    }

    /**
     * Each existing creator is loaded by the id on the right side of its relation so it can be
     * removed by Person.
     */
    private void removeExistingCreators(Type pCreatorType)
    {
        IORelation[] existingCreator = mArticle.getRoleKeepers(pCreatorType);
        for (IORelation ioRelation : existingCreator) {
            Person person = getAPI().getObjectLoader().getPerson(ioRelation.getRight().getObjectId());
            mArticle.removeRoleKeeper(person, pCreatorType);
        }
    }

    /**
     * Both the child relations and the inline relations get the stored article id first;
     * createUnresolvedRelationIfNotExisting keeps a re-import from storing the same one twice, and
     * an SQL failure is fatal.
     */
    private void saveUnresolvedRelations(Article pArticle, List<UnresolvedRelation> pUnresolvedRelations) throws
            SAXException
    {
        for (UnresolvedRelation unresolvedRelation : pUnresolvedRelations) {
            unresolvedRelation.setContentID(pArticle.getId());
            try {
                mUnresolvedRelationDAO.createUnresolvedRelationIfNotExisting(unresolvedRelation);
            } catch (SQLException e) {
                fatalError(String.format("Unable to store unresolved relation %s", unresolvedRelation),
                        e);
            }
        }

        for (UnresolvedRelation unresolvedRelation : mInlineUnresolvedRelations) {
            unresolvedRelation.setContentID(pArticle.getId());
            try {
                mUnresolvedRelationDAO.createUnresolvedRelationIfNotExisting(unresolvedRelation);
            } catch (SQLException e) {
                fatalError(
                        String.format("Unable to store inline unresolved relation %s",
                                unresolvedRelation),
                        e);
            }
        }
    }

    /**
     * Every inline relation list is merged into PART-OF. If the map has keys but all the lists are
     * null or empty, PART-OF is cleared; an empty map leaves PART-OF untouched.
     */
    private void setInlineRelations(ArticleTransaction pArticleTransaction,
                                    Map<String, List<ContentSummary>> pInlineRelations)
    {
        List<ContentSummary> summaries = new ArrayList<ContentSummary>();

        for (List<ContentSummary> value : pInlineRelations.values()) {
            if (value != null) {
                summaries.addAll(value);
            }
        }

        if (!summaries.isEmpty()) {
            pArticleTransaction.setContentSummaries("PART-OF", summaries);
        } else if (!pInlineRelations.isEmpty()) {
            pArticleTransaction.setContentSummaries("PART-OF", Collections
                    .<ContentSummary>emptyList());
        }
    }

    /**
     * The first inbox with a null or empty name is treated as the section's default; the article
     * is put at the head of its list and the search stops.
     */
    private void addToDefaultInbox(ArticleTransaction pArticle, Section pSection) throws SAXException
    {
        Collection<ListPool> inboxes = pSection.getInboxes();
        for (ListPool inbox : inboxes) {
            if (StringUtils.isEmpty(inbox.getName())) {
                EditableContentList contentList = inbox.getContentList();
                contentList.prepend(Collections.singletonList(pArticle.getHashKey()));
                return;
            }
        }
        // Reached only when no inbox of the section has an empty name.
        error(String.format("No default inbox found in section with id %s", pSection.getId()), null);
    }

    /**
     * The root group's name selects a GridLayout, the priority selects a GridElementGroup, and
     * that group's name selects the matching Area; for priority 2 the teaser goes into the area
     * named after element group 2.
     */
    private void addToActiveIndexPage(Article pArticle, Section pSection, int pPriority) throws SAXException
    {
        IndexPage indexPage = pSection.getActiveIndexPage();
        Group rootGroup = indexPage.getElements();
        String rootGroupName = rootGroup.getDescriptor().getName();
        TemplateManager templateManager = TemplateManager.getTemplateManager();
        GridLayout gridLayout = templateManager.getGridLayout(pSection.getOwnerPublicationId(), rootGroupName);

        if (gridLayout == null) {
            error(String.format("No GridLayout found with name \"%s\" in publication with id \"%s\"",
                    rootGroupName, pSection.getOwnerPublicationId()),
                    null);
            return;
        }

        GridElementGroup gridElementGroup = gridLayout.getElementGroup(pPriority);

        if (gridElementGroup == null) {
            error(String.format("No GridElementGroup found for priority \"%s\" in GridLayout \"%s\"",
                    pPriority, rootGroupName), null);
            return;
        }

        String areaName = gridElementGroup.getName();
        List<Area> areas = rootGroup.getAreas();

        for (Area area : areas) {
            if (area.getDescriptor().getName().equals(areaName)) {
                // The teaser is added to the loaded element tree before the lock, and setElements
                // then writes that changed tree back to the page.
                addToArea(pArticle, area);
                IndexPageTransaction indexPageTransaction = null;

                try {
                    // Only the first matching area is changed, and the page lock is released in
                    // finally even when the update fails.
                    indexPageTransaction = (IndexPageTransaction) indexPage.lock();
                    indexPageTransaction.setElements(rootGroup);
                    indexPageTransaction.update();
                } catch (IllegalOperationException e) {
                    error("Error while storing article", e);
                } finally {
                    if (indexPageTransaction != null && indexPageTransaction.isLocked()) {
                        try {
                            indexPageTransaction.release();
                        } catch (IllegalOperationException e) {
                            fatalError("Exception while releasing lock.", e);
                        }
                    }
                }

                return;
            }
        }

        // Reached when no area of the root group has the element group's name.
        error(String.format("No Area found with name \"%s\" in group \"%s\"", areaName, rootGroupName), null);
    }

    /**
     * Builds a teaser from the summary descriptor of the article's type, with an edit link to the
     * article's hash-key URI and the MIME type of the summary content type.
     */
    private void addToArea(Article pArticle, Area pArea)
    {
        URI articleURI = pArticle.getHashKey().toURI();
        ArticleType articleType = pArticle.getArticleType();
        ContentDescriptorFactory contentDescriptorFactory = mImportConfiguration.getContentDescriptorFactory();
        ContentDescriptor contentDescriptor =
                contentDescriptorFactory.createContentDescriptorForArticle(articleType, null);
        ContentDescriptor summaryDescriptor = contentDescriptor.getSummaryDescriptor();
        String mimeType = MIMEType.getMIMEforContentType(summaryDescriptor.getContentType());
        Link contentLink = new Link(articleURI, "edit", mimeType, "");
        ContentSummary contentSummary = new ContentSummary(summaryDescriptor, contentLink);
        // Only fields in the COM.DRASATIA.DEFAULT property group with non-null values are copied
        // into the summary.
        for (PropertyDescriptor propertyDescriptor : summaryDescriptor
                .getPropertyGroup("COM.DRASATIA.DEFAULT")
                .getPropertyDescriptors()) {
            Object fieldValue = pArticle.getFieldValue(propertyDescriptor.getName());
            if (fieldValue != null) {
                contentSummary.setProperty(propertyDescriptor, fieldValue);
            }
        }
        pArea.add(new Property(new Teaser(contentSummary)));
    }

    /**
     * Returns the shared legacy type manager, which resolves article types by publication id and
     * name.
     */
    protected neo.xredsys.content.type.TypeManager getLegacyTypeManager()
    {
        return neo.xredsys.content.type.TypeManager.getInstance();
    }

    /**
     * Looked up on each call and handed to the tag child handler.
     */
    TaggingRegistry getTaggingRegistry()
    {
        return (TaggingRegistry) GlobalBus.lookupSafe("/com/drasatia/classification/TaggingRegistry");
    }


    /**
     * Handles the update element in the 2009 import namespace; it can only change the source and
     * sourceid of an article that is being updated.
     */
    private static class UpdateImportHandler extends AbstractImportHandler
    {
        private final ArticleTransaction mArticle;
        private final boolean mUpdate;

        public UpdateImportHandler(XMLImportConfiguration pImportConfiguration,
                                   SAXConfiguration pSAXConfiguration,
                                   ArticleTransaction pArticle, boolean pUpdate)
        {
            super(new AbstractImportHandler.ProviderStub("1.0", "Imports update.") {
                @Override
                public boolean supportsElement(String pNamespaceURI, String pLocalName,
                                               Attributes pAttributes)
                {
                    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "update".equals(pLocalName);
                }
            },
                    pImportConfiguration,
                    pSAXConfiguration);

            mArticle = pArticle;
            mUpdate = pUpdate;
        }

        @Override
        public void handleStartElement(String pNamespaceURI, String pLocalName,
                                       Attributes pAttributes) throws SAXException
        {
            // The old attributes only trigger a warning; they no longer select or change the
            // article.
            if (pAttributes.getValue("source") != null || pAttributes.getValue("sourceid") != null) {
                warning("source/sourceid is deprecated in <update/>. Use newsource/newsourceid in <update/> to" +
                        " change source/sourceid of this article. " +
                        "NOTE, update no longer specifies the article to be updated.", null);
            }

            // The new keys are applied only on update and only when no article in the publication
            // already uses them; a match on this same article is refused as well.
            if (mUpdate && (pAttributes.getValue("newsource") != null || pAttributes.getValue("newsourceid") != null)) {
                ObjectLoader ol = getAPI().getObjectLoader();
                String source = pAttributes.getValue("newsource");
                String sourceid = pAttributes.getValue("newsourceid");
                Article a = null;
                try {
                    a = ol.getArticle(source, sourceid, mImportConfiguration.getPublicationId());
                } catch (NoSuchObjectException ignore) {
                    // source/sourceid not in use.
                }
                if (a != null) {
                    warning("Can not set source=" + source + " and sourceid=" + sourceid + ". " +
                            "source/sourceid used by article with id=" + a.getId(), null);
                } else {
                    mArticle.setSource(source);
                    mArticle.setSourceId(sourceid);
                }
            }
        }
    }

    /**
     * Sets the article's priority from the value attribute or, failing that, from the element's
     * text.
     */
    private static class PriorityImportHandler extends AbstractImportHandler
    {
        private final ArticleTransaction mArticle;
        private final StringBuilder mValue = new StringBuilder();
        private boolean mAttributeValue = false;

        public PriorityImportHandler(XMLImportConfiguration pImportConfiguration,
                                     SAXConfiguration pSAXConfiguration,
                                     ArticleTransaction pArticle, boolean pUpdate)
        {
            super(new AbstractImportHandler.ProviderStub("1.0", "Imports priority.") {
                @Override
                public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
                {
                    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "priority".equals(pLocalName);
                }
            },
                    pImportConfiguration,
                    pSAXConfiguration);

            mArticle = pArticle;
        }

        @Override
        protected void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException
        {
            String valueString = pAttributes.getValue("value");
            // The attribute is trimmed before parsing; a non-integer value only warns, leaving
            // mAttributeValue false so the text can still be used.
            if (!StringUtils.isBlank(valueString)) {
                try {
                    mArticle.setPriority(Integer.parseInt(valueString.trim()));
                    mAttributeValue = true;
                } catch (NumberFormatException e) {
                    warning("priority must be an Integer", e);
                }
            }
        }

        @Override
        public boolean supportsCharacters()
        {
            return true;
        }

        @Override
        protected void handleCharacters(String pText) throws SAXException
        {
            mValue.append(pText);
        }

        @Override
        protected void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException
        {
            // The text is used only when the attribute did not set a priority; for a priority
            // element with value="3" and text 5, the priority stays 3.
            if (!mAttributeValue) {
                String valueString = this.mValue.toString().trim();
                if (!StringUtils.isEmpty(valueString)) {
                    try {
                        mArticle.setPriority(Integer.parseInt(valueString));
                    } catch (NumberFormatException e) {
                        warning("priority must be an Integer", e);
                    }
                }
            }
        }
    }

    /**
     * Collects the text of a uri element, checks it as a java.net.URI and adds it to the article
     * as a relative URI.
     */
    private static class URIImportHandler extends AbstractImportHandler
    {
        private final ArticleTransaction mArticle;
        private final StringBuilder mURI = new StringBuilder();
        private static final String UTF_8 = "UTF-8";
        /**
         * Defaults to true, so a URI becomes the default unless use-as-default says otherwise.
         */
        private boolean mDefault = true;


        public URIImportHandler(XMLImportConfiguration pImportConfiguration,
                                SAXConfiguration pSAXConfiguration,
                                ArticleTransaction pArticle)
        {
            super(new AbstractImportHandler.ProviderStub("1.0", "Imports relative URI.") {
                @Override
                public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
                {
                    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "uri".equals(pLocalName);
                }
            },
                    pImportConfiguration,
                    pSAXConfiguration);
            mArticle = pArticle;
        }

        @Override
        protected void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException
        {
            String defaultStr = pAttributes.getValue("use-as-default");
            if (!StringUtils.isEmpty(defaultStr)) {
                // Boolean.parseBoolean is true only for "true" in any case; "yes" or "1" makes the
                // URI non-default.
                mDefault = Boolean.parseBoolean(pAttributes.getValue("use-as-default"));
            }
        }

        @Override
        public boolean supportsCharacters()
        {
            return true;
        }

        @Override
        protected void handleCharacters(String pText) throws SAXException
        {
            mURI.append(pText);
        }

        @Override
        protected void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException
        {
            // Text from all character callbacks is joined and trimmed; whitespace-only content
            // adds nothing.
            String uriString = this.mURI.toString().trim();
            if (!StringUtils.isEmpty(uriString)) {
                // Make sure URI is correct.
                try {
                    // URI syntax is checked before the value is stored; an invalid value throws a
                    // SAXException instead of reporting through error.
                    URI uri = new URI(uriString);
                    mArticle.addRelativeURI(uri, mDefault);
                } catch (URISyntaxException e) {
                    throw new SAXException(String.format("%s encoding is not supported", UTF_8), e);
                }
            }
        }
    }
}
