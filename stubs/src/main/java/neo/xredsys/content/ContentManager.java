// Stand-in for the content engine's database access (JDBC on an in-memory H2 database).
package neo.xredsys.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * The engine's database: an in-memory H2 database ({@value #URL}) that lives as long as the JVM.
 * At first use the table {@value #TABLE} is created from the class-path script
 * {@value #SCHEMA_RESOURCE} unless it already exists. Each {@link #doTransaction(TransactionOperation)}
 * runs on a connection of its own, committed or rolled back as a whole.
 */
public class ContentManager
{
  /** JDBC URL of the engine's database. */
  public static final String URL = "jdbc:h2:mem:engine;DB_CLOSE_DELAY=-1";

  /** Class-path script creating the table of unresolved relations. */
  public static final String SCHEMA_RESOURCE = "/META-INF/sql/UnresolvedRelation.sql";

  /** Table of unresolved relations. */
  public static final String TABLE = "UnresolvedRelation";

  private static final Logger LOGGER = Logger.getLogger(ContentManager.class);

  private static ContentManager sInstance;

  private ContentManager()
  {
  }

  /**
   * @return the engine's database access; the schema is in place when this returns
   * @throws IllegalStateException when the database can't be opened or the schema not created
   */
  public static synchronized ContentManager getContentManager()
  {
    if (sInstance == null)
    {
      ContentManager contentManager = new ContentManager();
      try
      {
        contentManager.createSchema();
      }
      catch (SQLException e)
      {
        throw new IllegalStateException("Unable to set up the engine database " + URL, e);
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Unable to read " + SCHEMA_RESOURCE, e);
      }
      sInstance = contentManager;
    }
    return sInstance;
  }

  /**
   * Opens a new connection to the engine's database, auto-commit on. The caller closes it.
   *
   * @return the connection
   * @throws SQLException when the database can't be opened
   */
  public Connection getConnection() throws SQLException
  {
    return DriverManager.getConnection(URL, "sa", "");
  }

  /**
   * Runs the operation in one database transaction: committed when it returns, rolled back when
   * it throws.
   *
   * @param pOperation the work
   * @throws SQLException from the operation or the database
   */
  public void doTransaction(TransactionOperation pOperation) throws SQLException
  {
    Validate.notNull(pOperation, "pOperation may not be null");
    Connection connection = getConnection();
    try
    {
      connection.setAutoCommit(false);
      boolean committed = false;
      try
      {
        pOperation.execute(new Transaction(connection));
        connection.commit();
        committed = true;
      }
      finally
      {
        if (!committed)
        {
          LOGGER.debug("Rolling back transaction");
          connection.rollback();
        }
      }
    }
    finally
    {
      connection.close();
    }
  }

  /**
   * Empties the table of unresolved relations, for a fresh engine.
   *
   * @throws IllegalStateException on a database error
   */
  public void reset()
  {
    try
    {
      doTransaction(new TransactionOperation()
      {
        public void execute(Transaction pTransaction) throws SQLException
        {
          Statement statement = pTransaction.getConnection().createStatement();
          try
          {
            statement.executeUpdate("DELETE FROM " + TABLE);
          }
          finally
          {
            statement.close();
          }
        }
      });
      LOGGER.info("Emptied table " + TABLE);
    }
    catch (SQLException e)
    {
      throw new IllegalStateException("Unable to empty table " + TABLE, e);
    }
  }

  private void createSchema() throws SQLException, IOException
  {
    Connection connection = getConnection();
    try
    {
      if (tableExists(connection))
      {
        return;
      }
      InputStream in = ContentManager.class.getResourceAsStream(SCHEMA_RESOURCE);
      if (in == null)
      {
        throw new IOException("Class-path resource " + SCHEMA_RESOURCE + " not found");
      }
      String script;
      try
      {
        script = IOUtils.toString(in, StandardCharsets.UTF_8);
      }
      finally
      {
        in.close();
      }
      Statement statement = connection.createStatement();
      try
      {
        for (String sql : StringUtils.split(stripComments(script), ';'))
        {
          if (!StringUtils.isBlank(sql))
          {
            statement.execute(sql.trim());
          }
        }
      }
      finally
      {
        statement.close();
      }
      LOGGER.info("Created table " + TABLE + " in " + URL);
    }
    finally
    {
      connection.close();
    }
  }

  private static boolean tableExists(Connection pConnection) throws SQLException
  {
    ResultSet tables = pConnection.getMetaData().getTables(null, null, TABLE.toUpperCase(), null);
    try
    {
      return tables.next();
    }
    finally
    {
      tables.close();
    }
  }

  private static String stripComments(String pScript)
  {
    StringBuilder builder = new StringBuilder();
    for (String line : pScript.split("\r?\n"))
    {
      if (!line.trim().startsWith("--"))
      {
        builder.append(line).append('\n');
      }
    }
    return builder.toString();
  }
}
