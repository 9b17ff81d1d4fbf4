// Stand-in for the content engine's type manager (states, pool, role and entity types by name).
package neo.xredsys.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the {@link Type} of a kind by name; the same kind and name always give the same instance.
 * Article types are those of the content types of the engine's publications.
 */
public class TypeManager {
    private static final Map<String, Type> sTypes = new ConcurrentHashMap<String, Type>();

    static {
        register(Type.ArticleStateType, "draft", "submitted", "published", "preview", "deleted");
        register(Type.PersonArticleRoleType, "creator", "author");
        register(Type.EntityType, "Person", "User");
        register(Type.PoolType, "list", "inbox", "frontpage", "frontpageDraft", "frontpagePreview");
    }

    private static void register(int pKind, String... pNames) {
        for (String name : pNames) {
            sTypes.put(pKind + ":" + name, new Type(pKind, name));
        }
    }

    /**
     * The type of a fixed kind that must exist, for the engine's own defaults.
     */
    static Type type(int pKind, String pName) {
        Type type = sTypes.get(pKind + ":" + pName);
        if (type == null) {
            throw new IllegalStateException("No type " + pName + " of kind " + pKind);
        }
        return type;
    }

    /**
     * Gives the type of a kind by name.
     *
     * @param pKind one of the kind constants of {@link Type}
     * @param pName the type name, e.g. "published"
     * @return the type, <code>null</code> for an unknown name
     */
    public Type getType(int pKind, String pName) {
        if (pName == null) {
            return null;
        }
        String key = pKind + ":" + pName;
        Type type = sTypes.get(key);
        if (type == null && pKind == Type.ArticleType && isArticleType(pName)) {
            type = sTypes.computeIfAbsent(key, k -> new Type(pKind, pName));
        }
        return type;
    }

    private boolean isArticleType(String pName) {
        neo.xredsys.content.type.TypeManager manager = neo.xredsys.content.type.TypeManager.getInstance();
        for (int publicationId : Repository.getInstance().getPublicationIds()) {
            if (manager.getArticleType(publicationId, pName) != null) {
                return true;
            }
        }
        return false;
    }
}
