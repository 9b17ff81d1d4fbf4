// Stand-in for the content engine's named types (states, pool types, role keeper types...).
package neo.xredsys.api;

/**
 * A named type of one kind. {@link TypeManager} gives one instance per kind and name, so types
 * compare with <code>==</code>.
 */
public final class Type {
    /** Kind of article states: draft, submitted, published, preview, deleted. */
    public static final int ArticleStateType = 1;
    /** Kind of article types: the names of the content types of the publications. */
    public static final int ArticleType = 2;
    /** Kind of role keeper types: creator, author. */
    public static final int PersonArticleRoleType = 3;
    /** Kind of entity types: Person, User. */
    public static final int EntityType = 4;
    /** Kind of pool types: list, inbox, frontpage, frontpageDraft, frontpagePreview. */
    public static final int PoolType = 5;

    private final int mKind;
    private final String mName;

    Type(int pKind, String pName) {
        mKind = pKind;
        mName = pName;
    }

    /**
     * @return the name, e.g. "published"
     */
    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
