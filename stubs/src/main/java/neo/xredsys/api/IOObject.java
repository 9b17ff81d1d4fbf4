// Stand-in for the content engine's stored object.
package neo.xredsys.api;

/**
 * Common view of every stored object.
 */
public interface IOObject {
    /**
     * @return the id, 0 while the object is not stored
     */
    int getId();

    /**
     * @return the object type code: 1 article, 2 section, 3 publication, 4 person, 5 user group,
     *         6 pool, 7 index page
     */
    int getObjectType();

    /**
     * @return the key, <code>null</code> while the object is not stored
     */
    IOHashKey getHashKey();

    /**
     * @return the id of the owning publication
     */
    int getOwnerPublicationId();
}
