// Stand-in for the content engine's article helpers.
package neo.xredsys.api.util;

import neo.xredsys.api.Article;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Repository;

/**
 * Article helpers.
 */
public final class ArticleUtils {
    private ArticleUtils() {
    }

    /**
     * @param pArticle an article or article transaction
     * @param pObjectLoader the loader (unused by this stand-in)
     * @return whether the article's owner publication has staging enabled
     */
    public static boolean isStagingEnabled(Article pArticle, ObjectLoader pObjectLoader) {
        return Repository.getInstance().isStagingEnabled(pArticle.getOwnerPublicationId());
    }
}
