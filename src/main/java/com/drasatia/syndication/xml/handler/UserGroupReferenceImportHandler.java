/*
 * Resolves each nested user-group reference to an existing group and adds it to a set owned by the
 * parent handler, which passes that set in through the constructor. A reference that cannot be
 * resolved, including one with an unparsable publication-id, is reported as a warning and does not
 * stop the import.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.util.Set;

import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.UserGroup;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This importhandler handles the nested references to a particular UserGroup. Examples of syntax that this handler
 * supports
 * 
 * <pre>
 * 	
 *   &lt;user-group-ref name=&quot;someName&quot; publication-name=&quot;someName&quot;&gt; 
 *   &lt;user-group-ref name=&quot;someName&quot; publication-id=&quot;1234&quot;&gt;  
 *   
 * 	&lt;!-- 
 *        nested user-group-refs name an existing user-group and its publication. References to
 *        non-existing user-groups are reported as warnings
 *   --&gt; 
 * 	
 * 	&lt;parent&gt;
 * 	 	&lt;user-group-ref name=&quot;someName&quot; publication-name=&quot;someName&quot;&gt; 
 * 	&lt;/parent&gt; 
 * 		  
 * </pre>
 * 
 * @see UserGroupImportHandler
 */
public class UserGroupReferenceImportHandler extends AbstractImportHandler {
    /**
     * Set passed in by the parent handler, which reads it back when its own element ends; a group
     * referenced twice is kept once.
     */
    private final Set<UserGroup> mUserGroups;

    public UserGroupReferenceImportHandler(XMLImportConfiguration pImportConfiguration,
            SAXConfiguration pSAXConfiguration, Set<UserGroup> pUserGroups) {
        // The stub accepts only user-group-ref elements in the import namespace, so no other
        // element is routed to this handler.
        super(new ProviderStub("1.0", "Handles user group references in the default namespace") {
            public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {

                return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                        && "user-group-ref".equals(pLocalName);
            }
        }, pImportConfiguration, pSAXConfiguration);
        mUserGroups = pUserGroups;
    }

    public void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException {
        try {
            // Any NoSuchObjectException from findUserGroup, whether from a lookup or thrown for a
            // bad publication, becomes the warning below.
            mUserGroups.add(findUserGroup(pAttributes));
        } catch (NoSuchObjectException e) {
            warning("UserGroup not found: " + e, e);
        }
    }

    private UserGroup findUserGroup(Attributes pAttributes) {
        int publicationId = -1;
        String publicationIdStr = pAttributes.getValue("publication-id");
        String publicationName = pAttributes.getValue("publication-name");
        ObjectLoader loader = getAPI().getObjectLoader();

        // Publication choice: publication-id wins, then publication-name, then the configured
        // publication. A non-numeric id such as "x" is turned into NoSuchObjectException, so it is
        // handled like a missing group.
        if (!StringUtils.isEmpty(publicationIdStr)) {
            try {
                publicationId = Integer.parseInt(publicationIdStr);
            } catch (NumberFormatException e) {
                throw new NoSuchObjectException("No publication with id=" + pAttributes.getValue("publication-id"));
            }
        } else if (!StringUtils.isEmpty(publicationName)) {
            publicationId = loader.getPublication(publicationName).getId();
        } else {
            publicationId = mImportConfiguration.getPublicationId();
        }

        // -1 here can come from the configuration or from an explicit publication-id of -1, and it
        // stops the lookup before the group name is used.
        if (publicationId == -1) {
            throw new NoSuchObjectException("No publication set.");
        }

        String name = pAttributes.getValue("name");

        return loader.getUserGroup(name, publicationId);
    }

}
