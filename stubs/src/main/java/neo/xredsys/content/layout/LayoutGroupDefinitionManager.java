// Stand-in for the content engine's manager of section-page group definitions (group descriptors by layout name).
package neo.xredsys.content.layout;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.drasatia.domain.index.GroupDescriptor;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * The section-page group descriptors of each publication, keyed by layout name. Registered on the
 * component bus as {@code /neo/io/managers/LayoutGroupDefinitionManager}.
 */
public class LayoutGroupDefinitionManager
{
  private static final Logger LOGGER = Logger.getLogger(LayoutGroupDefinitionManager.class);

  private final Map<Integer, Map<String, GroupDescriptor>> mDescriptors =
      new HashMap<Integer, Map<String, GroupDescriptor>>();

  /**
   * Creates a manager without descriptors.
   */
  public LayoutGroupDefinitionManager()
  {
  }

  /**
   * @param pPublicationId the publication id
   * @return the publication's group descriptors by layout name, a read-only snapshot; empty when
   *         none
   */
  public synchronized Map<String, GroupDescriptor> getLayoutGroupDescriptors(int pPublicationId)
  {
    Map<String, GroupDescriptor> descriptors = mDescriptors.get(pPublicationId);
    if (descriptors == null)
    {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(new LinkedHashMap<String, GroupDescriptor>(descriptors));
  }

  /**
   * Sets the group descriptor of a layout name in a publication.
   *
   * @param pPublicationId the publication id
   * @param pLayoutName the layout name
   * @param pDescriptor the group descriptor
   */
  public synchronized void addGroupDescriptor(int pPublicationId, String pLayoutName, GroupDescriptor pDescriptor)
  {
    Validate.notEmpty(pLayoutName, "pLayoutName may not be empty");
    Validate.notNull(pDescriptor, "pDescriptor may not be null");
    Map<String, GroupDescriptor> descriptors = mDescriptors.get(pPublicationId);
    if (descriptors == null)
    {
      descriptors = new LinkedHashMap<String, GroupDescriptor>();
      mDescriptors.put(pPublicationId, descriptors);
    }
    descriptors.put(pLayoutName, pDescriptor);
    LOGGER.debug("Added group descriptor " + pLayoutName + " to publication " + pPublicationId);
  }
}
