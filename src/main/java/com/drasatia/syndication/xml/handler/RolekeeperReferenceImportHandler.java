/*
 * Resolves each creator or author element in the import namespace to a Person and appends it to
 * the caller's map of people per role type. The element's attributes yield a display name, lookup
 * keys and a publication. getPerson then tries dbid, source/sourceid, username, name and id in
 * that order, and when none matches, createPerson stores a new person in that publication. At most
 * one creator is accepted and the same person is not listed twice. Exceptions raised while
 * handling an element are caught and reported as warnings.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Person;
import neo.xredsys.api.PersonTransaction;
import neo.xredsys.api.ReferenceEntity;
import neo.xredsys.api.Type;
import neo.xredsys.api.TypeManager;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class RolekeeperReferenceImportHandler extends AbstractImportHandler {

    private static class ProviderImpl extends ProviderStub {

        ProviderImpl() {
            super("1.0",
                    "Provides support for \"creator\" and \"author\" elements");
        }

        @Override
        public boolean supportsElement(String pNamespaceURI,
                String pLocalName,
                Attributes pAttributes) {
            // The local name, "creator" or "author", also serves as the name of the role type
            // looked up in handleRoleKeepers.
            return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                    && ("creator".equals(pLocalName) || "author".equals(pLocalName));
        }
    }

    /**
     * The Person entity type is resolved once per handler instance and used by the source/sourceid
     * and name lookups.
     */
    private final Type mPersonType = getAPI().getTypeManager().getType(Type.EntityType,
            "Person");

    /**
     * Shared with the caller: lists are created here on first use of a role type, and people are
     * appended but never removed.
     */
    private final Map<Type, List<Person>> mRoleKeepers;

    public RolekeeperReferenceImportHandler(XMLImportConfiguration pImportConfiguration,
            SAXConfiguration pSAXConfiguration,
            Map<Type, List<Person>> pRoleKeepers) {
        super(new ProviderImpl(), pImportConfiguration, pSAXConfiguration);
        mRoleKeepers = pRoleKeepers;
    }

    @Override
    public void handleStartElement(String pNamespaceURI,
            String pLocalName,
            Attributes pAttributes) throws SAXException {
        handleRoleKeepers(pAttributes, pLocalName);
    }

    private void handleRoleKeepers(Attributes pAttributes, String pRole)
            throws PersistentStoreException,
            NoSuchObjectException,
            SAXException {
        try {

            TypeManager typeManager = getAPI().getTypeManager();
            // The role type comes from the element name, so creator and author elements fill
            // different lists.
            Type type = typeManager.getType(Type.PersonArticleRoleType, pRole);

            List<Person> persons = mRoleKeepers.get(type);
            // The empty list is stored before any lookup, so the map gains an entry for the role
            // even if no person is found.
            if (persons == null) {
                persons = new ArrayList<Person>();
                mRoleKeepers.put(type, persons);
            }

            // A second creator element finds the list already non-empty and is reported as an
            // error; author elements may repeat.
            if ("creator".equals(pRole) && !persons.isEmpty()) {
                error("Multiple 'creator' elements are not allowed", null);
                return;
            }

            final String dbid = pAttributes.getValue("dbid");
            // id-ref takes precedence over id when both are present.
            String id = pAttributes.getValue("id-ref");
            if (id == null) {
                id = pAttributes.getValue("id");
            }

            // The display name is built from trimmed parts, e.g. first-name=" Ann" and
            // surname="Lee " give "Ann Lee". With only a surname it is "Lee"; with neither it is
            // empty.
            StringBuilder nameBuffer = new StringBuilder();
            String firstname = pAttributes.getValue("first-name");
            if (StringUtils.isBlank(firstname)) {
                firstname = pAttributes.getValue("firstname");
            }
            boolean firstNameExists = false;
            if (!StringUtils.isBlank(firstname)) {
                nameBuffer.append(firstname.trim());
                firstNameExists = true;
            }

            // Surname attributes are tried in the order last-name, lastname, surname; a blank
            // value falls through to the next.
            String surname = pAttributes.getValue("last-name");
            if (StringUtils.isBlank(surname)) {
                surname = pAttributes.getValue("lastname");
            }
            if (StringUtils.isBlank(surname)) {
                surname = pAttributes.getValue("surname");
            }
            if (!StringUtils.isBlank(surname)) {
                if (firstNameExists) {
                    nameBuffer.append(" ");
                }
                nameBuffer.append(surname.trim());
            }

            final String name = nameBuffer.toString();

            final String username = pAttributes.getValue("username");

            final String source = pAttributes.getValue("source");

            final String sourceId = pAttributes.getValue("sourceid");

            // Get the publicationid.
            String publicationName = pAttributes.getValue("publication-name");
            int pubID = -1;
            try {
                // An empty publication-name uses the configured publication; an unknown name ends
                // the element with a warning, before any lookup or creation.
                pubID = StringUtils.isEmpty(publicationName) ? mImportConfiguration.getPublicationId()
                        : this.getAPI()
                                .getObjectLoader()
                                .getPublication(publicationName)
                                .getId();
            } catch (NoSuchObjectException e) {
                warning(String.format("No publication found with publication-name=%s",
                        publicationName), e);
                return;
            }

            Person person = getPerson(name,
                    dbid,
                    source,
                    sourceId,
                    username,
                    pubID,
                    id);

            if (person == null) {
                /*
                 * The person doesn't exist, and we're importing, so create him
                 * or her.
                 */
                mLogger.debug(getSystemId() + ": " + "No such person, creating new. ");
                // Creation happens whenever every lookup fails, even if the element gave no name
                // or keys.
                person = createPerson(name,
                        firstNameExists,
                        firstname,
                        surname,
                        source,
                        sourceId,
                        pubID);
            }

            // createPerson returns null only after a failure it has already warned about.
            if (person == null) {
                warning("Can't find person to use as " + pRole + ".", null);
                return;
            }

            // Relies on Person equality to skip someone already listed for this role, e.g. the
            // same author given twice.
            if (!persons.contains(person)) {
                persons.add(person);
            }

        } catch (Exception e) {
            // Catches everything raised while handling the element, including a
            // NumberFormatException from a non-numeric dbid, so it ends as a warning instead of
            // propagating.
            warning("Error while handling author: " + e, e);
        }
    }

    /**
     * method to get a list of referenceEntities from a given publication
     * 
     * @param pEntities
     *            list of referenceEntities to filter
     * @param pPublicationId
     *            publication id of the referenceEntities
     * @return list of referenceEntities for the given publication
     */
    private ReferenceEntity[] getEntitiesFromPub(ReferenceEntity[] pEntities,
            int pPublicationId) {
        // A negative publication id or a null or empty input gives an empty array rather than
        // null, so callers can test the length directly.
        if (pPublicationId < 0 || (pEntities == null)
                || (pEntities.length == 0))
            return new ReferenceEntity[0];

        List<ReferenceEntity> result = new ArrayList<ReferenceEntity>();
        for (ReferenceEntity entity : pEntities) {
            // Keeps only entities owned by the given publication, preserving input order so
            // callers can take the first one.
            if (entity.getOwnerPublicationId() == pPublicationId)
                result.add(entity);
        }

        ReferenceEntity[] resArray = new ReferenceEntity[result.size()];
        for (int i = 0; i < resArray.length; i++) {
            resArray[i] = result.get(i);
        }

        return resArray;
    }

    /**
     * Looks people up by name inside a privileged block, so the search runs with this code's own
     * permissions.
     */
    class FindPersonByName {

        String mName;

        int mPublicationId;

        FindPersonByName(String pName, int pPublicationId) {
            mName = pName;
            mPublicationId = pPublicationId;
        }

        Person execute() {
            return AccessController.doPrivileged(new PrivilegedAction<Person>() {

                @Override
                public Person run() {
                    ObjectLoader ol = getAPI().getObjectLoader();
                    Person p = null;
                    try {
                        // First asks the loader with the final flag true; only when that yields no
                        // entity from the publication is the query repeated with false. A
                        // NoSuchObjectException in either query counts as no match.
                        ReferenceEntity[] refs = ol.getReferenceEntities(mName,
                                mPersonType,
                                mPublicationId,
                                true);
                        refs = getEntitiesFromPub(refs, mPublicationId);
                        if (refs.length > 0)
                            p = (Person) refs[0];
                    } catch (NoSuchObjectException nsoe) {
                    }
                    if (p == null) {
                        try {
                            ReferenceEntity[] refs = ol.getReferenceEntities(mName,
                                    mPersonType,
                                    mPublicationId,
                                    false);
                            refs = getEntitiesFromPub(refs, mPublicationId);
                            if (refs.length > 0)
                                p = (Person) refs[0];

                        } catch (NoSuchObjectException nsoe) {
                        }
                    }
                    return p;
                }
            });
        }
    }

    private Person getPerson(final String name,
            final String dbid,
            final String source,
            final String sourceId,
            final String username,
            final int pubID,
            final String id) {
        // Lookups run in a fixed priority order, and each later one is tried only while person is
        // still null; a miss is logged at debug level and is not an error.
        Person person = null;

        // If you can find this person from a 'dbid'
        if (!StringUtils.isBlank(dbid)) {
            try {
                // dbid must be an integer; together with the publication id it selects the
                // reference entity directly.
                person = (Person) getObjectLoader().getReferenceEntity(Integer.parseInt(dbid),
                        pubID);
                mLogger.debug(getSystemId() + ": " + name + " found from dbid.");
            } catch (NoSuchObjectException e) {
                mLogger.debug(getSystemId() + ": "
                        + name
                        + " not found from dbid.");
            }
        }
        if (person == null) {
            // If you can find this person from a source/sourceid combo.
            if (!StringUtils.isBlank(source) || !StringUtils.isBlank(sourceId)) {
                try {
                    person = (Person) getObjectLoader().getReferenceEntity(source,
                            sourceId,
                            mPersonType,
                            pubID);
                    mLogger.debug(getSystemId() + ": "
                            + name
                            + " found from source/sourceid.");
                } catch (NoSuchObjectException e) {
                    mLogger.debug(getSystemId() + ": "
                            + name
                            + " not found from source/sourceid.");
                }
            }
        }
        // If we couldn't find this person from dbid or source, then:
        if (person == null) {
            // If you can find this person from a username
            if (!StringUtils.isBlank(username)) {
                String trimmedUsername = username.trim();
                try {
                    // The username is trimmed before lookup, and the user found is used as the
                    // person.
                    person = getObjectLoader().getUser(trimmedUsername, pubID);
                    mLogger.debug(getSystemId() + ": "
                            + name
                            + " found from username.");
                } catch (NoSuchObjectException e) {
                    mLogger.debug(getSystemId() + ": "
                            + name
                            + " not found from username.");
                }
            }

        }
        // If we still couldn't find this person
        if (person == null) {
            // If we find persons with this name, take the first one:
            if (!StringUtils.isBlank(name)) {
                person = new FindPersonByName(name, pubID).execute();
                if (person != null) {
                    mLogger.debug(getSystemId() + ": "
                            + name
                            + " found from name. id="
                            + person.getId());
                } else {
                    mLogger.debug(getSystemId() + ": "
                            + name
                            + " not found from name.");
                }
            }
        }
        // If we still couldn't find this person
        if (person == null) {
            if (!StringUtils.isBlank(id)) {
                // A result of -1 skips the lookup by id.
                int realId = RootImportHandler.getRealId(id);
                if (realId != -1) {
                    try {
                        person = (Person) getObjectLoader().getReferenceEntity(realId,
                                pubID);
                        mLogger.debug(getSystemId() + ": "
                                + name
                                + " found from id.");
                    } catch (NoSuchObjectException e) {
                        mLogger.debug(getSystemId() + ": "
                                + name
                                + " not found from id.");
                    }
                }
            }
        }
        return person;
    }

    private Person createPerson(String name,
            boolean firstNameExists,
            String firstname,
            String surname,
            String source,
            String sourceId,
            int pubID) {
        // The new person is filled through a lock on it and stored by create(); the lock is
        // released in finally whether or not create succeeds.
        final Person person = getAPI().getObjectFactory().createPerson();
        try {
            // do the lock
            PersonTransaction personTransaction = (PersonTransaction) person.lock();
            try {
                // set firstname & last name
                if (firstNameExists) {
                    personTransaction.setFirstName(firstname);
                }
                // Surname is set even when blank, while first name, source and source id are set
                // only when present.
                personTransaction.setSurName(surname);
                if (!StringUtils.isBlank(source)) {
                    personTransaction.setSourceName(source);
                }
                if (!StringUtils.isBlank(sourceId)) {
                    personTransaction.setSourceId(sourceId);
                }
                // Ownership places the new person in the publication that getEntitiesFromPub
                // filters on, so a later name lookup in that publication can find this person.
                personTransaction.setOwnerPublicationId(pubID);
                // update the store
                personTransaction.create();
            }
            // always release the lock
            finally {
                if (personTransaction != null) {
                    try {
                        personTransaction.release();
                    } catch (IllegalOperationException e) {
                        // A failed release is only warned about, so the created person is still
                        // returned.
                        warning("Unable to release the lock", e);
                    }
                }
            }
            // The transaction object itself is returned as the Person, after its lock has been
            // released.
            mLogger.debug(getSystemId() + ": "
                    + name
                    + "("
                    + personTransaction.getId()
                    + ")"
                    + " created.");

            // put the object to be returned.
            return personTransaction;
        } catch (IllegalOperationException ioe) {
            warning("Can't create new person.", ioe);
        }
        // just in case.
        catch (Exception e) {
            warning("Error while creating author.", e);
        }

        // Reached only after a failure; null makes the caller warn that no person was found.
        return null;
    }

    private ObjectLoader getObjectLoader() {
        return getAPI().getObjectLoader();
    }
}
