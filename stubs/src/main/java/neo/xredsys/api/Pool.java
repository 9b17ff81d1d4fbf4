// Stand-in for the content engine's pool (list, inbox or index page of a section).
package neo.xredsys.api;

/**
 * A pool of content owned by a section.
 */
public interface Pool extends IOObject {
    /**
     * @return the pool type, e.g. "inbox" or "frontpage"
     */
    Type getType();

    /**
     * @return the owning section
     */
    Section getSection();

    /**
     * @return the name, never <code>null</code>
     */
    String getName();
}
