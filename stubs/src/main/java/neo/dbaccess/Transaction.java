// Stand-in for the content engine's database transaction (one JDBC connection without auto-commit).
package neo.dbaccess;

import java.sql.Connection;

import org.apache.commons.lang.Validate;

/**
 * One database transaction: a JDBC connection whose auto-commit is off. Commit and rollback are
 * done by whoever opened it ({@code ContentManager.doTransaction}).
 */
public class Transaction
{
  private final Connection mConnection;

  /**
   * @param pConnection the connection the transaction's statements run on, auto-commit off
   */
  public Transaction(Connection pConnection)
  {
    Validate.notNull(pConnection, "pConnection may not be null");
    mConnection = pConnection;
  }

  /**
   * @return the connection the transaction's statements run on
   */
  public Connection getConnection()
  {
    return mConnection;
  }
}
