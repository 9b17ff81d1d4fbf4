// Stand-in for the content engine's base of data access objects (plain JDBC prepared statements).
package neo.xredsys.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.content.ContentManager;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Base of the data access objects: runs SQL as JDBC prepared statements, with a {@link Selector}
 * binding select parameters, a {@link Mapper} reading rows and a {@link WriteableMapper} binding
 * the parameters of writes. Statements given a {@link Transaction} run in it; the others run in a
 * transaction of their own through {@link ContentManager#doTransaction(TransactionOperation)}.
 */
public abstract class AbstractDao
{
  private static final Logger LOGGER = Logger.getLogger(AbstractDao.class);

  /** The engine's database access; set through {@link #setContentManager(ContentManager)}. */
  protected ContentManager mContentManager;

  /**
   * @param pContentManager the engine's database access
   */
  public void setContentManager(ContentManager pContentManager)
  {
    mContentManager = pContentManager;
  }

  /**
   * Runs a select in the given transaction.
   *
   * @param pTransaction the transaction
   * @param pSql the select statement
   * @param pSelector binds the statement's parameters
   * @param pMapper reads each row
   * @return the objects of all rows, in result order; never null
   * @throws SQLException on a database error
   */
  protected <T> List<T> select(Transaction pTransaction, String pSql, Selector pSelector, Mapper<T> pMapper)
      throws SQLException
  {
    Validate.notNull(pTransaction, "pTransaction may not be null");
    Validate.notNull(pSql, "pSql may not be null");
    Validate.notNull(pMapper, "pMapper may not be null");
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("select: " + pSql);
    }
    List<T> result = new ArrayList<T>();
    PreparedStatement statement = pTransaction.getConnection().prepareStatement(pSql);
    try
    {
      if (pSelector != null)
      {
        pSelector.select(statement);
      }
      ResultSet resultSet = statement.executeQuery();
      try
      {
        while (resultSet.next())
        {
          result.add(pMapper.read(resultSet));
        }
      }
      finally
      {
        resultSet.close();
      }
    }
    finally
    {
      statement.close();
    }
    return result;
  }

  /**
   * Runs a select in a transaction of its own.
   *
   * @param pSql the select statement
   * @param pSelector binds the statement's parameters
   * @param pMapper reads each row
   * @return the objects of all rows, in result order; never null
   * @throws SQLException on a database error
   */
  protected <T> List<T> select(final String pSql, final Selector pSelector, final Mapper<T> pMapper)
      throws SQLException
  {
    final List<T> result = new ArrayList<T>();
    requireContentManager().doTransaction(new TransactionOperation()
    {
      public void execute(Transaction pTransaction) throws SQLException
      {
        result.addAll(select(pTransaction, pSql, pSelector, pMapper));
      }
    });
    return result;
  }

  /**
   * Inserts an object into a table without an identity column.
   *
   * @param pTransaction the transaction
   * @param pSql the insert statement
   * @param pObject the object to insert
   * @param pMapper binds the object to the statement's parameters
   * @return the number of rows inserted
   * @throws SQLException on a database error
   */
  protected <T> int createNoIdentity(Transaction pTransaction, String pSql, T pObject, WriteableMapper<T> pMapper)
      throws SQLException
  {
    return write(pTransaction, pSql, pObject, pMapper);
  }

  /**
   * Runs an update or delete statement for an object.
   *
   * @param pTransaction the transaction
   * @param pSql the update or delete statement
   * @param pObject the object
   * @param pMapper binds the object to the statement's parameters
   * @return the number of rows changed
   * @throws SQLException on a database error
   */
  protected <T> int update(Transaction pTransaction, String pSql, T pObject, WriteableMapper<T> pMapper)
      throws SQLException
  {
    return write(pTransaction, pSql, pObject, pMapper);
  }

  private <T> int write(Transaction pTransaction, String pSql, T pObject, WriteableMapper<T> pMapper)
      throws SQLException
  {
    Validate.notNull(pTransaction, "pTransaction may not be null");
    Validate.notNull(pSql, "pSql may not be null");
    Validate.notNull(pMapper, "pMapper may not be null");
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("write: " + pSql);
    }
    PreparedStatement statement = pTransaction.getConnection().prepareStatement(pSql);
    try
    {
      pMapper.write(pObject, statement);
      return statement.executeUpdate();
    }
    finally
    {
      statement.close();
    }
  }

  private ContentManager requireContentManager()
  {
    if (mContentManager == null)
    {
      throw new IllegalStateException("No ContentManager set on " + getClass().getName());
    }
    return mContentManager;
  }
}
