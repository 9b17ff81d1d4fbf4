package com.drasatia.syndication.xml.exporters;

import com.drasatia.syndication.xml.ExportConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Section;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Superclass for Pool exporters, handles functions that is common for many
 * Pools.
 */
public abstract class PoolExporter<P extends Pool> extends AbstractExporter<P>
{
   // Properties
   private ObjectLoader mObjectLoader;

   // Members
   private Set<String> mPoolTypes;

   public PoolExporter(String... pPoolTypes)
   {
      // Duplicate type names collapse in the set; with no names given, accepts always returns
      // false.
      mPoolTypes = new HashSet<String>(Arrays.asList(pPoolTypes));
   }

   /**
    * @return The ObjectLoader for loading handles
    */
   public ObjectLoader getObjectLoader()
   {
      return mObjectLoader;
   }

   public void setObjectLoader(ObjectLoader pObjectLoader)
   {
      mObjectLoader = pObjectLoader;
   }

   @Override
   protected void startService() throws Exception
   {
      super.startService();

      // Runs after the superclass start, so the service fails to start when no loader has been
      // injected.
      Validate.notNull(getObjectLoader(), "ObjectLoader may not be null");
   }


   // ---- Plugin impl ---------------------------------------------

   @Override
   public boolean accepts(IOObject pObjectToExport,
                          ExportConfiguration pConfiguration)
   {
      if (pObjectToExport instanceof Pool) {
         Pool pool = (Pool)pObjectToExport;
         // Matching is on the pool type's name, as passed to the constructor.
         return mPoolTypes.contains(pool.getType().getName());
      } else {
         return false;
      }
   }


   // Protected
   /**
    * Add default attributes of source, sourceid and exported-dbid to an
    * article element. If source is empty, it will be set to "drasatia". If
    * sourceid is empty, it will be set to the string representation of the
    * article's id.
    * 
    * @param pElement The xml element that will receive the attributes
    * @param pArticle The article whose attributes are exported
    */
   protected void addDefaultAttributes(Element pElement, Article pArticle)
   {
      // source and sourcid
      pElement.addAttribute(
         new Attribute("source",
                       StringUtils.isBlank(pArticle.getSource()) 
                           ? DEFAULT_SOURCE : pArticle.getSource()));

      // A blank source id falls back to the numeric article id, e.g. id 42 gives sourceid "42".
      pElement.addAttribute(
         new Attribute("sourceid",
                       StringUtils.isBlank(pArticle.getSourceId()) 
                           ? String.valueOf(pArticle.getId()) : pArticle.getSourceId()));
      pElement.addAttribute(new Attribute("exported-dbid",String.valueOf(pArticle.getId())));
   }

   /**
    * Pool attributes describe the pool's section: source, sourceid and exported-dbid come from the
    * section, but name comes from the pool.
    */
   protected void addDefaultAttributes(Element pElement, Pool pEntity)
   {
      Section section = pEntity.getSection();
      
      pElement.addAttribute(new Attribute("source",
                                          StringUtils.isBlank(section.getSource())
                                             ? DEFAULT_SOURCE
                                             : section.getSource()));
      if (!StringUtils.isBlank(section.getSourceId()))
      {
         pElement.addAttribute(new Attribute("sourceid", section.getSourceId()));
      }
      else
      {
         pElement.addAttribute(new Attribute("sourceid",
                                             String.valueOf(section.getId())));
      }
      pElement.addAttribute(new Attribute("exported-dbid",
                                          String.valueOf(section.getId())));
      // unique-name and name are always written; a blank value becomes an empty string.
      pElement.addAttribute(new Attribute("unique-name",
                                          StringUtils.isBlank(section.getUniqueName())
                                             ? ""
                                             : section.getUniqueName()));
      pElement.addAttribute(new Attribute("name",
                                          StringUtils.isBlank(pEntity.getName())
                                             ? ""
                                             : pEntity.getName()));
   }
}
