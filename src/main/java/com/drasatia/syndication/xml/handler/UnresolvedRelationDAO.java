/*
 * Stores, finds and deletes UnresolvedRelation rows in the UnresolvedRelation table through
 * AbstractDao helpers. The public convenience methods run inside a ContentManager transaction,
 * while the overloads that take a Transaction let callers reuse one they already hold.
 * UnresolvedRelationMapper binds the four persisted columns for inserts and reads rows back, and
 * DeleteMapper binds the delete's parameters. The two selectors bind query parameters by position,
 * so each selector's binding order must match the placeholders of the SQL it is used with. The
 * content summary is never persisted.
 */
package com.drasatia.syndication.xml.handler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.api.ExternalId;
import neo.xredsys.content.ContentManager;
import neo.xredsys.dao.AbstractDao;
import neo.xredsys.dao.Mapper;
import neo.xredsys.dao.Selector;
import neo.xredsys.dao.WriteableMapper;

public class UnresolvedRelationDAO extends AbstractDao
{
  /**
   * Concatenated into every statement, so it is the only table this DAO touches.
   */
  private static final String TABLE_NAME = "UnresolvedRelation";

  /**
   * Used for reading rows and for binding the four insert parameters in column order: contentID,
   * publicationID, relationURI, relationType.
   */
  private final UnresolvedRelationMapper mMapper = new UnresolvedRelationMapper();
  private final DeleteMapper mKeyMapper = new DeleteMapper();

  public static UnresolvedRelationDAO newInstance()
  {
    UnresolvedRelationDAO unresolvedRelationDAO = new UnresolvedRelationDAO();
    // Sets the content manager that the transactional convenience methods reach through
    // mContentManager.
    unresolvedRelationDAO.setContentManager(ContentManager.getContentManager());
    return unresolvedRelationDAO;
  }

  protected String getTableName()
  {
    return TABLE_NAME;
  }

  public void createUnresolvedRelation(final UnresolvedRelation pUnresolvedRelation) throws SQLException
  {
    mContentManager.doTransaction(new TransactionOperation()
    {
      public void execute(Transaction t) throws SQLException
      {
        createUnresolvedRelation(t, pUnresolvedRelation);
      }
    });
  }

  /**
   * The existence check and the insert run in the same transaction, and the insert is skipped when
   * a row with the same four values already exists.
   */
  public void createUnresolvedRelationIfNotExisting(final UnresolvedRelation pUnresolvedRelation) throws SQLException
  {
    mContentManager.doTransaction(new TransactionOperation()
    {
      public void execute(Transaction t) throws SQLException
      {
        if (!exists(t, pUnresolvedRelation))
        {
          createUnresolvedRelation(t, pUnresolvedRelation);
        }
      }
    });
  }

  private boolean exists(Transaction pTransaction, UnresolvedRelation pUnresolvedRelation) throws SQLException
  {
    // Binds contentID, publicationID, relationURI and relationType to the query's four
    // placeholders in that order.
    Selector selector = new PrimaryKeySelector(pUnresolvedRelation);
    List<UnresolvedRelation> unresolvedRelationList = select(pTransaction,
        "select * from " + TABLE_NAME
            + " where contentID = ? AND publicationID = ? AND relationURI = ? AND relationType = ?", selector, mMapper);
    // Both a null list and an empty list count as "not existing".
    return unresolvedRelationList != null && unresolvedRelationList.size() > 0;
  }

  public void createUnresolvedRelation(final Transaction pTransaction, final UnresolvedRelation pUnresolvedRelation)
      throws SQLException
  {
    // Only four columns are written, so any content summary on the object is dropped.
    createNoIdentity(pTransaction,
        "insert into "
            + TABLE_NAME
            + " (contentID,publicationID,relationURI,relationType) values (?, ?, ?, ?)",
        pUnresolvedRelation, mMapper);
  }

  public List<UnresolvedRelation> findUnresolvedRelation(final int pPublicationId, final ExternalId pExternalId)
      throws SQLException
  {
    Selector selector = new ExternalIdSelector(pPublicationId, pExternalId);
    // ExternalIdSelector binds the publication at index 1 and the external id's toString() at
    // index 2.
    return select("select * from " + TABLE_NAME + " where publicationID = ? AND relationURI = ? ", selector, mMapper);
  }

  public List<UnresolvedRelation> findUnresolvedRelation(final int pPublicationId) throws SQLException
  {
    // With a null ExternalId only index 1 is bound, which matches the single placeholder of this
    // query.
    Selector selector = new ExternalIdSelector(pPublicationId, null);
    return select("select * from " + TABLE_NAME + " where publicationID = ? ", selector, mMapper);
  }

  public List<UnresolvedRelation> findUnresolvedRelation() throws SQLException
  {
    // The query has no placeholders, so the selector binds nothing and every row in the table is
    // returned.
    Selector selector = new Selector()
    {
      public void select(PreparedStatement pStatement) throws SQLException
      {
      }
    };
    return select("select * from " + TABLE_NAME + " ", selector, mMapper);
  }

  public void deleteUnresolvedRelation(final UnresolvedRelation pUnresolvedRelation) throws SQLException
  {
    mContentManager.doTransaction(new TransactionOperation()
    {
      public void execute(Transaction t) throws SQLException
      {
        deleteUnresolvedRelation(t, pUnresolvedRelation);
      }
    });
  }

  public void deleteUnresolvedRelation(final Transaction pTransaction, final UnresolvedRelation pUnresolvedRelation)
      throws SQLException
  {
    // Rows match on content id, URI and type only, not on publication, so rows with those three
    // values in every publication are deleted together.
    update(pTransaction,
        "delete from " + TABLE_NAME + " where contentID = ? AND relationURI = ? AND relationType = ?",
        pUnresolvedRelation, mKeyMapper);
  }

  private class UnresolvedRelationMapper implements Mapper<UnresolvedRelation>
  {
    public UnresolvedRelation read(ResultSet pResultSet) throws SQLException
    {
      // Only four columns are read, so rows come back with a null content summary.
      return new UnresolvedRelation(pResultSet.getInt("contentID"), pResultSet.getInt("publicationID"),
          pResultSet.getString("relationURI"), pResultSet.getString("relationType"));
    }

    public void write(UnresolvedRelation pUnresolvedRelation, PreparedStatement pStatement) throws SQLException
    {
      pStatement.setInt(1, pUnresolvedRelation.getContentID());
      pStatement.setInt(2, pUnresolvedRelation.getPublicationID());
      pStatement.setString(3, pUnresolvedRelation.getRelationURI());
      pStatement.setString(4, pUnresolvedRelation.getRelationType());
    }
  }


  /**
   * Binds the three delete parameters in placeholder order: content id, relation URI, relation
   * type.
   */
  private class DeleteMapper implements WriteableMapper<UnresolvedRelation>
  {
    public void write(UnresolvedRelation pObject, PreparedStatement pStatement) throws SQLException
    {
      pStatement.setInt(1, pObject.getContentID());
      pStatement.setString(2, pObject.getRelationURI());
      pStatement.setString(3, pObject.getRelationType());
    }
  }

  private class ExternalIdSelector implements Selector
  {

    private int mPublicationID;
    private ExternalId mExternalId;

    private ExternalIdSelector(int pPublicationID, ExternalId pExternalId)
    {
      mPublicationID = pPublicationID;
      mExternalId = pExternalId;
    }

    public void select(PreparedStatement pStatement) throws SQLException
    {
      // The publication is bound only when positive, and the external id only when non-null, each
      // at a fixed index.
      if (mPublicationID > 0)
      {
        pStatement.setInt(1, mPublicationID);
      }
      if (mExternalId != null)
      {
        pStatement.setString(2, mExternalId.toString());
      }
    }
  }


  /**
   * Used by exists() to match a relation on all four stored columns.
   */
  private class PrimaryKeySelector implements Selector
  {

    private UnresolvedRelation mUnresolvedRelation;

    private PrimaryKeySelector(UnresolvedRelation pUnresolvedRelation)
    {
      mUnresolvedRelation = pUnresolvedRelation;
    }

    public void select(PreparedStatement pStatement) throws SQLException
    {

      pStatement.setInt(1, mUnresolvedRelation.getContentID());
      pStatement.setInt(2, mUnresolvedRelation.getPublicationID());
      pStatement.setString(3, mUnresolvedRelation.getRelationURI());
      pStatement.setString(4, mUnresolvedRelation.getRelationType());
    }
  }
}
