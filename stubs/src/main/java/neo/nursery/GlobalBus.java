// Stand-in for the content engine's component registry (the global bus).
package neo.nursery;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Components by path, e.g. <code>/io/api/ObjectLoader</code>.
 */
public final class GlobalBus {
    private static final Map<String, Object> sComponents = new LinkedHashMap<String, Object>();

    private GlobalBus() {
    }

    /**
     * Registers a component, replacing any under the same path.
     *
     * @param pPath the path
     * @param pComponent the component
     */
    public static synchronized void register(String pPath, Object pComponent) {
        Validate.notEmpty(pPath, "Path may not be empty");
        Validate.notNull(pComponent, "Component may not be null");
        sComponents.put(pPath, pComponent);
    }

    /**
     * @param pPath a path
     * @return the component registered under it, <code>null</code> when none
     */
    public static synchronized Object lookupSafe(String pPath) {
        return sComponents.get(pPath);
    }

    /**
     * @param pComponent a component, may be <code>null</code>
     * @return the path it is registered under, "" for <code>null</code> or an unregistered one
     */
    public static synchronized String getComponentNameFor(Object pComponent) {
        for (Map.Entry<String, Object> entry : sComponents.entrySet()) {
            if (pComponent != null && entry.getValue() == pComponent) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Removes every component.
     */
    public static synchronized void clear() {
        sComponents.clear();
    }
}
