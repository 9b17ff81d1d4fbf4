// Stand-in for the content engine's older publication type (over the API store).
package neo.xredsys;

import java.sql.SQLException;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.content.SectionManager;

/**
 * A publication of the older interface: id and name; its top section is read from the store.
 */
public class Publication
{
  private final int mPublicationID;
  private final String mName;

  /**
   * @param pPublicationID the publication id
   * @param pName the publication name
   */
  public Publication(int pPublicationID, String pName)
  {
    mPublicationID = pPublicationID;
    mName = pName;
  }

  /**
   * @return the publication's root section
   * @throws SQLException when the publication or its root section is not in the store
   */
  public Section getTopSection() throws SQLException
  {
    try
    {
      neo.xredsys.api.Section root = IOAPI.getAPI().getObjectLoader().getPublicationById(mPublicationID)
          .getRootSection();
      if (root == null)
      {
        throw new SQLException("Publication " + mPublicationID + " has no root section");
      }
      Section top = SectionManager.getSectionManager().getSection(root.getId());
      if (top == null)
      {
        throw new SQLException("Root section " + root.getId() + " of publication " + mPublicationID + " not found");
      }
      return top;
    }
    catch (NoSuchObjectException e)
    {
      throw new SQLException("Publication " + mPublicationID + " not found", e);
    }
  }
}
