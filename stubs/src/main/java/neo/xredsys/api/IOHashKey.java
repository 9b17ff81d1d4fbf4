// Stand-in for the content engine's object key (object type, id, publication).
package neo.xredsys.api;

import java.net.URI;

/**
 * Identifies a stored object by object type and id; the publication id rides along. Two keys are
 * equal when type and id are. URI form: <code>urn:x-object:&lt;type name&gt;:&lt;id&gt;</code>,
 * e.g. <code>urn:x-object:article:12</code>.
 */
public final class IOHashKey {
    private static final String PREFIX = "urn:x-object:";

    private final int mObjectType;
    private final int mObjectId;
    private final int mPublicationId;

    /**
     * @param pObjectType the object type code, e.g. 1 for articles
     * @param pObjectId the object id
     * @param pPublicationId the owner publication id, 0 when unknown
     */
    public IOHashKey(int pObjectType, int pObjectId, int pPublicationId) {
        IOObjectImpl.objectTypeAsString(pObjectType);
        mObjectType = pObjectType;
        mObjectId = pObjectId;
        mPublicationId = pPublicationId;
    }

    /**
     * Parses the URI form of a key.
     *
     * @param pURI e.g. <code>urn:x-object:article:12</code>
     * @return the key, with the publication of the stored object when it exists
     * @throws IllegalArgumentException when the URI is not an object key
     */
    public static IOHashKey valueOf(URI pURI) {
        if (pURI == null) {
            throw new IllegalArgumentException("No object key URI given");
        }
        String text = pURI.toString();
        if (!text.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an object key: " + text);
        }
        String[] parts = text.substring(PREFIX.length()).split(":");
        int type = parts.length == 2 ? IOObjectImpl.objectTypeFromString(parts[0]) : -1;
        if (type < 0) {
            throw new IllegalArgumentException("Not an object key: " + text);
        }
        int id;
        try {
            id = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not an object key: " + text, e);
        }
        IOHashKey key = new IOHashKey(type, id, 0);
        return new IOHashKey(type, id, Repository.getInstance().getPublicationId(key));
    }

    /**
     * @param pObjectType the object type code
     * @param pObjectId the object id
     * @return the URI form of the key
     */
    public static URI createURI(int pObjectType, int pObjectId) {
        return URI.create(PREFIX + IOObjectImpl.objectTypeAsString(pObjectType) + ":" + pObjectId);
    }

    /**
     * @param pURI any URI
     * @return whether it is the URI form of an object key
     */
    public static boolean isInternalURI(URI pURI) {
        try {
            valueOf(pURI);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @return the URI form, e.g. <code>urn:x-object:article:12</code>
     */
    public URI toURI() {
        return createURI(mObjectType, mObjectId);
    }

    /**
     * @return the object id
     */
    public int getObjectId() {
        return mObjectId;
    }

    /**
     * @return the object type code: 1 article, 2 section, 3 publication, 4 person, 5 user group,
     *         6 pool, 7 index page
     */
    public int getObjectType() {
        return mObjectType;
    }

    /**
     * @return the owner publication id, 0 when unknown
     */
    public int getPublicationId() {
        return mPublicationId;
    }

    @Override
    public boolean equals(Object pOther) {
        if (!(pOther instanceof IOHashKey)) {
            return false;
        }
        IOHashKey other = (IOHashKey) pOther;
        return mObjectType == other.mObjectType && mObjectId == other.mObjectId;
    }

    @Override
    public int hashCode() {
        return 31 * mObjectType + mObjectId;
    }

    @Override
    public String toString() {
        return toURI().toString();
    }
}
