// Stand-in for the content engine's failed-operation exception (lock, store, release).
package neo.xredsys.api;

/**
 * Thrown when an engine operation is not allowed, e.g. locking an object another transaction
 * holds, or storing a transaction that is not locked. Checked.
 */
public class IllegalOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param pMessage what went wrong
     */
    public IllegalOperationException(String pMessage) {
        super(pMessage);
    }

    /**
     * @param pMessage what went wrong
     * @param pCause the cause
     */
    public IllegalOperationException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
