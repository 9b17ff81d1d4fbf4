// Stand-in for the content engine's event listener (receives an event per commit).
package neo.xredsys.api;

/**
 * Registered with {@link Repository#addEventListener(IOEventListener)}; called on the committing
 * thread after each commit.
 */
public interface IOEventListener {
    /**
     * @param pEvent the event of a commit
     */
    void eventOccurred(IOEvent pEvent);
}
