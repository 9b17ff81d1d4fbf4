// Stand-in for the content engine's event about a committed change.
package neo.xredsys.api;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An event fired after a commit: type 1 insert, 3 save, 2 delete, or 101 for a section-article
 * relation change (object key = the section, relation key = the article).
 */
public class IOEvent {
    /** An object was created. */
    public static final int INSERT = 1;
    /** An object was deleted. */
    public static final int DELETE = 2;
    /** An object was saved. */
    public static final int SAVE = 3;
    /** An article entered or left a section. */
    public static final int RELATION = 101;
    /** Parameter naming a special kind of event. */
    public static final String EVENT_TYPE_PARAMETER = "event-type-parameter";
    /** Value of {@link #EVENT_TYPE_PARAMETER} for events about a staged article variant. */
    public static final String STAGED = "staged";

    private final int mType;
    private final String mSource;
    private final IOHashKey mObjectKey;
    private final IOHashKey mRelationObjectKey;
    private final Map<String, String> mParameters;

    /**
     * @param pType the event type
     * @param pSource the event source of the committing thread, may be <code>null</code>
     * @param pObjectKey the object changed (the section for a relation event)
     * @param pRelationObjectKey the related object (the article), <code>null</code> unless a
     *            relation event
     * @param pParameters extra parameters, may be <code>null</code>
     */
    public IOEvent(int pType, String pSource, IOHashKey pObjectKey, IOHashKey pRelationObjectKey,
            Map<String, String> pParameters) {
        mType = pType;
        mSource = pSource;
        mObjectKey = pObjectKey;
        mRelationObjectKey = pRelationObjectKey;
        mParameters = pParameters == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(pParameters));
    }

    /**
     * @return the event type
     */
    public int getType() {
        return mType;
    }

    /**
     * @return the event source, e.g. "import"; <code>null</code> when the thread set none
     */
    public String getSource() {
        return mSource;
    }

    /**
     * @return the key of the changed object
     */
    public IOHashKey getObjectKey() {
        return mObjectKey;
    }

    /**
     * @return the key of the related object of a relation event, else <code>null</code>
     */
    public IOHashKey getRelationObjectKey() {
        return mRelationObjectKey;
    }

    /**
     * @return whether this is a relation event
     */
    public boolean isRelationEvent() {
        return mRelationObjectKey != null;
    }

    /**
     * @param pName a parameter name, e.g. {@link #EVENT_TYPE_PARAMETER}
     * @return its value, <code>null</code> when unset
     */
    public String getParameter(String pName) {
        return mParameters.get(pName);
    }

    /**
     * @return the changed object as stored now
     * @throws SQLException never in this stand-in; declared as by the engine
     * @throws NoSuchObjectException when the object no longer exists
     */
    public IOObject getObject() throws SQLException {
        return Repository.getInstance().get(mObjectKey);
    }

    @Override
    public String toString() {
        return "event " + mType + " on " + mObjectKey + (isRelationEvent() ? " -> " + mRelationObjectKey : "")
                + (mSource == null ? "" : " from " + mSource) + (mParameters.isEmpty() ? "" : " " + mParameters);
    }
}
