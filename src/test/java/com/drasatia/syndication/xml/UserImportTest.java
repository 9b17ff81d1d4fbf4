/*
 * Imports users, persons, user groups and access control lists through the running plug-in and
 * checks what the object loader returns afterwards. On re-import a user is matched by source and
 * source id or by user name, so a second import updates the user instead of duplicating it. Group
 * members are resolved by user name, local id or group name, with a warning for unknown users.
 * Global and section lists grant roles to groups and users. keys turns objects into sets of hash
 * keys, so member sets compare regardless of order.
 */
package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Person;
import neo.xredsys.api.SectionImpl;
import neo.xredsys.api.User;
import neo.xredsys.api.UserGroupImpl;

/**
 * Users, persons, user groups and access control lists dropped into the import directory of the
 * plug-in as the start runs it.
 */
public class UserImportTest {
    private static final String HEAD = "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">";
    /** Two users: one known by source and source id, one (local id u2) by user name only. */
    private static final String USERS = "<user source=\"hr\" sourceid=\"7\" username=\"ann\">"
            + "<field name=\"first-name\">Ann</field><field name=\"last-name\">Lee</field>"
            + "<field name=\"email-address\">ann@example.com</field><field name=\"password\">secret</field>"
            + "<field name=\"fax\">555</field></user>"
            + "<user id=\"u2\" username=\"bob\"><field name=\"first-name\">Bob</field>"
            + "<field name=\"last-name\">Ray</field></user>";
    /**
     * Reporters names one existing and one unknown user; Editors refers to bob by local id u2 and
     * nests Reporters by name.
     */
    private static final String GROUPS = "<user-group name=\"Reporters\"><user-ref username=\"ann\"/>"
            + "<user-ref username=\"nobody\"/></user-group>"
            + "<user-group name=\"Editors\"><user-ref username=\"ann\"/><user-ref id-ref=\"u2\"/>"
            + "<user-group-ref name=\"Reporters\"/></user-group>";

    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void storesUsersAndPersonsAndUpdatesThemOnReimport() throws Exception {
        String file = HEAD + USERS + "<person source=\"hr\" sourceid=\"9\"><field name=\"first-name\">Cy</field>"
                + "<field name=\"last-name\">Dee</field></person></drasatia>";
        // The file is archived, so the import completed without errors.
        assertEquals(mRun.dir("archive"), mRun.importFile("users.xml", file).getParentFile());
        // fax is not a known user field; it causes a warning, not a failure.
        assertTrue(mRun.messages().toString(), mRun.messages().contains("WARNING: Ignoring unknown attribute:fax"));
        User ann = loader().getUser("ann");
        int bob = loader().getUser("bob").getId();
        Person cy = loader().getPersonBySourceAndSourceId("hr", "9", 1);
        assertEquals("Ann Lee ann@example.com hr 7", ann.getFirstName() + " " + ann.getSurName() + " "
                + ann.getEmailAddress() + " " + ann.getSourceName() + " " + ann.getSourceId());
        assertEquals("Cy Dee", cy.getFirstName() + " " + cy.getSurName());

        // The same document with two values changed; the users must be matched, not created again.
        mRun.importFile("again.xml", file.replace("ann@example.com", "ann@example.org").replace("Ray", "Roy"));

        // After the re-import the messages are exactly the fax warning, so matching the existing
        // users raised nothing else.
        assertEquals(Arrays.asList("WARNING: Ignoring unknown attribute:fax"), mRun.messages());
        assertEquals(ann.getId(), loader().getUser("ann").getId());
        assertEquals("ann@example.org", loader().getUser("ann").getEmailAddress());
        assertEquals(bob, loader().getUser("bob").getId());
        assertEquals("Roy", loader().getUser("bob").getSurName());
        // Only one reference entity is named Cy Dee, so the person was updated rather than
        // duplicated.
        assertEquals(1, loader().getReferenceEntities("Cy Dee", null, 1, true).length);
    }

    @Test
    public void updatesTheUserFoundBySourceOrNameWhenItsDbidIsUnknownOrZero() throws Exception {
        mRun.importFile("users.xml", HEAD + USERS + "</drasatia>");
        int ann = loader().getUser("ann").getId();

        // Neither dbid matches an object: 999999 is unknown and 0 is taken as none. The first
        // element falls back to the user name and the second to source and source id, and both
        // reach ann.
        File archived = mRun.importFile("again.xml", HEAD + "<user dbid=\"999999\" username=\"ann\">"
                + "<field name=\"first-name\">Anna</field></user><user dbid=\"0\" source=\"hr\" sourceid=\"7\">"
                + "<field name=\"last-name\">Lim</field></user></drasatia>");

        assertEquals(mRun.dir("archive"), archived.getParentFile());
        assertEquals(ann, loader().getUser("ann").getId());
        // The first name comes from the first element and the surname from the second, so both
        // updates reached the same user.
        assertEquals("Anna Lim", loader().getUser("ann").getFirstName() + " " + loader().getUser("ann").getSurName());
    }

    @Test
    public void storesGroupsWithTheirUsersAndGroups() throws Exception {
        mRun.importFile("groups.xml", HEAD + USERS + GROUPS + "</drasatia>");

        // The unknown user is reported with its name; the group is still stored.
        assertTrue(mRun.messages().toString(), mRun.messages().stream().anyMatch(m -> m.startsWith(
                "WARNING: User not found: ") && m.contains("userName=nobody")));
        UserGroupImpl reporters = (UserGroupImpl) loader().getUserGroup("Reporters", 1);
        UserGroupImpl editors = (UserGroupImpl) loader().getUserGroup("Editors", 1);
        // Reporters holds only ann, without the unknown user.
        assertEquals(keys(loader().getUser("ann")), reporters.getMembers());
        // Editors holds the nested group's own key; its members are not flattened into Editors.
        assertEquals(keys(loader().getUser("ann"), loader().getUser("bob"), reporters), editors.getMembers());
    }

    @Test
    public void givesRolesInThePublicationAndOnASection() throws Exception {
        mRun.importFile("acls.xml", HEAD + USERS + GROUPS
                + "<global-acl name=\"publisher\"><user-group-ref name=\"Editors\"/><user-ref username=\"bob\"/>"
                + "</global-acl><section name=\"Politics\" inherit-access-control-list=\"false\">"
                + "<unique-name>politics</unique-name></section>"
                + "<section-acl name=\"section-editor\" unique-name=\"politics\"><user-group-ref name=\"Editors\"/>"
                + "</section-acl></drasatia>");

        Object editors = loader().getUserGroup("Editors", 1);
        // The global list grants publisher in the publication's protection domain to the group and
        // to bob.
        assertEquals(keys(editors, loader().getUser("bob")), loader().getPublication("news").getProtectionDomain()
                .getMembers(loader().getRole("publisher", "publication")));
        SectionImpl politics = (SectionImpl) loader().getSectionByUniqueName(1, "politics");
        // section-editor on politics is granted to Editors only.
        assertEquals(keys(editors), politics.getMembers(loader().getRole("section-editor", "section")));
        // A role with no grant on the section has an empty member set.
        assertEquals(keys(), politics.getMembers(loader().getRole("section-reader", "section")));
    }

    private static ObjectLoader loader() {
        return IOAPI.getAPI().getObjectLoader();
    }

    /**
     * Each argument must be an IOObject; duplicates collapse, so the result can be compared with
     * member sets.
     */
    private static HashSet<IOHashKey> keys(Object... pObjects) {
        HashSet<IOHashKey> keys = new HashSet<IOHashKey>();
        for (Object object : pObjects) {
            keys.add(((IOObject) object).getHashKey());
        }
        return keys;
    }
}
