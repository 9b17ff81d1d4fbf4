// Stand-in for the content engine's field value (value plus field options).
package neo.xredsys.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The value of one article field and its options.
 */
public class FieldValue {
    private final Object mValue;
    private final Map<String, Object> mOptions;

    /**
     * @param pValue the value, may be <code>null</code>
     * @param pOptions the field options, may be <code>null</code>
     */
    public FieldValue(Object pValue, Map<String, Object> pOptions) {
        mValue = pValue;
        mOptions = pOptions == null ? new LinkedHashMap<String, Object>() : pOptions;
    }

    /**
     * @return the value, <code>null</code> when the field is empty
     */
    public Object getValue() {
        return mValue;
    }

    /**
     * @return the field options, never <code>null</code>
     */
    public Map<String, Object> getOptions() {
        return Collections.unmodifiableMap(mOptions);
    }
}
