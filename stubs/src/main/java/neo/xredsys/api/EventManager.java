// Stand-in for the content engine's event manager: the per-thread event source.
package neo.xredsys.api;

/**
 * Holds the event source of the current thread; the engine copies it into every {@link IOEvent}
 * raised by a commit on that thread.
 */
public final class EventManager {
    /** Event source of the committing thread, e.g. "import"; <code>null</code> when unset. */
    public static final ThreadLocal<String> eventSource = new ThreadLocal<String>();

    private EventManager() {
    }
}
