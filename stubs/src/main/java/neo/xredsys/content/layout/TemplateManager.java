// Stand-in for the content engine's template manager (grid layouts per publication).
package neo.xredsys.content.layout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * The grid layouts of each publication, by name.
 */
public class TemplateManager
{
  private static final Logger LOGGER = Logger.getLogger(TemplateManager.class);

  private static final TemplateManager INSTANCE = new TemplateManager();

  private final Map<Integer, Map<String, GridLayout>> mGridLayouts = new HashMap<Integer, Map<String, GridLayout>>();

  private TemplateManager()
  {
  }

  /**
   * @return the template manager
   */
  public static TemplateManager getTemplateManager()
  {
    return INSTANCE;
  }

  /**
   * @param pPublicationId the publication id
   * @param pName the layout name
   * @return the publication's grid layout of that name, or null
   */
  public synchronized GridLayout getGridLayout(int pPublicationId, String pName)
  {
    Map<String, GridLayout> layouts = mGridLayouts.get(pPublicationId);
    return layouts == null ? null : layouts.get(pName);
  }

  /**
   * @param pPublicationId the publication id
   * @return the publication's grid layouts in the order they were added; empty when none
   */
  public synchronized GridLayout[] getGridLayouts(int pPublicationId)
  {
    Map<String, GridLayout> layouts = mGridLayouts.get(pPublicationId);
    return layouts == null ? new GridLayout[0] : layouts.values().toArray(new GridLayout[layouts.size()]);
  }

  /**
   * Adds a grid layout to a publication; one of the same name is replaced.
   *
   * @param pPublicationId the publication id
   * @param pLayout the grid layout
   */
  public synchronized void addGridLayout(int pPublicationId, GridLayout pLayout)
  {
    Validate.notNull(pLayout, "pLayout may not be null");
    Map<String, GridLayout> layouts = mGridLayouts.get(pPublicationId);
    if (layouts == null)
    {
      layouts = new LinkedHashMap<String, GridLayout>();
      mGridLayouts.put(pPublicationId, layouts);
    }
    layouts.put(pLayout.getName(), pLayout);
    LOGGER.debug("Added " + pLayout + " to publication " + pPublicationId);
  }

  /**
   * Removes every grid layout, for a fresh engine.
   */
  public synchronized void reset()
  {
    mGridLayouts.clear();
  }
}
