// Stand-in for the content engine's unit of database work run inside one transaction.
package neo.dbaccess;

import java.sql.SQLException;

/**
 * Work run by {@code ContentManager.doTransaction} inside one transaction: committed when
 * {@link #execute(Transaction)} returns, rolled back when it throws.
 */
public interface TransactionOperation
{
  /**
   * Runs the work.
   *
   * @param pTransaction the transaction to run statements in
   * @throws SQLException on a database error; the transaction is then rolled back
   */
  void execute(Transaction pTransaction) throws SQLException;
}
