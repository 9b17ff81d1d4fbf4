/*
 * Resolves each nested user-ref element to an existing user and adds it to a set owned by the
 * parent handler. The lookup tries dbid, then source with sourceid, then username, then an id-ref
 * registered earlier through RootImportHandler, and the first step that finds a user wins. A
 * reference that matches none of them is reported as a warning.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.util.Set;

import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.User;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This importhandler handles the nested references to a particular User. Examples of syntax that
 * this handler supports
 * 
 * <pre>
 * 
 * &lt;user-ref username=&quot;someUsername&quot;&gt; 
 * &lt;user-ref dbid=&quot;someId&quot;&gt; 
 * &lt;user-ref source=&quot;someSource&quot; sourceid=&quot;someSourceId&quot;&gt; 
 * &lt;user-ref id-ref=&quot;someIdRef&quot;&gt; 
 * 
 * &lt;!-- 
 *      nested user-refs point to existing users by dbid, source/sourceid, username or id-ref.
 *      References to users that do not exist are reported as warnings
 * --&gt; 
 * 
 * &lt;parent&gt;
 *      &lt;user-ref username=&quot;someName&quot;&gt; 
 * &lt;/parent&gt; 
 * 
 * </pre>
 * 
 */
public class UserReferenceImportHandler extends AbstractImportHandler {
    /**
     * Shared with the parent handler, which reads it when its own element ends; a user referenced
     * twice is kept once.
     */
    private final Set<User> mUsers;

    public UserReferenceImportHandler(XMLImportConfiguration pImportConfiguration,
            SAXConfiguration pSAXConfiguration, Set<User> pUsers) {
        // Only user-ref elements in the import namespace are routed to this handler.
        super(new ProviderStub("1.0", "Handles user references in the default namespace") {
            public boolean supportsElement(String pNamespaceURI, String pLocalName,
                    Attributes pAttributes) {

                return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                        && "user-ref".equals(pLocalName);
            }
        }, pImportConfiguration, pSAXConfiguration);
        mUsers = pUsers;
    }

    public void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
            throws SAXException {
        try {
            // Only NoSuchObjectException is turned into a warning; a non-numeric dbid raises
            // NumberFormatException from findUser, which this catch does not cover.
            mUsers.add(findUser(pAttributes));
        } catch (NoSuchObjectException e) {
            warning("User not found: " + e, e);
        }
    }

    private User findUser(Attributes pAttributes) {
        String userName = pAttributes.getValue("username");
        String dbid = pAttributes.getValue("dbid");
        String source = pAttributes.getValue("source");
        String sourceId = pAttributes.getValue("sourceid");
        String idRef = pAttributes.getValue("id-ref");
        ObjectLoader loader = getAPI().getObjectLoader();
        User user = null;

        // Each step runs only when no earlier step found a user and its attributes are non-blank,
        // and a miss is swallowed so the next step is tried. For example dbid="12" with
        // username="editor" falls back to the username when user 12 does not exist.
        if (!StringUtils.isBlank(dbid)) {
            int id = Integer.parseInt(dbid);

            try {
                user = loader.getUser(id, -1);
            } catch (NoSuchObjectException e) {
                // fall through
            }
        }

        if (user == null && !StringUtils.isBlank(source) && !StringUtils.isBlank(sourceId)) {
            try {
                // Unlike the dbid, username and id-ref lookups, which pass -1, this one is scoped
                // to the configured publication.
                user = loader.getUserBySourceAndSourceId(source, sourceId, mImportConfiguration
                        .getPublicationId());
            } catch (NoSuchObjectException e) {
                // fall through
            }
        }

        if (user == null && !StringUtils.isBlank(userName)) {
            try {
                user = loader.getUser(userName, -1);
            } catch (NoSuchObjectException e) {
                // fall through
            }
        }

        if (user == null && !StringUtils.isBlank(idRef)) {
            // Maps an id-ref from earlier in the import to its stored id; a result of -1 skips the
            // lookup.
            int realId = RootImportHandler.getRealId(idRef);

            if (realId != -1) {
                try {
                    user = loader.getUser(realId, -1);
                } catch (NoSuchObjectException e) {
                    // fall through
                }
            }
        }

        if (user == null) {
            // The message lists the dbid, source, sourceid and username attributes, with null for
            // any that were absent.
            throw new NoSuchObjectException(String.format(
                    "User with dbid=%s, source=%s, sourceid=%s, userName=%s not found in "
                            + "publication with id=%s", dbid, source, sourceId, userName,
                    mImportConfiguration.getPublicationId()));
        }

        return user;
    }
}
