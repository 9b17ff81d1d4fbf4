// Stand-in for the content engine's transaction (a locked, editable copy of an object).
package neo.xredsys.api;

/**
 * A locked copy of an object. {@link #create()}, {@link #update()} and {@link #delete()} commit it
 * to the store at once; {@link #release()} gives the lock back.
 */
public interface IOTransaction extends IOObject {
    /**
     * @param pPublicationId the owning publication
     */
    void setOwnerPublicationId(int pPublicationId);

    /**
     * @return whether this transaction holds its lock
     */
    boolean isLocked();

    /**
     * Gives the lock back; does nothing when not locked.
     *
     * @throws IllegalOperationException when the lock can't be released
     */
    void release() throws IllegalOperationException;

    /**
     * Stores a new object and assigns its id; the lock is kept.
     *
     * @throws IllegalOperationException when not locked, already stored or incomplete
     */
    void create() throws IllegalOperationException;

    /**
     * Stores the changes of an existing object; the lock is kept.
     *
     * @throws IllegalOperationException when not locked or not stored
     */
    void update() throws IllegalOperationException;

    /**
     * Deletes the stored object and gives the lock back.
     *
     * @throws IllegalOperationException when not locked
     */
    void delete() throws IllegalOperationException;
}
