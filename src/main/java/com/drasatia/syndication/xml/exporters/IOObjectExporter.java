package com.drasatia.syndication.xml.exporters;

import nu.xom.Element;

import org.apache.log4j.Logger;

/**
 * Superclass for IOObjectExporters of various IOObject types.
 *
 */
public abstract class IOObjectExporter
{
   /**
    * Namespace given to every element built through createElement.
    */
   public static final String DEFAULT_NAMESPACE =
      "http://xmlns.drasatia.com/2009/import";

   /**
    * Fallback source written when an exported object has a blank source.
    */
   public static final String DEFAULT_SOURCE = "drasatia";

   protected final Logger mLogger = Logger.getLogger(getClass());

   /**
    * Build the document for the specified IOObject.
    *
    * @return The created document (root element).
    */
   abstract public Element build();

   /**
    * Create element for default namespace
    * @param pName The element's name.
    *
    * @return The element.
    */
   public static Element createElement(String pName)
   {
      return new Element(pName, DEFAULT_NAMESPACE);
   }

}
