// Stand-in for the content engine's character conversion of imported text (configured replacements).
package neo.xredsys.content;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Replaces configured character sequences in imported text, in the order they were added; text
 * passes unchanged while no conversion is configured.
 */
public class CharacterConversionManager
{
  private static final CharacterConversionManager INSTANCE = new CharacterConversionManager();

  private final Map<String, String> mConversions = new LinkedHashMap<String, String>();

  private CharacterConversionManager()
  {
  }

  /**
   * @return the conversion manager
   */
  public static CharacterConversionManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param pText the text, may be null
   * @return the text with every configured sequence replaced
   */
  public synchronized String convertCharacters(String pText)
  {
    if (pText == null || mConversions.isEmpty())
    {
      return pText;
    }
    String result = pText;
    for (Map.Entry<String, String> conversion : mConversions.entrySet())
    {
      result = StringUtils.replace(result, conversion.getKey(), conversion.getValue());
    }
    return result;
  }
}
