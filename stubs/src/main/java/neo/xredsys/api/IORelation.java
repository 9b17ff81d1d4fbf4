// Stand-in for the content engine's relation between two objects (e.g. article to role keeper).
package neo.xredsys.api;

/**
 * A typed relation from one object (left) to another (right).
 */
public class IORelation {
    private final IOHashKey mLeft;
    private final IOHashKey mRight;
    private final Type mType;

    /**
     * @param pLeft the owning object, <code>null</code> while it is not stored
     * @param pRight the related object
     * @param pType the relation type, e.g. the role keeper type "author"
     */
    public IORelation(IOHashKey pLeft, IOHashKey pRight, Type pType) {
        mLeft = pLeft;
        mRight = pRight;
        mType = pType;
    }

    /**
     * @return the key of the related object
     */
    public IOHashKey getRight() {
        return mRight;
    }
}
