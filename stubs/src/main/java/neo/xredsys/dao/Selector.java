// Stand-in for the content engine's DAO parameter binder of a select statement.
package neo.xredsys.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds the parameters of a select statement.
 */
public interface Selector
{
  /**
   * Sets the statement's parameters.
   *
   * @param pStatement the prepared select statement
   * @throws SQLException on a database error
   */
  void select(PreparedStatement pStatement) throws SQLException;
}
