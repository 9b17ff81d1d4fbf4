// Stand-in for the content engine's DAO mapper between result rows and objects.
package neo.xredsys.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads objects from result rows and writes them into statement parameters.
 *
 * @param <T> the object type
 */
public interface Mapper<T> extends WriteableMapper<T>
{
  /**
   * Reads the current row.
   *
   * @param pResultSet a result set positioned on a row
   * @return the object of that row
   * @throws SQLException on a database error
   */
  T read(ResultSet pResultSet) throws SQLException;
}
