// Stand-in for the content engine's persistent-store failure.
package neo.xredsys.api;

/**
 * Thrown when the store can't carry out a request. Unchecked.
 */
public class PersistentStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param pMessage what went wrong
     */
    public PersistentStoreException(String pMessage) {
        super(pMessage);
    }

    /**
     * @param pMessage what went wrong
     * @param pCause the cause
     */
    public PersistentStoreException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
