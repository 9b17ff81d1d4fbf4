// Stand-in for the content engine's list or inbox of a section.
package neo.xredsys.api;

/**
 * A list or an inbox: an ordered list of articles.
 */
public interface ListPool extends Pool {
    /**
     * @return a locked, editable copy
     * @throws IllegalOperationException when another transaction holds the lock
     */
    PoolTransaction lock() throws IllegalOperationException;

    /**
     * @return the articles of the stored pool; changes to it are stored at once
     */
    EditableContentList getContentList();
}
