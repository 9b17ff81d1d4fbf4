/*
 * Writes a link field as a text node holding the link target, with the link's title added as an
 * attribute of the field element when not blank. Fields whose link type has the relation
 * com.drasatia.edit-media instead get the owning object's id joined to the title.
 */
package com.drasatia.syndication.xml.exporters.fields;

import com.drasatia.domain.Link;
import com.drasatia.syndication.xml.ExportConfiguration;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Field;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Text;

import org.apache.commons.lang.StringUtils;

public class LinkFieldExporter extends SingleNodeFieldExporter<Link> {

    @Override
    protected Element createRootElement(Field pField, Object pValue) {
        Element e = super.createRootElement(pField, pValue);
        Link l = (Link) pValue;
        
        // A blank title adds no attribute.
        if (!StringUtils.isBlank(l.getTitle())) {
            e.addAttribute(new Attribute("title", l.getTitle()));
        }
        
        return e;
    }

    @Override
    protected Node exportNode(Field pField, Link pValue, IOObject pObject, ExportConfiguration pConfiguration) {
        neo.xredsys.content.type.Link type = (neo.xredsys.content.type.Link) pField.getType();
        
        // For example, object id 42 with title photo.jpg gives the text 42/photo.jpg.
        if ("com.drasatia.edit-media".equals(type.getRelation())) {
            return handleEditMedia(pValue, pObject);
        }
        
        return handleLink(pValue);
    }
    
    protected Text handleLink(Link pValue) {
        return new Text(pValue.getHref().toString());
    }
    
    protected Text handleEditMedia(Link pValue, IOObject pObject) {
        // exports the object id and link title instead of the href
        return new Text(pObject.getId() + "/" + pValue.getTitle());
    }
}
