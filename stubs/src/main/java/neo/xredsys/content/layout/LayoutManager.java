// Stand-in for the content engine's layout manager (section and article layouts per publication).
package neo.xredsys.content.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.Layout;
import neo.xredsys.api.Repository;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * The section and article layouts of each publication, looked up by name and kind ("section" or
 * "article") or by id. Adding a layout also names its id in the store, for
 * {@code Section.getLayoutName()} and {@code getArticleLayoutName()}. Section and article layouts
 * share one id space.
 */
public class LayoutManager
{
  private static final Logger LOGGER = Logger.getLogger(LayoutManager.class);

  private static final LayoutManager INSTANCE = new LayoutManager();

  private final Map<Integer, List<Layout>> mLayouts = new LinkedHashMap<Integer, List<Layout>>();
  private int mNextId = 1;

  private LayoutManager()
  {
  }

  /**
   * @return the layout manager
   */
  public static LayoutManager getLayoutManager()
  {
    return INSTANCE;
  }

  /**
   * @param pName the layout name
   * @param pKind "section" or "article"
   * @return the first layout of that name and kind in any publication, or null
   */
  public synchronized Layout getLayout(String pName, String pKind)
  {
    for (List<Layout> layouts : mLayouts.values())
    {
      Layout layout = find(layouts, pName, pKind);
      if (layout != null)
      {
        return layout;
      }
    }
    return null;
  }

  /**
   * @param pName the layout name
   * @param pKind "section" or "article"
   * @param pPublicationId the publication id
   * @return the publication's layout of that name and kind, or null
   */
  public synchronized Layout getLayout(String pName, String pKind, int pPublicationId)
  {
    List<Layout> layouts = mLayouts.get(pPublicationId);
    return layouts == null ? null : find(layouts, pName, pKind);
  }

  /**
   * @param pLayoutId the layout id
   * @param pKind "section" or "article"
   * @return the layout of that id and kind, or null
   */
  public synchronized Layout getLayout(int pLayoutId, String pKind)
  {
    for (List<Layout> layouts : mLayouts.values())
    {
      for (Layout layout : layouts)
      {
        if (layout.getLayoutID() == pLayoutId && layout.getKind().equals(pKind))
        {
          return layout;
        }
      }
    }
    return null;
  }

  /**
   * Adds a layout to a publication, with the next free id.
   *
   * @param pPublicationId the publication id
   * @param pName the layout name
   * @param pKind "section" or "article"
   * @return the new layout
   */
  public synchronized Layout addLayout(int pPublicationId, String pName, String pKind)
  {
    Layout layout = new Layout(mNextId, pName, pKind);
    addLayout(pPublicationId, layout);
    return layout;
  }

  /**
   * Adds a layout to a publication; one of the same name and kind there is replaced.
   *
   * @param pPublicationId the publication id
   * @param pLayout the layout, with its id
   */
  public synchronized void addLayout(int pPublicationId, Layout pLayout)
  {
    Validate.notNull(pLayout, "pLayout may not be null");
    List<Layout> layouts = mLayouts.get(pPublicationId);
    if (layouts == null)
    {
      layouts = new ArrayList<Layout>();
      mLayouts.put(pPublicationId, layouts);
    }
    Layout existing = find(layouts, pLayout.getName(), pLayout.getKind());
    if (existing != null)
    {
      layouts.set(layouts.indexOf(existing), pLayout);
    }
    else
    {
      layouts.add(pLayout);
    }
    mNextId = Math.max(mNextId, pLayout.getLayoutID() + 1);
    // The API sections report their layouts' names through the store.
    Repository.getInstance().setLayoutName(pLayout.getLayoutID(), pLayout.getName());
    LOGGER.debug("Added " + pLayout + " to publication " + pPublicationId);
  }

  /**
   * Removes every layout, for a fresh engine.
   */
  public synchronized void reset()
  {
    mLayouts.clear();
    mNextId = 1;
  }

  private static Layout find(List<Layout> pLayouts, String pName, String pKind)
  {
    for (Layout layout : pLayouts)
    {
      if (layout.getName().equals(pName) && layout.getKind().equals(pKind))
      {
        return layout;
      }
    }
    return null;
  }
}
