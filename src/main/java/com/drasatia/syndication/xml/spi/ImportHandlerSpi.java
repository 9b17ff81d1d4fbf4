package com.drasatia.syndication.xml.spi;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;

import org.xml.sax.Attributes;

/**
 * Represents a service provider that produces a handler that deals with a XML element
 * from a XML document during a import by handling object. For the lifetime of a
 * XML document import, a number of imports maps to a set of handlers and they are
 * connected in a stack.
 *
 */
public abstract class ImportHandlerSpi {
  /** Supplies information about this service provider. */
  private final String mVendor, mVersion, mDescription;

  /**
   * Creates a new <code>ImportHandlerSpi</code>.
   *
   * @param pVersion the version of this service provider.
   * @param pDescription the description of what this service provider produces.
   */
  ImportHandlerSpi(String pVersion, String pDescription) {
    // A package-private shortcut that fixes the vendor to "Drasatia AS".
    this("Drasatia AS", pVersion, pDescription);
  }

  /**
   * Creates a new <code>ImportHandlerSpi</code>.
   *
   * @param pVendor the owner and producer of this service provider.
   * @param pVersion the version of this service provider.
   * @param pDescription the description of what this service provider produces.
   */
  protected ImportHandlerSpi(
      String pVendor, String pVersion, String pDescription) {
    // A null argument is replaced by a placeholder, so the getters and toString never return or
    // print null.
    mVendor = pVendor != null ? pVendor : "unspecified";
    mVersion = pVersion != null ? pVersion : "unspecified";
    mDescription = pDescription != null ? pDescription : "Non-specified import.";
  }

  /**
   * Returns <code>true</code> if the specified element is supported by this service
   * provider. Note that a return value of <code>true</code> does not mean that any object
   * importers are immediately able to service the specified element but that
   * the miror object importers are promising to do so when later requested.
   *
   * @param pNamespaceURI the namespace of the element candidate.
   * @param pElement the element candidate.
   * @param pAttributes the associated event attributes.
   *
   * @return returns <code>true</code> if the element given by the
   *         <code>pElement</code> is supported.
   */
  public abstract boolean supportsElement(String pNamespaceURI, String pElement, Attributes pAttributes);

  /**
   * Creates a XML object importer used to return data binded object importers
   * returned.
   *
   * @param pImportConfiguration  the configuration to associate with the import
   *                     handler. Saves only to not create a new import handler
   *                     for every processing of an import.
   * @param pConfiguration the configuration associated with all import
   *                        handlers. Mainly used as a source for object
   *                        loaders among others.
   * @return the created XML object importer, will not return null.
   */
  public abstract ImportHandler createHandler(XMLImportConfiguration pImportConfiguration,
                                              SAXConfiguration pConfiguration);

  /**
   * Returns the owner and producer of this service provider.
   *
   * @return the vendor of this service provider.
   */
  public final String getVendor() {
    return mVendor;
  }

  /**
   * Returns the version of this service provider. This version string is
   * supposed to differentiate this service provider among multiple installations and
   * configurations of it.
   *
   * @return the version of this service provider.
   */
  public final String getVersion() {
    return mVersion;
  }

  /**
   * Returns the description of this service provider. This information is
   * meant to aid in identification of it.
   *
   * @return the description of this service provider.
   */
  public final String getDescription() {
    return mDescription;
  }

  /**
   * Provides a string with general information about the vendor and version
   * attributes of the service provider as well as the {@link #getDescription()
   * description} attribute.
   *
   * @return a <code>String</code> representation of this service provider.
   */
  @Override
  public String toString() {
    // Produces text like "UserImportHandlerSpi version 1.0 by Drasatia AS: Imports ...".
    return String.format("%s version %s by %s: %s", this.getClass().getSimpleName(),
                         getVersion(), getVendor(), getDescription());
  }
}
