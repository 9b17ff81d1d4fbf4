// Stand-in for the content engine's older publication manager (over the API store).
package neo.xredsys.content;

import neo.xredsys.Publication;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;

/**
 * Gives publications of the older interface, read from the store.
 */
public class PublicationManager
{
  private static final PublicationManager INSTANCE = new PublicationManager();

  private PublicationManager()
  {
  }

  /**
   * @return the publication manager
   */
  public static PublicationManager getPublicationManager()
  {
    return INSTANCE;
  }

  /**
   * @param pPublicationId the publication id
   * @return the publication, or null when there is none with that id
   */
  public Publication getPublication(int pPublicationId)
  {
    try
    {
      neo.xredsys.api.Publication publication = IOAPI.getAPI().getObjectLoader().getPublicationById(pPublicationId);
      return publication == null ? null : new Publication(publication.getId(), publication.getName());
    }
    catch (NoSuchObjectException e)
    {
      return null;
    }
  }
}
