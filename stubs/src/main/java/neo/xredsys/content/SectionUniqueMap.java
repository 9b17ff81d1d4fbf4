// Stand-in for the content engine's map of section unique names to ids (over the API store).
package neo.xredsys.content;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves a section's unique name within a publication to its id.
 */
public class SectionUniqueMap
{
  private static final SectionUniqueMap INSTANCE = new SectionUniqueMap();

  private SectionUniqueMap()
  {
  }

  /**
   * @return the map
   */
  public static SectionUniqueMap getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param pPublicationId the publication id
   * @param pUniqueName the unique name
   * @param pUseCache accepted for compatibility; the store is always read, so results are current
   * @return the section id, or 0 when the publication has no section of that unique name
   */
  public int getSectionID(int pPublicationId, String pUniqueName, boolean pUseCache)
  {
    if (StringUtils.isBlank(pUniqueName))
    {
      return 0;
    }
    try
    {
      neo.xredsys.api.Section section = IOAPI.getAPI().getObjectLoader().getSectionByUniqueName(pPublicationId,
          pUniqueName);
      return section == null ? 0 : section.getId();
    }
    catch (NoSuchObjectException e)
    {
      return 0;
    }
  }
}
