// Stand-in for the content engine's link data type (type code 11).
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Data type of link fields: type code 11, a relation and the accepted mime types.
 */
public class LinkImpl extends TypeImpl implements Link
{
  private String mRelation;
  private final List<String> mAllowedMimeTypes = new ArrayList<String>();

  /**
   * Creates a link type without relation that accepts any mime type.
   */
  public LinkImpl()
  {
    super(LINK);
  }

  /**
   * @param pRelation the link relation, e.g. "com.drasatia.edit-media"
   * @param pAllowedMimeTypes the accepted mime types; none means any
   */
  public LinkImpl(String pRelation, String... pAllowedMimeTypes)
  {
    this();
    mRelation = pRelation;
    if (pAllowedMimeTypes != null)
    {
      for (String mimeType : pAllowedMimeTypes)
      {
        addAllowedMimeType(mimeType);
      }
    }
  }

  /** {@inheritDoc} */
  public String getRelation()
  {
    return mRelation;
  }

  /** {@inheritDoc} */
  public List<String> getAllowedMimeTypes()
  {
    return Collections.unmodifiableList(mAllowedMimeTypes);
  }

  /**
   * Adds an accepted mime type, e.g. "image/jpeg" or "image/*".
   *
   * @param pMimeType the mime type
   */
  public void addAllowedMimeType(String pMimeType)
  {
    Validate.notEmpty(pMimeType, "pMimeType may not be empty");
    mAllowedMimeTypes.add(pMimeType.trim().toLowerCase());
  }

  /**
   * Accepts any type when no type is listed; else the exact type, or one matching a listed
   * "major/*" or "*&#47;*" wildcard, ignoring case and parameters.
   */
  public boolean isMimeTypeAllowed(String pMimeType)
  {
    if (mAllowedMimeTypes.isEmpty())
    {
      return true;
    }
    if (StringUtils.isBlank(pMimeType))
    {
      return false;
    }
    String mimeType = StringUtils.substringBefore(pMimeType, ";").trim().toLowerCase();
    String major = StringUtils.substringBefore(mimeType, "/");
    for (String allowed : mAllowedMimeTypes)
    {
      if (allowed.equals(mimeType) || "*/*".equals(allowed) || "*".equals(allowed)
          || (allowed.endsWith("/*") && allowed.substring(0, allowed.length() - 2).equals(major)))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString()
  {
    return super.toString() + (mRelation == null ? "" : mRelation) + mAllowedMimeTypes;
  }
}
