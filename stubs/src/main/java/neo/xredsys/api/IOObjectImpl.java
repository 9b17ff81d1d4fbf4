// Stand-in for the content engine's base of stored objects and their transactions (in-memory).
package neo.xredsys.api;

/**
 * Base of every stored object. The same class serves as the object handed out by the loader and
 * as the transaction {@link #lockObject()} gives: the store keeps its own copies, every lookup
 * returns a fresh copy, and only a locked copy can be committed.
 */
public abstract class IOObjectImpl implements IOObject {
    private static final String[] TYPE_NAMES = {null, "article", "section", "publication", "person", "usergroup",
            "pool", "indexpage"};

    private final int mObjectType;
    int mId;
    int mOwnerPublicationId;
    boolean mLocked;
    /** The object this transaction was locked from; a new object gets the id on create. */
    IOObjectImpl mOrigin;
    /** The thread that took the lock of this transaction. */
    Thread mHolder;

    IOObjectImpl(int pObjectType) {
        objectTypeAsString(pObjectType);
        mObjectType = pObjectType;
    }

    IOObjectImpl(IOObjectImpl pOther) {
        mObjectType = pOther.mObjectType;
        mId = pOther.mId;
        mOwnerPublicationId = pOther.mOwnerPublicationId;
    }

    /**
     * @param pObjectType an object type code
     * @return its name: 1 "article", 2 "section", 3 "publication", 4 "person", 5 "usergroup",
     *         6 "pool", 7 "indexpage"
     * @throws IllegalArgumentException for an unknown code
     */
    public static String objectTypeAsString(int pObjectType) {
        if (pObjectType < 1 || pObjectType >= TYPE_NAMES.length) {
            throw new IllegalArgumentException("Unknown object type " + pObjectType);
        }
        return TYPE_NAMES[pObjectType];
    }

    static int objectTypeFromString(String pName) {
        for (int i = 1; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(pName)) {
                return i;
            }
        }
        return -1;
    }

    /** A deep copy, not locked. */
    abstract IOObjectImpl copy();

    /** Name and placement for the commit log, e.g. <code>"Title" in section 3</code>. */
    abstract String describe();

    /**
     * Fills defaults and checks the object before it is stored.
     *
     * @param pCreate whether the object is being created
     * @throws IllegalOperationException when the object can't be stored
     */
    void prepareStore(boolean pCreate) throws IllegalOperationException {
    }

    /** Called on a fresh transaction right after locking. */
    void locked() {
    }

    /**
     * @return a locked copy of the stored object (or of this new object)
     * @throws IllegalOperationException when another transaction holds the lock
     */
    IOObjectImpl lockObject() throws IllegalOperationException {
        return Repository.getInstance().lock(this);
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public int getObjectType() {
        return mObjectType;
    }

    @Override
    public IOHashKey getHashKey() {
        return mId > 0 ? new IOHashKey(mObjectType, mId, mOwnerPublicationId) : null;
    }

    @Override
    public int getOwnerPublicationId() {
        return mOwnerPublicationId;
    }

    /**
     * @param pPublicationId the owning publication
     */
    public void setOwnerPublicationId(int pPublicationId) {
        mOwnerPublicationId = pPublicationId;
    }

    /**
     * @return whether this transaction holds its lock
     */
    public boolean isLocked() {
        return mLocked;
    }

    /**
     * Gives the lock back; does nothing when not locked.
     *
     * @throws IllegalOperationException never in this stand-in; declared as by the engine
     */
    public void release() throws IllegalOperationException {
        Repository.getInstance().release(this);
    }

    /**
     * Stores this new object and assigns its id; the lock is kept.
     *
     * @throws IllegalOperationException when not locked, already stored or incomplete
     */
    public void create() throws IllegalOperationException {
        Repository.getInstance().create(this);
    }

    /**
     * Stores the changes; the lock is kept.
     *
     * @throws IllegalOperationException when not locked or not stored
     */
    public void update() throws IllegalOperationException {
        Repository.getInstance().update(this, null);
    }

    /**
     * Deletes the stored object and gives the lock back.
     *
     * @throws IllegalOperationException when not locked or not stored
     */
    public void delete() throws IllegalOperationException {
        Repository.getInstance().delete(this);
    }

    @Override
    public boolean equals(Object pOther) {
        if (this == pOther) {
            return true;
        }
        if (!(pOther instanceof IOObjectImpl) || mId <= 0) {
            return false;
        }
        IOObjectImpl other = (IOObjectImpl) pOther;
        return other.mObjectType == mObjectType && other.mId == mId;
    }

    @Override
    public int hashCode() {
        return mId > 0 ? 31 * mObjectType + mId : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return objectTypeAsString(mObjectType) + " " + mId + " " + describe();
    }

    static String quote(String pText) {
        return "\"" + (pText == null ? "" : pText) + "\"";
    }
}
