// Stand-in for the engine maker's entity resolver that serves DTDs and entities from the class path.
package neo.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves external DTDs and entities from the class path, so documents that declare a public DTD
 * parse without network access.
 *
 * <p>The last path segment of the system id (e.g. {@code xhtml1-transitional.dtd} for
 * {@code http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd}) is looked up as a class-path
 * resource, first at the root, then in {@code dtd/}. The returned source carries the resource's
 * URL as its system id, so relative references inside the DTD come back here and are found next
 * to it. Entities not found are handed to the fallback resolver; without one, null is returned
 * and the parser uses its default behaviour.</p>
 */
public class ClasspathEntityResolver implements EntityResolver {
  /**
   * The class-path folders searched, in order.
   */
  private static final String[] LOCATIONS = {"", "dtd/"};

  private final Logger mLogger = Logger.getLogger(getClass());

  /**
   * The resolver for entities not on the class path; may be null.
   */
  private final EntityResolver mFallback;

  /**
   * Creates a resolver.
   *
   * @param pFallback the resolver asked when an entity is not on the class path; may be null.
   */
  public ClasspathEntityResolver(final EntityResolver pFallback) {
    super();

    mFallback = pFallback;
  }

  /**
   * Resolves the entity from the class path by the file name of its system id, else through the
   * fallback.
   *
   * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
   */
  public InputSource resolveEntity(final String pPublicId, final String pSystemId)
    throws SAXException, IOException {
    String fileName = getFileName(pSystemId);

    if (fileName != null) {
      for (String location : LOCATIONS) {
        URL resource = findResource(location + fileName);

        if (resource != null) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("Resolved " + pSystemId + " from the class path: " + resource);
          }

          InputStream stream = resource.openStream();
          InputSource source = new InputSource(stream);

          source.setPublicId(pPublicId);
          source.setSystemId(resource.toExternalForm());

          return source;
        }
      }
    }

    if (mFallback != null) {
      return mFallback.resolveEntity(pPublicId, pSystemId);
    }

    return null;
  }

  /**
   * Returns the last path segment of a system id, without query or fragment; null if there is
   * none.
   */
  private static String getFileName(final String pSystemId) {
    if (pSystemId == null) {
      return null;
    }

    String path = pSystemId.trim();

    int end = path.length();
    int query = path.indexOf('?');
    int fragment = path.indexOf('#');

    if (query >= 0) {
      end = query;
    }
    if (fragment >= 0 && fragment < end) {
      end = fragment;
    }
    path = path.substring(0, end);

    int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    String name = path.substring(slash + 1);

    // A colon is left in only by a bare scheme such as "urn:x"; such names are not files.
    if (name.length() == 0 || name.indexOf(':') >= 0) {
      return null;
    }

    return name;
  }

  /**
   * Looks a resource up through the thread's context class loader, then this class's loader.
   */
  private URL findResource(final String pName) {
    URL resource = null;
    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

    if (contextLoader != null) {
      resource = contextLoader.getResource(pName);
    }
    if (resource == null) {
      resource = ClasspathEntityResolver.class.getClassLoader() != null
        ? ClasspathEntityResolver.class.getClassLoader().getResource(pName)
        : ClassLoader.getSystemResource(pName);
    }

    return resource;
  }
}
