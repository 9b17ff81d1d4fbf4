// Stand-in for the content engine's link data type (binary and other links).
package neo.xredsys.content.type;

import java.util.List;

/**
 * Data type of link fields (type code 11).
 */
public interface Link
{
  /**
   * @param pMimeType a mime type, e.g. "image/jpeg"
   * @return true when the field accepts a binary of that type
   */
  boolean isMimeTypeAllowed(String pMimeType);

  /**
   * @return the accepted mime types (wildcards like "image/*" allowed); empty means any
   */
  List<String> getAllowedMimeTypes();

  /**
   * @return the link relation, "com.drasatia.edit-media" for a stored binary; may be null
   */
  String getRelation();
}
