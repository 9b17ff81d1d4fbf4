// Stand-in for the content engine's persistent store: every object in memory, ids, locks, events.
package neo.xredsys.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

import neo.xredsys.acl.Role;

/**
 * The in-memory engine: holds every stored object by key (lookups get copies), one id counter per
 * object type (starting at 1), the locks of open transactions, the roles, the staged article
 * variants and the event listeners. Each commit is logged at INFO and fires an {@link IOEvent}
 * (1 insert, 3 save, 2 delete; 101 when an article enters or leaves a section) to every listener,
 * on the committing thread and after the store is consistent again.
 */
public final class Repository {
    private static final Logger LOGGER = Logger.getLogger(Repository.class);
    private static volatile Repository sInstance = new Repository();

    private final Map<IOHashKey, IOObjectImpl> mObjects = new LinkedHashMap<IOHashKey, IOObjectImpl>();
    private final Map<Integer, ArticleTransactionImpl> mStagedArticles = new HashMap<Integer, ArticleTransactionImpl>();
    private final Map<IOHashKey, IOObjectImpl> mLocks = new HashMap<IOHashKey, IOObjectImpl>();
    private final Map<Integer, Integer> mCounters = new HashMap<Integer, Integer>();
    private final Map<String, Role> mRoles = new LinkedHashMap<String, Role>();
    private final Set<Integer> mStagingPublications = new HashSet<Integer>();
    private final Map<Integer, String> mLayoutNames = new HashMap<Integer, String>();
    private final List<IOEventListener> mListeners = new CopyOnWriteArrayList<IOEventListener>();

    private Repository() {
    }

    /**
     * @return the engine
     */
    public static Repository getInstance() {
        return sInstance;
    }

    /**
     * Replaces the engine with a fresh, empty one (no objects, roles, listeners, settings, content
     * types, layouts or database rows).
     */
    public static void reset() {
        sInstance = new Repository();
        neo.xredsys.content.type.TypeManager.getInstance().reset();
        neo.xredsys.content.layout.LayoutManager.getLayoutManager().reset();
        neo.xredsys.content.layout.TemplateManager.getTemplateManager().reset();
        neo.xredsys.content.ContentManager.getContentManager().reset();
        neo.xredsys.content.SectionManager.getSectionManager().reset();
        LOGGER.info("engine reset");
    }

    // ---- seeding

    /**
     * Creates a publication with its root section (named after the publication, unique name =
     * publication name), which is also its default section until {@link #setDefaultSection}.
     *
     * @param pName the publication name, unique
     * @return the publication
     */
    public Publication createPublication(String pName) {
        Validate.notEmpty(pName, "Publication name may not be empty");
        List<IOEvent> events = new ArrayList<IOEvent>();
        PublicationImpl publication = new PublicationImpl(pName);
        synchronized (this) {
            Validate.isTrue(find(3, PublicationImpl.class, p -> pName.equals(((PublicationImpl) p).getName())) == null,
                    "Publication " + pName + " exists already");
            publication.mId = nextId(3);
            publication.mOwnerPublicationId = publication.mId;
            SectionImpl root = new SectionImpl();
            root.setName(pName);
            root.setUniqueName(pName);
            root.setDirectoryName("");
            root.mOwnerPublicationId = publication.mId;
            root.mId = nextId(2);
            publication.mRootSectionId = root.mId;
            publication.mDefaultSectionId = root.mId;
            put(publication, events);
            put(root, events);
            createDefaultInbox(root, events);
        }
        fire(events);
        return (Publication) get(publication.getHashKey());
    }

    /**
     * Creates a section with a default inbox; it takes the parent's layouts.
     *
     * @param pPublicationId the publication
     * @param pParentId the parent section
     * @param pName the name
     * @param pUniqueName the unique name, may be <code>null</code>
     * @return the section
     */
    public Section createSection(int pPublicationId, int pParentId, String pName, String pUniqueName) {
        SectionImpl section = new SectionImpl();
        section.setName(pName);
        section.setUniqueName(pUniqueName);
        section.mParentId = pParentId;
        section.mOwnerPublicationId = pPublicationId;
        List<IOEvent> events = new ArrayList<IOEvent>();
        synchronized (this) {
            Validate.isTrue(getStoredSection(pParentId) != null, "No parent section " + pParentId);
            try {
                insert(section, events);
            } catch (IllegalOperationException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        fire(events);
        return (Section) get(section.getHashKey());
    }

    /**
     * @param pPublicationId the publication
     * @param pSectionId a section of it, the new default section
     */
    public void setDefaultSection(int pPublicationId, int pSectionId) {
        SectionImpl section = getStoredSection(pSectionId);
        Validate.isTrue(section != null && section.getOwnerPublicationId() == pPublicationId,
                "No section " + pSectionId + " in publication " + pPublicationId);
        changeStored(new IOHashKey(3, pPublicationId, pPublicationId),
                p -> ((PublicationImpl) p).mDefaultSectionId = pSectionId);
    }

    /**
     * Creates a user owned by the first publication (none when there is no publication yet).
     *
     * @param pUserName the user name, unique
     * @param pFirstName the first name
     * @param pLastName the surname
     * @return the user
     */
    public User createUser(String pUserName, String pFirstName, String pLastName) {
        List<Integer> publications = getPublicationIds();
        return createUser(pUserName, pFirstName, pLastName, publications.isEmpty() ? 0 : publications.get(0));
    }

    /**
     * Creates a user.
     *
     * @param pUserName the user name, unique
     * @param pFirstName the first name
     * @param pLastName the surname
     * @param pPublicationId the owning publication, 0 for none
     * @return the user
     */
    public User createUser(String pUserName, String pFirstName, String pLastName, int pPublicationId) {
        UserImpl user = new UserImpl();
        user.setUserName(pUserName);
        user.setFirstName(pFirstName);
        user.setSurName(pLastName);
        user.mOwnerPublicationId = pPublicationId;
        List<IOEvent> events = new ArrayList<IOEvent>();
        synchronized (this) {
            try {
                insert(user, events);
            } catch (IllegalOperationException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        fire(events);
        return (User) get(user.getHashKey());
    }

    /**
     * Creates a role, or gives the existing one of that name and context.
     *
     * @param pName the role name
     * @param pContext "publication" or "section"
     * @return the role
     */
    public synchronized Role createRole(String pName, String pContext) {
        Validate.notEmpty(pName, "Role name may not be empty");
        Validate.isTrue("publication".equals(pContext) || "section".equals(pContext),
                "Role context must be publication or section: " + pContext);
        Role role = mRoles.get(pContext + ":" + pName);
        if (role == null) {
            role = new Role(pName, pContext);
            mRoles.put(pContext + ":" + pName, role);
            LOGGER.info("stored role " + role);
        }
        return role;
    }

    /**
     * @param pPublicationId a publication
     * @param pEnabled whether its articles can have staged variants (default false)
     */
    public synchronized void setStagingEnabled(int pPublicationId, boolean pEnabled) {
        if (pEnabled) {
            mStagingPublications.add(pPublicationId);
        } else {
            mStagingPublications.remove(pPublicationId);
        }
    }

    /**
     * @param pPublicationId a publication
     * @return whether its articles can have staged variants
     */
    public synchronized boolean isStagingEnabled(int pPublicationId) {
        return mStagingPublications.contains(pPublicationId);
    }

    /**
     * Names a section or article layout id, for {@link Section#getLayoutName()}.
     *
     * @param pLayoutId the layout id
     * @param pName the layout name
     */
    public synchronized void setLayoutName(int pLayoutId, String pName) {
        mLayoutNames.put(pLayoutId, pName);
    }

    /**
     * @param pLayoutId a layout id
     * @return its name, "" when unknown
     */
    public synchronized String getLayoutName(int pLayoutId) {
        return StringUtils.defaultString(mLayoutNames.get(pLayoutId));
    }

    // ---- listeners and generic access

    /**
     * @param pListener gets an event after every commit; added once
     */
    public void addEventListener(IOEventListener pListener) {
        Validate.notNull(pListener, "Listener may not be null");
        if (!mListeners.contains(pListener)) {
            mListeners.add(pListener);
        }
    }

    /**
     * @param pListener a registered listener
     */
    public void removeEventListener(IOEventListener pListener) {
        mListeners.remove(pListener);
    }

    /**
     * @param pKey an object key
     * @return a copy of the stored object (the staged variant of an article when it has one)
     * @throws NoSuchObjectException when nothing is stored under the key
     */
    public synchronized IOObject get(IOHashKey pKey) {
        IOObjectImpl stored = pKey == null ? null : current(pKey);
        if (stored == null) {
            throw new NoSuchObjectException(pKey == null ? "No object key given"
                    : "No " + IOObjectImpl.objectTypeAsString(pKey.getObjectType()) + " with id " + pKey.getObjectId());
        }
        return stored.copy();
    }

    /**
     * @param pObjectType an object type code
     * @return copies of all stored objects of that type, in creation order
     */
    public synchronized List<IOObject> getObjects(int pObjectType) {
        return findAll(pObjectType, IOObject.class, o -> true);
    }

    /**
     * @return the ids of the publications, in creation order
     */
    public synchronized List<Integer> getPublicationIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (IOObjectImpl object : mObjects.values()) {
            if (object.getObjectType() == 3) {
                ids.add(object.mId);
            }
        }
        return ids;
    }

    // ---- transactions

    synchronized IOObjectImpl lock(IOObjectImpl pObject) throws IllegalOperationException {
        IOObjectImpl transaction;
        if (pObject.mId <= 0) {
            transaction = pObject.copy();
        } else {
            IOHashKey key = pObject.getHashKey();
            IOObjectImpl stored = current(key);
            if (stored == null) {
                throw new NoSuchObjectException("No " + name(key) + " to lock");
            }
            if (mLocks.containsKey(key)) {
                throw new IllegalOperationException(name(key) + " is locked by another transaction");
            }
            transaction = stored.copy();
            mLocks.put(key, transaction);
        }
        transaction.mLocked = true;
        transaction.mOrigin = pObject;
        transaction.mHolder = Thread.currentThread();
        transaction.locked();
        return transaction;
    }

    /**
     * @param pKey an object key
     * @return the transaction holding its lock when the calling thread took it, else null
     */
    public synchronized IOTransaction getHeldLock(IOHashKey pKey) {
        IOObjectImpl transaction = mLocks.get(pKey);
        return transaction != null && transaction.mHolder == Thread.currentThread() ? (IOTransaction) transaction : null;
    }

    synchronized void release(IOObjectImpl pTransaction) {
        if (pTransaction.mLocked) {
            IOHashKey key = pTransaction.getHashKey();
            if (key != null && mLocks.get(key) == pTransaction) {
                mLocks.remove(key);
            }
            pTransaction.mLocked = false;
        }
    }

    void create(IOObjectImpl pTransaction) throws IllegalOperationException {
        List<IOEvent> events = new ArrayList<IOEvent>();
        synchronized (this) {
            checkLocked(pTransaction);
            if (pTransaction.mId > 0) {
                throw new IllegalOperationException(name(pTransaction.getHashKey()) + " is already stored");
            }
            insert(pTransaction, events);
            mLocks.put(pTransaction.getHashKey(), pTransaction);
            if (pTransaction.mOrigin != null && pTransaction.mOrigin.mId <= 0) {
                pTransaction.mOrigin.mId = pTransaction.mId;
                pTransaction.mOrigin.mOwnerPublicationId = pTransaction.mOwnerPublicationId;
            }
        }
        fire(events);
    }

    void update(IOObjectImpl pTransaction, ArticleTransaction.Transition pTransition)
            throws IllegalOperationException {
        List<IOEvent> events = new ArrayList<IOEvent>();
        synchronized (this) {
            checkLocked(pTransaction);
            IOHashKey key = pTransaction.getHashKey();
            if (key == null) {
                throw new IllegalOperationException("A new " + IOObjectImpl.objectTypeAsString(
                        pTransaction.getObjectType()) + " is stored with create(), not update()");
            }
            IOObjectImpl stored = mObjects.get(key);
            if (stored == null) {
                throw new NoSuchObjectException("No " + name(key) + " to update");
            }
            if (mLocks.get(key) != pTransaction) {
                throw new IllegalOperationException("The transaction does not hold the lock of " + name(key));
            }
            pTransaction.prepareStore(false);
            if (pTransaction instanceof ArticleTransactionImpl) {
                updateArticle((ArticleTransactionImpl) pTransaction, pTransition, events);
            } else {
                if (pTransaction instanceof ListPoolImpl) {
                    // the items are changed through the content list only
                    ((ListPoolImpl) pTransaction).mItems.clear();
                    ((ListPoolImpl) pTransaction).mItems.addAll(((ListPoolImpl) stored).mItems);
                }
                mObjects.put(key, pTransaction.copy());
                log("stored", pTransaction);
                events.add(newEvent(IOEvent.SAVE, key, null, false));
            }
        }
        fire(events);
    }

    void delete(IOObjectImpl pTransaction) throws IllegalOperationException {
        List<IOEvent> events = new ArrayList<IOEvent>();
        synchronized (this) {
            checkLocked(pTransaction);
            IOHashKey key = pTransaction.getHashKey();
            if (key == null || !mObjects.containsKey(key)) {
                throw new NoSuchObjectException("No " + (key == null ? "stored object" : name(key)) + " to delete");
            }
            if (pTransaction instanceof SectionImpl) {
                if (isRootSection(key.getObjectId())) {
                    throw new IllegalOperationException("The root section of a publication can't be deleted");
                }
                if (find(2, SectionImpl.class, s -> ((SectionImpl) s).mParentId == key.getObjectId()) != null) {
                    throw new IllegalOperationException(name(key) + " has subsections");
                }
                if (find(2, VirtualSectionImpl.class,
                        s -> ((VirtualSectionImpl) s).mSourceSectionId == key.getObjectId()) != null) {
                    throw new IllegalOperationException(name(key) + " is mirrored by a virtual section");
                }
                for (IOObjectImpl pool : new ArrayList<IOObjectImpl>(mObjects.values())) {
                    if (pool instanceof PoolImpl && ((PoolImpl) pool).mSectionId == key.getObjectId()) {
                        remove(pool, events);
                    }
                }
            }
            IOObjectImpl stored = mObjects.get(key);
            remove(stored, events);
            pTransaction.mLocked = false;
        }
        fire(events);
    }

    private void checkLocked(IOObjectImpl pTransaction) throws IllegalOperationException {
        if (!pTransaction.mLocked) {
            throw new IllegalOperationException(pTransaction + " is not locked");
        }
    }

    private void updateArticle(ArticleTransactionImpl pArticle, ArticleTransaction.Transition pTransition,
            List<IOEvent> pEvents) {
        if (pTransition == null) {
            if (pArticle.mStaged) {
                storeStaged(pArticle, pEvents);
            } else {
                storeMain(pArticle, pEvents);
            }
            return;
        }
        switch (pTransition) {
        case STAGE:
            pArticle.mStaged = true;
            storeStaged(pArticle, pEvents);
            break;
        case PUBLISH:
            pArticle.mStaged = false;
            mStagedArticles.remove(pArticle.mId);
            storeMain(pArticle, pEvents);
            break;
        case DELETE:
            mStagedArticles.remove(pArticle.mId);
            pArticle.mStaged = false;
            LOGGER.info("deleted staged " + pArticle);
            pEvents.add(newEvent(IOEvent.SAVE, pArticle.getHashKey(), null, true));
            break;
        case UNPUBLISH_AND_KEEP_STAGED:
            ArticleTransactionImpl main = ((ArticleTransactionImpl) mObjects.get(pArticle.getHashKey())).copy();
            main.setState(pArticle.getState());
            storeMain(main, pEvents);
            pArticle.mStaged = true;
            storeStaged(pArticle, pEvents);
            break;
        default:
            throw new IllegalArgumentException("Unknown transition " + pTransition);
        }
    }

    private void storeMain(ArticleTransactionImpl pArticle, List<IOEvent> pEvents) {
        ArticleTransactionImpl before = (ArticleTransactionImpl) mObjects.get(pArticle.getHashKey());
        ArticleTransactionImpl stored = pArticle.copy();
        stored.mStaged = false;
        mObjects.put(stored.getHashKey(), stored);
        log("stored", stored);
        pEvents.add(newEvent(IOEvent.SAVE, stored.getHashKey(), null, false));
        addRelationEvents(stored, before.getSectionIds(), pEvents);
    }

    private void storeStaged(ArticleTransactionImpl pArticle, List<IOEvent> pEvents) {
        ArticleTransactionImpl stored = pArticle.copy();
        stored.mStaged = true;
        mStagedArticles.put(stored.mId, stored);
        LOGGER.info("stored staged " + stored);
        pEvents.add(newEvent(IOEvent.SAVE, stored.getHashKey(), null, true));
    }

    private void addRelationEvents(ArticleTransactionImpl pArticle, List<Integer> pSectionsBefore,
            List<IOEvent> pEvents) {
        Set<Integer> changed = new HashSet<Integer>(pArticle.getSectionIds());
        changed.addAll(pSectionsBefore);
        for (int sectionId : changed) {
            if (pArticle.getSectionIds().contains(sectionId) != pSectionsBefore.contains(sectionId)) {
                pEvents.add(newEvent(IOEvent.RELATION, new IOHashKey(2, sectionId, getPublicationId(
                        new IOHashKey(2, sectionId, 0))), pArticle.getHashKey(), false));
            }
        }
    }

    /** Checks, numbers and stores a new object. */
    private void insert(IOObjectImpl pObject, List<IOEvent> pEvents) throws IllegalOperationException {
        pObject.prepareStore(true);
        pObject.mId = nextId(pObject.getObjectType());
        put(pObject, pEvents);
        if (pObject instanceof ArticleTransactionImpl) {
            addRelationEvents((ArticleTransactionImpl) pObject, Collections.<Integer>emptyList(), pEvents);
        } else if (pObject instanceof SectionImpl) {
            createDefaultInbox((SectionImpl) pObject, pEvents);
        }
    }

    private void createDefaultInbox(SectionImpl pSection, List<IOEvent> pEvents) {
        ListPoolImpl inbox = new ListPoolImpl(TypeManager.type(Type.PoolType, "inbox"));
        inbox.setName("");
        inbox.mSectionId = pSection.mId;
        inbox.mOwnerPublicationId = pSection.mOwnerPublicationId;
        inbox.mId = nextId(6);
        put(inbox, pEvents);
    }

    private void put(IOObjectImpl pObject, List<IOEvent> pEvents) {
        IOObjectImpl stored = pObject.copy();
        mObjects.put(stored.getHashKey(), stored);
        log("stored", stored);
        pEvents.add(newEvent(IOEvent.INSERT, stored.getHashKey(), null, false));
    }

    private void remove(IOObjectImpl pStored, List<IOEvent> pEvents) {
        IOHashKey key = pStored.getHashKey();
        mObjects.remove(key);
        mStagedArticles.remove(pStored.getObjectType() == 1 ? key.getObjectId() : -1);
        mLocks.remove(key);
        log("deleted", pStored);
        pEvents.add(newEvent(IOEvent.DELETE, key, null, false));
    }

    private int nextId(int pObjectType) {
        Integer last = mCounters.get(pObjectType);
        int id = last == null ? 1 : last + 1;
        mCounters.put(pObjectType, id);
        return id;
    }

    // ---- changes stored at once (relation updater, content lists)

    /**
     * Applies a change to a stored object (and to the staged variant of an article) and fires a
     * save event.
     *
     * @throws PersistentStoreException when nothing is stored under the key
     */
    void changeStored(IOHashKey pKey, Consumer<IOObjectImpl> pChange) {
        List<IOEvent> events = new ArrayList<IOEvent>();
        synchronized (this) {
            IOObjectImpl stored = mObjects.get(pKey);
            if (stored == null) {
                throw new PersistentStoreException("No " + name(pKey) + " stored");
            }
            pChange.accept(stored);
            if (mStagedArticles.containsKey(pKey.getObjectId()) && pKey.getObjectType() == 1) {
                pChange.accept(mStagedArticles.get(pKey.getObjectId()));
            }
            log("stored", stored);
            events.add(newEvent(IOEvent.SAVE, stored.getHashKey(), null, false));
        }
        fire(events);
    }

    synchronized List<EditableContentList.Handle> getContentList(int pPoolId) {
        return new ArrayList<EditableContentList.Handle>(storedPool(pPoolId).mItems);
    }

    void changeContentList(int pPoolId, Consumer<List<EditableContentList.Handle>> pChange) {
        changeStored(storedPool(pPoolId).getHashKey(), p -> pChange.accept(((ListPoolImpl) p).mItems));
    }

    private synchronized ListPoolImpl storedPool(int pPoolId) {
        IOObjectImpl pool = mObjects.get(new IOHashKey(6, pPoolId, 0));
        if (!(pool instanceof ListPoolImpl)) {
            throw new NoSuchObjectException("No pool with id " + pPoolId);
        }
        return (ListPoolImpl) pool;
    }

    // ---- queries for the loader and the objects

    /**
     * @return a copy of the first stored object of the type and class passing the test (the test
     *         sees the stored main variant), <code>null</code> when none
     */
    synchronized <T> T find(int pObjectType, Class<T> pClass, Predicate<IOObjectImpl> pTest) {
        List<T> found = findAll(pObjectType, pClass, pTest);
        return found.isEmpty() ? null : found.get(0);
    }

    synchronized <T> List<T> findAll(int pObjectType, Class<T> pClass, Predicate<IOObjectImpl> pTest) {
        List<T> found = new ArrayList<T>();
        for (IOObjectImpl object : mObjects.values()) {
            if (object.getObjectType() == pObjectType && pClass.isInstance(object) && pTest.test(object)) {
                found.add(pClass.cast(current(object.getHashKey()).copy()));
            }
        }
        return found;
    }

    synchronized <T> List<T> getPools(int pSectionId, Class<T> pClass, String pTypeName) {
        int type = pClass == IndexPage.class ? 7 : 6;
        return findAll(type, pClass, p -> ((PoolImpl) p).mSectionId == pSectionId
                && (pTypeName == null || pTypeName.equals(((PoolImpl) p).getType().getName())));
    }

    synchronized ArticleTransactionImpl getMainArticle(int pId) {
        IOObjectImpl main = mObjects.get(new IOHashKey(1, pId, 0));
        return main == null ? null : ((ArticleTransactionImpl) main).copy();
    }

    /** The stored section itself (not a copy), for checks while storing; <code>null</code> when none. */
    synchronized SectionImpl getStoredSection(int pId) {
        IOObjectImpl section = mObjects.get(new IOHashKey(2, pId, 0));
        return section instanceof SectionImpl ? (SectionImpl) section : null;
    }

    synchronized boolean isRootSection(int pSectionId) {
        return find(3, PublicationImpl.class, p -> ((PublicationImpl) p).mRootSectionId == pSectionId) != null;
    }

    synchronized boolean isUniqueNameUsed(int pPublicationId, String pUniqueName, int pExceptId) {
        return find(2, SectionImpl.class, s -> s.mOwnerPublicationId == pPublicationId && s.mId != pExceptId
                && pUniqueName.equals(((SectionImpl) s).getUniqueName())) != null;
    }

    synchronized boolean isUserNameUsed(String pUserName, int pExceptId) {
        return find(4, UserImpl.class, u -> u.mId != pExceptId
                && pUserName.equals(((UserImpl) u).getUserName())) != null;
    }

    synchronized int getPublicationId(IOHashKey pKey) {
        IOObjectImpl stored = mObjects.get(pKey);
        return stored == null ? 0 : stored.mOwnerPublicationId;
    }

    synchronized Role findRole(String pName, String pContext) {
        return mRoles.get(pContext + ":" + pName);
    }

    private IOObjectImpl current(IOHashKey pKey) {
        if (pKey.getObjectType() == 1 && mStagedArticles.containsKey(pKey.getObjectId())) {
            return mStagedArticles.get(pKey.getObjectId());
        }
        return mObjects.get(pKey);
    }

    // ---- log and events

    private static String name(IOHashKey pKey) {
        return IOObjectImpl.objectTypeAsString(pKey.getObjectType()) + " " + pKey.getObjectId();
    }

    private static void log(String pVerb, IOObjectImpl pObject) {
        LOGGER.info(pVerb + " " + pObject);
    }

    private IOEvent newEvent(int pType, IOHashKey pKey, IOHashKey pRelationKey, boolean pStaged) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (pStaged) {
            parameters.put(IOEvent.EVENT_TYPE_PARAMETER, IOEvent.STAGED);
        }
        return new IOEvent(pType, EventManager.eventSource.get(), pKey, pRelationKey, parameters);
    }

    private void fire(List<IOEvent> pEvents) {
        for (IOEvent event : pEvents) {
            for (IOEventListener listener : mListeners) {
                try {
                    listener.eventOccurred(event);
                } catch (RuntimeException e) {
                    LOGGER.warn("Event listener " + listener + " failed on " + event, e);
                }
            }
        }
    }
}
