package com.drasatia.syndication.xml;

import com.drasatia.common.util.ExecutorUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.IOObjectImpl;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Publication;
import neo.xredsys.api.SectionImpl;
import neo.xredsys.api.StagedEventListener;
import neo.xredsys.api.services.AsyncEventListenerService;

import org.apache.commons.lang.Validate;

/**
 * This provides for services that needs to export objects. The managers
 * contains several different export configurations and will trigger the export
 * with the right writer and transformer.
 *
 */
public class ExportManager extends AsyncEventListenerService implements
        StagedEventListener {

    /**
     * Unbounded, so handle never blocks or drops an event. It is used as a lock in handle to make
     * the duplicate check and the offer atomic.
     */
    private final BlockingQueue<IOEvent> mExportQueue = new LinkedBlockingQueue<IOEvent>();
    private final ExportConfigurationHandler mConfigurationHandler = new ExportConfigurationHandler();
    private ExecutorService mExecutorService;
    private ObjectLoader mObjectLoader;

    public ExportManager() {

        // The meaning of false is defined by AsyncEventListenerService.
        super(false);
    }

    /**
     * Get whether the service is enabled.
     *
     * @return True if the service is enabled, else false.
     */
    public boolean isEnabled() {

        return isServiceEnabled();
    }

    /**
     * Generic setter that take into account all types of enablement arguments.
     *
     * @param pEnabled
     *            Whether the service should be enabled.
     */
    public void setEnabled(boolean pEnabled) {

        setServiceEnabled(pEnabled);
    }

    /**
     * For IoC: Add more configurations to the export manager.
     *
     * @param pIgnored
     *            Legacy argument that is ignored.
     * @param pConfiguration
     *            The export configuration to register.
     */
    public void addConfiguration(String pIgnored,
            ExportConfiguration pConfiguration) {
        mConfigurationHandler.addConfiguration(pConfiguration);
    }

    /**
     * Get the revision of this service.
     *
     * @return The latest revision number of this service.
     */
    public String getRevision() {

        return "$Revision: #1 $";
    }

    /**
     * {@inheritDoc}
     *
     * Starts the export manager, a single thread that allows for the persistent
     * storage of the exports.
     */
    @Override
    protected void startEventListener() {

        mLogger.info("ExportManager enabled, starting.");
        Validate
                .notNull(mObjectLoader,
                        "Object Loader not set, will not start the '"
                                + getClass().getName() + "' service");
        Validate.notNull(getCollector(), "Collector not set, will not start the '" + getClass().getName() + "' service");

        mLogger.debug("Starting ExportManager as a service.");

        // A single worker thread exports events one at a time, in queue order. It is a daemon
        // thread, so it does not keep the JVM alive.
        mExecutorService = Executors
                .newSingleThreadExecutor(new ThreadFactory() {

                    public Thread newThread(Runnable r) {

                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY - 1);
                        thread.setName("ExportManager");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        mExecutorService.execute(new ExportTask());
    }

    /**
     * {@inheritDoc}
     *
     * Shuts down the export manager and its blocking queue.
     */
    @Override
    protected void stopEventListener() {

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Stopping ExportManager.");
        }

        // Allows up to 10 seconds for the worker to stop. ExportTask leaves its loop when take() is
        // interrupted.
        ExecutorUtil.shutdown(mExecutorService, 10, mLogger, getClass());
    }

    /**
     * Export the given IO object, assuming the object is of a desked type.
     * <p/>
     * This method will not deliver the object to the exporter (even though it
     * will be serialized and written out by the writer), but it will not act on
     * transformers that have been named as consumers.
     *
     * @param pObject
     *            The object to export.
     * @throws NoSuchObjectException
     *             If the object no longer exists in the DB.
     * @throws SQLException
     *             If the DB was unable to look up the object.
     */
    public void exportObject(IOObject pObject) throws NoSuchObjectException,
            SQLException {

        exportObject(pObject, null);
    }

    /**
     *
     * Export the given IO object, assuming the object is of a desked type.
     * <p/>
     * This method will not deliver the object to the exporter (even though it
     * will be serialized and written out by the writer), but it will not act on
     * transformers that have been named as consumers.
     *
     *
     * @param pObject
     *            The object to export.
     * @param pEvent
     *            The event that caused this object to be exported.
     * @throws SQLException
     *             If the DB was unable to look up the object.
     * @throws NoSuchObjectException
     *             If the object no longer exists in the DB.
     */
    public void exportObject(IOObject pObject, IOEvent pEvent)
            throws SQLException, NoSuchObjectException {

        List<ExportConfiguration> configurations;
        ExportWriter writer;
        IOObject objectToBeExported;

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Exporting " + pObject);
        }

        configurations = mConfigurationHandler.getExportConfigurations(pObject);

        if (!configurations.isEmpty()) {
            for (ExportConfiguration configuration : configurations) {

                // canExport runs for each configuration, so one configuration that rejects the
                // object does not stop the others.
                if (canExport(pObject, pEvent, configuration)) {

                    writer = configuration.getExportWriter();

                    if (writer == null) {

                        // A missing writer aborts the whole export, so configurations later in the
                        // list are skipped for this object.
                        throw new ExportException("No writer defined",
                                pObject.getId());
                    }

                    objectToBeExported = pObject;

                    // object type 1 is an article
                    if (pObject.getObjectType() == 1) {
                        objectToBeExported = resolveArticleToBeExported(
                                configuration, pEvent, (Article) pObject);
                    }

                    // Null when the article resolves to no exportable variant, for example a
                    // staged event on a configuration that does not export staged articles.
                    if (objectToBeExported != null) {
                        writer.writeObject(objectToBeExported, configuration);

                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("Exported object: "
                                    + objectToBeExported.getHashKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * With a "staged" event, the article is returned only when the configuration exports staged
     * articles and the article is staged; otherwise null. For any other event, a staged article is
     * swapped for its published variant. Without an event, staged articles are exported only when
     * the configuration allows it.
     */
    Article resolveArticleToBeExported(ExportConfiguration pConfiguration,
            IOEvent pEvent, Article pArticle) {

        Article article = null;

        if (pEvent != null) {

            if (IOEvent.STAGED.equals(pEvent
                    .getParameter(IOEvent.EVENT_TYPE_PARAMETER))) {

                if (pConfiguration.getExportStaged() && pArticle.isStaged()) {
                    article = pArticle;
                }

            } else {
                article = pArticle.isStaged() ? pArticle
                        .getPublishedVariant() : pArticle;
            }

        } else {
            // no event means we are looking up an article from outside of the
            // event handling context, like an export.
            article = pArticle;

            if (!pConfiguration.getExportStaged() && pArticle.isStaged()) {
                // this configuration does not export staged articles, so use
                // the published variant instead.
                article = pArticle.getPublishedVariant();
            }
        }

        return article;
    }

    private boolean canExport(IOObject pObject, IOEvent pEvent,
            ExportConfiguration pConfiguration) {
        ExportFilter filter;
        String objTypeString;
        Article a;
        Pool p;

        if (!pConfiguration.isEnabled()) {
            return false;
        }

        if (pEvent != null && pConfiguration.isDisableEvents()) {
            // user has disabled all events in this configuration so will not
            // act on any event
            return false;
        }

        // Events from import are dropped unless the configuration accepts imports; calls without
        // an event are never filtered here.
        if (pEvent != null && pConfiguration.isImport() == false
                && "import".equals(pEvent.getSource())) {

            if (mLogger.isDebugEnabled()) {
                mLogger.debug(getDebugMessage(
                        "The object has source import, will not export.",
                        pEvent));
            }

            return false;
        }

        filter = pConfiguration.getExportFilter();

        // The filter only sees events, so direct exports with a null event bypass it.
        if (filter != null && pEvent != null) {

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("ExportManager.acceptEvent: calling export filter");
            }

            if (!filter.filterEvent(pEvent)) {
                return false;
            }

        }

        if (pObject instanceof Article && !pConfiguration.isPreview()) {
            a = (Article) pObject;

            if ("preview".equals(a.getState().getName())) {

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Will not export preview article");
                }

                return false;
            }
        }

        if (pObject instanceof Pool && !pConfiguration.isPreview()) {
            p = (Pool) pObject;

            if ("frontpagePreview".equals(p.getType().getName())) {

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Will not export preview pool");
                }

                return false;
            }
        }

        objTypeString = IOObjectImpl.objectTypeAsString(pObject.getObjectType());

        if (!pConfiguration.shouldExportObjectType(objTypeString)) {

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Current configuration does not acception object type: "
                        + objTypeString);
            }

            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     *
     * Accepts save, insert and delete events on objects covered by an export
     * configuration, section-article relation deletions and section events.
     */
    @Override
    protected boolean accept(IOEvent pEvent) {

        IOObject object;

        if (mLogger.isDebugEnabled()) {
            mLogger.debug(getDebugMessage("Got event:", pEvent));
        }

        // Save, delete and insert events are accepted only if the object still loads and at least
        // one configuration covers it. A load failure or any other exception means the event is
        // rejected.
        if (pEvent.getType() == IOEvent.SAVE
                || pEvent.getType() == IOEvent.DELETE
                || pEvent.getType() == IOEvent.INSERT) {

            try {

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("EventManager.acceptEvent, object type is "
                            + pEvent.getObjectKey().getObjectType()
                            + " and event type is " + pEvent.getType());
                }

                object = null;

                try {
                    object = pEvent.getObject();
                } catch (SQLException e) {
                    mLogger.debug("Failed to load object", e);
                } catch (NoSuchObjectException e) {
                    // this is expected.
                }

                if (object != null) {

                    if (!mConfigurationHandler.getExportConfigurations(object)
                            .isEmpty()) {

                        return true;
                    }
                }

            } catch (Exception e) {

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Exception: ", e);
                }
            }

        } else if (pEvent.isRelationEvent()
                && pEvent.getType() == IOEvent.RELATION) {
            // relation between a section (type 2) and an article (type 1)
            if (pEvent.getObjectKey().getObjectType() == 2
                    && pEvent.getRelationObjectKey().getObjectType() == 1) {
                return true;
            }
        }

        // A delete event on a section is accepted even when the object can no longer be loaded, so
        // ExportTask can build a placeholder section from the key.
        return pEvent.getObjectKey().getObjectType() == 2
                && pEvent.getType() == IOEvent.DELETE;
    }

    /**
     * {@inheritDoc}
     *
     * Will enqueue the object of the event, so that a separate thread can
     * export it
     */
    @Override
    protected void handle(IOEvent pEvent) {

        boolean similarEventFound;

        if (mLogger.isDebugEnabled()) {
            mLogger.debug(getDebugMessage("ExportManager.handleEvent()", pEvent));
        }

        // The scan and the offer happen under one lock, so two similar events cannot both be
        // queued. Only events still waiting count; one already taken by the worker does not block
        // a new one.
        synchronized (mExportQueue) {

            similarEventFound = false;

            for (IOEvent event : mExportQueue) {

                if (isSimilar(pEvent, event)) {

                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug(getDebugMessage(
                                "Duplicate found. Event will not be added to export queue.",
                                event));
                    }

                    similarEventFound = true;
                    break;
                }
            }

            if (!similarEventFound) {
                mExportQueue.offer(pEvent);

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(getDebugMessage("Event added to export queue.", pEvent));
                }
            }
        }
    }

    /**
     * Relation events compare only the related object's key, and plain events only their own key.
     * Event type is ignored, so a later type for the same object is dropped while an earlier one
     * is queued.
     */
    private boolean isSimilar(IOEvent pEvent1, IOEvent pEvent2) {

        if (pEvent1.isRelationEvent() && pEvent2.isRelationEvent()) {
            return pEvent1.getRelationObjectKey().equals(
                    pEvent2.getRelationObjectKey());
        }

        return pEvent1.isRelationEvent() == pEvent2.isRelationEvent()
                && pEvent1.getObjectKey().equals(pEvent2.getObjectKey());
    }

    private String getDebugMessage(String pMessage, IOEvent pEvent) {

        return String.format("%s Object key: %s, event type: %s, relation event: %s", pMessage,
                pEvent.isRelationEvent() ? pEvent.getRelationObjectKey() : pEvent.getObjectKey(),
                        pEvent.getType(), pEvent.isRelationEvent());
    }

    /**
     * Triggered for export of objects by referring to their IOObject
     * representation.
     *
     * @param pObject
     *            The object to export by referring to its IOObject
     *            representation.
     * @throws SQLException
     *             If the object could not be loaded from the DB.
     * @throws NoSuchObjectException
     *             If the object no longer exists.
     * @throws ExportException
     *             If no writer was registered for this export configuration.
     */
    public void export(IOObject pObject) throws SQLException,
            NoSuchObjectException, ExportException {

        export(pObject.getHashKey());
    }

    /**
     * Triggered for export of objects by referring to their IOHashKey
     * representation.
     *
     * @param pKey
     *            The object, or IOHashKey representation of the object.
     * @throws SQLException
     *             If the object could not be loaded from the DB.
     * @throws NoSuchObjectException
     *             If the object no longer exists.
     * @throws ExportException
     *             If no writer was registered for this export configuration.
     */
    public void export(Object pKey) throws SQLException, NoSuchObjectException,
            ExportException {

        export(pKey, null, true);
    }

    /**
     * Triggered for export of objects by referring to their IOHashKey
     * representation. Note that this method will also accept actual IOObjects,
     * instead of their {@link neo.xredsys.api.IOHashKey} representations. It
     * will alter its behavior based on whether or not the object key is an
     * {@link neo.xredsys.api.IOObject} or an
     * {@link neo.xredsys.api.IOHashKey}.
     *
     * @param pKey
     *            The object, or IOHashKey representation of the object.
     * @param pEvent
     *            The IO event that caused the export, if any.
     * @param pSynchronous
     *            Whether or not the export should be triggered synchronously.
     * @throws SQLException
     *             If the object could not be loaded from the DB.
     * @throws NoSuchObjectException
     *             If the object no longer exists.
     * @throws ExportException
     *             If no writer was registered for this export configuration.
     */
    public void export(Object pKey, IOEvent pEvent, boolean pSynchronous)
            throws SQLException, NoSuchObjectException, ExportException {

        IOObject object;
        int pubID;
        Publication publication;
        IOHashKey key;

        if (pKey instanceof IOHashKey) {

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Object is IOHashKey");
            }

            key = (IOHashKey) pKey;
            object = mObjectLoader.getObject(key);
        } else if (pKey instanceof IOObject) {

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Object is IOObject");
            }

            object = (IOObject) pKey;
        } else {
            // nothing to export
            return;
        }

        // An object whose owner publication is unknown to the loader is skipped without error.
        pubID = object.getOwnerPublicationId();

        publication = mObjectLoader.getPublicationById(pubID);

        if (publication != null) {
            exportObject(object, pEvent);
        }
    }

    /**
     * Inject object loader to connect to the DB.
     *
     * @param pObjectLoader
     *            The object loader to inject.
     */
    public void setObjectLoader(ObjectLoader pObjectLoader) {

        mObjectLoader = pObjectLoader;
    }

    /**
     * Runnable thread for exporting.
     */
    protected class ExportTask implements Runnable {

        boolean mActive = true;

        public void run() {
            IOEvent event;
            Object object;

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("ExportThread is running");
            }

            while (mActive) {

                try {
                    // get the next event that needs to be exported
                    // (will block until one is available)
                    event = mExportQueue.take();
                    object = getObjectFromEvent(event);

                    // Passes the event along, so staged handling and the configuration's event
                    // rules apply.
                    export(object, event, false);
                } catch (InterruptedException e) {
                    // stopEventListener interrupts take(): the worker ends.
                    mActive = false;
                } catch (Exception e) {
                    mLogger.error("Exception in ExportTask: " + e.toString(), e);
                }
            }
        }

        private Object getObjectFromEvent(IOEvent pEvent)
                throws InterruptedException {

            Object object;
            int id;

            // delete event on a section (object type 2)
            if (pEvent.getType() == IOEvent.DELETE
                    && pEvent.getObjectKey().getObjectType() == 2) {

                id = pEvent.getObjectKey().getObjectId();
                object = new SectionImpl(id, pEvent.getObjectKey()
                        .getPublicationId());

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Delete section with id=" + id);
                }

            } else {
                // For relation events the related object is exported, for example the article in a
                // section-article relation, not the section.
                object = pEvent.isRelationEvent() ? pEvent.getRelationObjectKey() : pEvent.getObjectKey();
            }

            return object;
        }
    }

}
