// Stand-in for the content engine's user group.
package neo.xredsys.api;

/**
 * A group of users and user groups.
 */
public interface UserGroup extends IOObject {
    /**
     * @return a locked, editable copy
     * @throws IllegalOperationException when another transaction holds the lock
     */
    UserGroupTransaction lock() throws IllegalOperationException;

    /**
     * @return the name
     */
    String getName();
}
