// Stand-in for the content engine's missing-object exception.
package neo.xredsys.api;

/**
 * Thrown by lookups when the requested object does not exist. Unchecked.
 */
public class NoSuchObjectException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param pMessage which object is missing
     */
    public NoSuchObjectException(String pMessage) {
        super(pMessage);
    }
}
