// Stand-in for the content engine's DAO writer of an object into statement parameters.
package neo.xredsys.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes an object into the parameters of an insert, update or delete statement.
 *
 * @param <T> the object type
 */
public interface WriteableMapper<T>
{
  /**
   * Sets the statement's parameters from the object.
   *
   * @param pObject the object
   * @param pStatement the prepared statement
   * @throws SQLException on a database error
   */
  void write(T pObject, PreparedStatement pStatement) throws SQLException;
}
