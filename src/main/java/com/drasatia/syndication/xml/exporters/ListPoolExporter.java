/*
 * Writes a list pool as a root element holding one content-ref per handle of its content list, in
 * handle order. Each reference gets the article's source, sourceid and exported-dbid, plus
 * publication-name only when the article's publication differs from the pool's. Articles and
 * publications are loaded through the ObjectLoader that startService requires to be set.
 */
package com.drasatia.syndication.xml.exporters;

import com.drasatia.syndication.xml.ExportConfiguration;

import neo.xredsys.api.Article;
import neo.xredsys.api.EditableContentList;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.ListPool;
import neo.xredsys.api.Publication;

import nu.xom.Attribute;
import nu.xom.Element;

public abstract class ListPoolExporter extends PoolExporter<ListPool>
{
   private String mRootElement;

   /**
    * pRootElement sets the root tag, and pPoolType is the type name that accepts compares with the
    * pool's type.
    */
   public ListPoolExporter(String pRootElement, String pPoolType)
   {
      super(pPoolType);

      mRootElement = pRootElement;
   }

   @Override
   public Element build(ListPool pListPool, ExportConfiguration pConfiguration)
   {
      Element root = createElement(mRootElement);
      addDefaultAttributes(root, pListPool);

      EditableContentList.Value value = pListPool.getContentList().getItems();
      for (EditableContentList.Handle handle:value.getHandles()) {
         IOHashKey hashKey = handle.getHashKey();
         Element element = createElement("content-ref");
         
         // Export the dbid to facilitate importing
         Article article = (Article)getObjectLoader().getObject(hashKey);
         
         // if the pool's publication and the article's publication are the
         // same, don't use the publication-name attribute
         if(pListPool.getOwnerPublicationId() != article.getOwnerPublicationId()) {
            addPublicationNameAttribute(element, article.getOwnerPublicationId());
         }
         
         addDefaultAttributes(element, article);

         if (handle.isPinned()) {
            // Only pinned handles get a position, which holds the handle priority; for example,
            // priority 2 gives position="2".
            element.addAttribute(new Attribute("position", String.valueOf(handle.getPriority())));
         }
         root.appendChild(element);
      }

      return root;
   }

   private void addPublicationNameAttribute(Element pElement, int pPublicationId)
   {
      Publication publication = getObjectLoader().getPublicationById(pPublicationId);
      pElement.addAttribute(new Attribute("publication-name", publication.getName()));
   }

   
}
