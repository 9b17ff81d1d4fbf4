/*
 * Builds a section element: identity attributes first, then optional parent and mirror-source
 * children, then unique-name, directory, section-layout and article-layout children in that order.
 * Blank source and sourceid fall back to the default source and the section id, and exported-dbid
 * always holds the id. For a virtual section, the mirror-source child points at the mirrored
 * section. Publications are looked up through the ObjectLoader registered on the GlobalBus.
 */
package com.drasatia.syndication.xml.exporters;

import com.drasatia.syndication.xml.ExportConfiguration;

import neo.nursery.GlobalBus;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.api.VirtualSection;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;

public class SectionExporter extends AbstractExporter<Section>
{
   @Override
   public boolean accepts(IOObject pObjectToExport,
                          ExportConfiguration pConfiguration)
   {
      return pObjectToExport instanceof Section;
   }

   @Override
   public Element build(Section pSection, ExportConfiguration pConfiguration)
   {
      Element root = createElement("section");
      
      // The unique-name attribute is written only when non-blank, and the same condition later
      // adds a unique-name child element.
      if (!StringUtils.isBlank(pSection.getUniqueName())) {
         root.addAttribute(new Attribute("unique-name", pSection.getUniqueName()));
      }
      addSourceAndSourceIdAttributes(root, pSection);
      
      addDbidAttribute(root, pSection);

      root.addAttribute(new Attribute("name", pSection.getName()));
      
      // Non-virtual sections state whether they serve as a mirror source, as "true" or "false";
      // virtual sections get a mirror-source child below instead.
      if(!(pSection instanceof VirtualSection)) {
         root.addAttribute(new Attribute("mirror-source", String
            .valueOf(pSection.isVirtualSource())));
      }
      // The parent reference uses the same identity attributes as the root, with unique-name only
      // when non-blank; top-level sections get no parent element.
      if (pSection.getParent() != null) {
         Element parentElement = createElement("parent");
         Section parent = pSection.getParent();
         addSourceAndSourceIdAttributes(parentElement, parent);
         addDbidAttribute(parentElement, parent);
         if (!StringUtils.isBlank(parent.getUniqueName())) {
            addUniqueNameAttribute(parent, parentElement);
         }
         root.appendChild(parentElement);
      }

      if (pSection instanceof VirtualSection) {
         Element element = createElement("mirror-source");
         
         VirtualSection section = (VirtualSection)pSection;
         int originalPublicationId = pSection.getOwnerPublicationId();
         Section source = section.getVirtualAPISource();
         int referredPublicationId = source.getOwnerPublicationId();
         
         // A publication-name is needed only across publications, for example when a section in
         // publication 1 mirrors one in publication 2.
         if(originalPublicationId != referredPublicationId) {
            addPublicationName(element, source);
         }
         
         addDbidAttribute(element, source);
         
         // The source is identified by unique-name when it has one, otherwise by source and
         // sourceid; exported-dbid is written in both cases.
         if (!StringUtils.isBlank(source.getUniqueName())) {
            addUniqueNameAttribute(source, element);
         }   else {

            addSourceAndSourceIdAttributes(element, source);
         }
         root.appendChild(element);
      }

      if (!StringUtils.isBlank(pSection.getUniqueName())) {
         Element element = createElement("unique-name");
         element.appendChild(pSection.getUniqueName());
         root.appendChild(element);
      }
      
      // These three children are appended for every section, after any unique-name child.
      Element element = createElement("directory");
      element.appendChild(pSection.getDirectoryName());
      root.appendChild(element);

      element = createElement("section-layout");
      element.appendChild(pSection.getLayoutName());
      root.appendChild(element);
      
      element = createElement("article-layout");
      element.appendChild(pSection.getArticleLayoutName());
      root.appendChild(element);
      
      return root;
   }
   
   private void addPublicationName(Element pRoot, Section pSection)
   {
      Publication publication =
         getPublicationById(pSection.getOwnerPublicationId());
      pRoot.addAttribute(new Attribute("publication-name",
            publication.getName()));
   }


   /**
    * Looks up the ObjectLoader on the GlobalBus at each call rather than keeping it.
    */
   public Publication getPublicationById(int pOwnerPublicationId)
   {
      ObjectLoader objectLoader = (ObjectLoader)GlobalBus
         .lookupSafe("/io/api/ObjectLoader");
      return objectLoader.getPublicationById(pOwnerPublicationId);
   }


   private void addUniqueNameAttribute(Section pSection, Element pElement)
   {
      pElement.addAttribute(new Attribute("unique-name",
         pSection.getUniqueName()));
   }


   private void addSourceAndSourceIdAttributes(Element pRoot, Section pSection)
   {
      // A blank source falls back to DEFAULT_SOURCE and a blank sourceid to the section id; for
      // example, id 42 gives sourceid="42".
      pRoot.addAttribute(new Attribute("source", StringUtils.isBlank(pSection
         .getSource()) ? DEFAULT_SOURCE : pSection.getSource()));
      pRoot.addAttribute(new Attribute("sourceid", StringUtils.isBlank(pSection
         .getSourceId()) ? String.valueOf(pSection.getId()) : pSection
         .getSourceId()));
   }


   private void addDbidAttribute(Element pRoot, Section pSection)
   {
      pRoot.addAttribute(new Attribute("exported-dbid", String.valueOf(pSection
         .getId())));
   }

}
