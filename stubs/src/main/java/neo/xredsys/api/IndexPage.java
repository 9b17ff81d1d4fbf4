// Stand-in for the content engine's index page (section page).
package neo.xredsys.api;

import java.sql.Timestamp;

import com.drasatia.domain.index.Group;

/**
 * A section page: a root group of areas holding teasers.
 */
public interface IndexPage extends Pool {
    /**
     * @return a locked, editable copy
     * @throws IllegalOperationException when another transaction holds the lock
     */
    IndexPageTransaction lock() throws IllegalOperationException;

    /**
     * @return the root group, <code>null</code> on a new page
     */
    Group getElements();

    /**
     * @return the activation date, may be <code>null</code>
     */
    Timestamp getActivateDate();
}
