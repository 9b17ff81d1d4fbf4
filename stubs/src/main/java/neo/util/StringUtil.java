// Stand-in for the engine maker's string helper class.
package neo.util;

/**
 * Static string helpers.
 */
public final class StringUtil {

  private StringUtil() {
  }

  /**
   * Escapes the characters that would otherwise be read as markup when the text is appended to
   * element content: {@code &}, {@code <} and {@code >}. Quotes are left alone.
   *
   * @param pText the plain text; may be null.
   * @return the escaped text, or null when pText is null.
   */
  public static String escapeHtmlLight(final String pText) {
    if (pText == null) {
      return null;
    }

    StringBuilder builder = null;

    for (int i = 0; i < pText.length(); i++) {
      char c = pText.charAt(i);
      String replacement;

      switch (c) {
        case '&':
          replacement = "&amp;";
          break;
        case '<':
          replacement = "&lt;";
          break;
        case '>':
          replacement = "&gt;";
          break;
        default:
          replacement = null;
          break;
      }

      if (replacement != null) {
        if (builder == null) {
          builder = new StringBuilder(pText.length() + 16);
          builder.append(pText, 0, i);
        }
        builder.append(replacement);
      } else if (builder != null) {
        builder.append(c);
      }
    }

    return builder == null ? pText : builder.toString();
  }

  /**
   * Returns true when the string is null, empty or only whitespace.
   *
   * @param pString the string to test.
   * @return true if pString holds no visible characters.
   */
  public static boolean isEmpty(final String pString) {
    return pString == null || pString.trim().length() == 0;
  }

  /**
   * Reads a boolean value; {@code "true"}, {@code "yes"}, {@code "on"} and {@code "1"} (any case,
   * surrounding whitespace ignored) are true, everything else, null included, is false.
   *
   * @param pValue the text to read.
   * @return the boolean value.
   */
  public static boolean getBoolean(final String pValue) {
    return getBoolean(pValue, false);
  }

  /**
   * Reads a boolean value; {@code "true"}, {@code "yes"}, {@code "on"} and {@code "1"} are true,
   * {@code "false"}, {@code "no"}, {@code "off"} and {@code "0"} are false (any case, surrounding
   * whitespace ignored). Anything else, null and blank included, gives the default.
   *
   * @param pValue the text to read.
   * @param pDefault the value for missing or unrecognised text.
   * @return the boolean value.
   */
  public static boolean getBoolean(final String pValue, final boolean pDefault) {
    if (pValue == null) {
      return pDefault;
    }

    String value = pValue.trim();

    if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
        || "on".equalsIgnoreCase(value) || "1".equals(value)) {
      return true;
    }

    if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)
        || "off".equalsIgnoreCase(value) || "0".equals(value)) {
      return false;
    }

    return pDefault;
  }
}
