// Stand-in for the content engine's older type manager (article types per publication).
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * The article types of each publication, in the order they were added.
 */
public class TypeManager
{
  private static final Logger LOGGER = Logger.getLogger(TypeManager.class);

  private static final TypeManager INSTANCE = new TypeManager();

  private final Map<Integer, List<ArticleType>> mArticleTypes = new HashMap<Integer, List<ArticleType>>();

  private TypeManager()
  {
  }

  /**
   * @return the type manager
   */
  public static TypeManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param pPublicationId the publication id
   * @param pName the type name
   * @return the article type of that name, or null when the publication has none
   */
  public synchronized ArticleType getArticleType(int pPublicationId, String pName)
  {
    List<ArticleType> types = mArticleTypes.get(pPublicationId);
    if (types == null || pName == null)
    {
      return null;
    }
    for (ArticleType type : types)
    {
      if (type.getName().equals(pName))
      {
        return type;
      }
    }
    return null;
  }

  /**
   * @param pPublicationId the publication id
   * @return the publication's article types in the order they were added; empty when none
   */
  public synchronized ArticleType[] getArticleTypes(int pPublicationId)
  {
    List<ArticleType> types = mArticleTypes.get(pPublicationId);
    return types == null ? new ArticleType[0] : types.toArray(new ArticleType[types.size()]);
  }

  /**
   * Adds an article type to a publication; one of the same name is replaced in place.
   *
   * @param pPublicationId the publication id
   * @param pType the article type
   */
  public synchronized void addArticleType(int pPublicationId, ArticleType pType)
  {
    Validate.notNull(pType, "pType may not be null");
    List<ArticleType> types = mArticleTypes.get(pPublicationId);
    if (types == null)
    {
      types = new ArrayList<ArticleType>();
      mArticleTypes.put(pPublicationId, types);
    }
    ArticleType existing = getArticleType(pPublicationId, pType.getName());
    if (existing != null)
    {
      types.set(types.indexOf(existing), pType);
    }
    else
    {
      types.add(pType);
    }
    LOGGER.debug("Article type " + pType.getName() + " added to publication " + pPublicationId);
  }

  /**
   * Removes every article type, for a fresh engine.
   */
  public synchronized void reset()
  {
    mArticleTypes.clear();
  }
}
