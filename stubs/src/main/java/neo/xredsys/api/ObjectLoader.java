// Stand-in for the content engine's object loader (lookups by id, name, source...).
package neo.xredsys.api;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.naming.NameNotFoundException;

import org.apache.commons.lang.StringUtils;

import neo.xredsys.acl.Role;

/**
 * Looks objects up in {@link Repository#getInstance()}; every lookup returns a fresh copy and
 * throws {@link NoSuchObjectException} for a missing object. A publication id of 0 or less in a
 * lookup means any publication; persons owned by no publication match any publication.
 */
public class ObjectLoader {
    private static Repository repository() {
        return Repository.getInstance();
    }

    private static <T> T found(T pObject, String pWhat) {
        if (pObject == null) {
            throw new NoSuchObjectException("No " + pWhat);
        }
        return pObject;
    }

    private static boolean inPublication(IOObjectImpl pObject, int pPublicationId) {
        return pPublicationId <= 0 || pObject.mOwnerPublicationId <= 0 || pObject.mOwnerPublicationId == pPublicationId;
    }

    /** Equal, treating <code>null</code> and "" alike. */
    private static boolean same(String pA, String pB) {
        return StringUtils.defaultString(pA).equals(StringUtils.defaultString(pB));
    }

    /**
     * @param pObjectKey an object key
     * @return the object
     */
    public IOObject getObject(IOHashKey pObjectKey) {
        return repository().get(pObjectKey);
    }

    // ---- publications

    /**
     * @param pId a publication id
     * @return the publication
     */
    public Publication getPublicationById(int pId) {
        return (Publication) repository().get(new IOHashKey(3, pId, pId));
    }

    /**
     * @param pName a publication name
     * @return the publication
     */
    public Publication getPublication(String pName) {
        return found(repository().find(3, Publication.class, p -> ((Publication) p).getName().equals(pName)),
                "publication named " + pName);
    }

    /**
     * @return all publications
     * @throws PersistentStoreException caused by a {@link NameNotFoundException} when there is none
     */
    public Publication[] getPublications() {
        List<Publication> publications = repository().findAll(3, Publication.class, p -> true);
        if (publications.isEmpty()) {
            throw new PersistentStoreException("No publications defined",
                    new NameNotFoundException("No publications defined"));
        }
        return publications.toArray(new Publication[publications.size()]);
    }

    // ---- sections

    /**
     * @param pId a section id
     * @return the section
     */
    public Section getSection(int pId) {
        return (Section) repository().get(new IOHashKey(2, pId, 0));
    }

    /**
     * @param pPublicationId the publication
     * @param pName a section name
     * @return the first section of that name in the publication
     */
    public Section getSection(int pPublicationId, String pName) {
        return found(section(s -> inPublication(s, pPublicationId) && s.getName().equals(pName)),
                "section named " + pName + " in publication " + pPublicationId);
    }

    /**
     * @param pPublicationId the publication
     * @param pSource the source
     * @param pSourceId the source id
     * @return the section with that source and source id in the publication
     */
    public Section getSection(int pPublicationId, String pSource, String pSourceId) {
        Section section = StringUtils.isBlank(pSource) && StringUtils.isBlank(pSourceId) ? null
                : section(s -> inPublication(s, pPublicationId) && same(s.getSource(), pSource)
                        && same(s.getSourceId(), pSourceId));
        return found(section, "section with source=" + pSource + ", sourceid=" + pSourceId + " in publication "
                + pPublicationId);
    }

    /**
     * @param pPublicationId the publication
     * @param pUniqueName a unique name
     * @return the section with that unique name in the publication
     */
    public Section getSectionByUniqueName(int pPublicationId, String pUniqueName) {
        Section section = StringUtils.isBlank(pUniqueName) ? null
                : section(s -> inPublication(s, pPublicationId) && pUniqueName.equals(s.getUniqueName()));
        return found(section, "section with unique name " + pUniqueName + " in publication " + pPublicationId);
    }

    private Section section(Predicate<SectionImpl> pTest) {
        return repository().find(2, Section.class, s -> pTest.test((SectionImpl) s));
    }

    // ---- persons and users

    /**
     * @param pId a person id
     * @return the person (or user)
     */
    public Person getPerson(int pId) {
        return getPerson(pId, 0);
    }

    /**
     * @param pId a person id
     * @param pPublicationId the publication
     * @return the person (or user)
     */
    public Person getPerson(int pId, int pPublicationId) {
        IOObject person = repository().get(new IOHashKey(4, pId, 0));
        return found(inPublication((IOObjectImpl) person, pPublicationId) ? (Person) person : null,
                "person with id " + pId + " in publication " + pPublicationId);
    }

    /**
     * @param pSource the source name
     * @param pSourceId the source id
     * @param pPublicationId the publication
     * @return the person (or user)
     */
    public Person getPersonBySourceAndSourceId(String pSource, String pSourceId, int pPublicationId) {
        return found(person(Person.class, pSource, pSourceId, pPublicationId),
                "person with source=" + pSource + ", sourceid=" + pSourceId);
    }

    /**
     * @param pId a user id
     * @param pPublicationId the publication
     * @return the user
     */
    public User getUser(int pId, int pPublicationId) {
        Person person = getPerson(pId, pPublicationId);
        return found(person instanceof User ? (User) person : null, "user with id " + pId);
    }

    /**
     * @param pUserName a user name
     * @return the user
     */
    public User getUser(String pUserName) {
        return getUser(pUserName, 0);
    }

    /**
     * @param pUserName a user name
     * @param pPublicationId the publication
     * @return the user
     */
    public User getUser(String pUserName, int pPublicationId) {
        return found(repository().find(4, User.class, u -> inPublication(u, pPublicationId)
                && ((User) u).getUserName().equals(pUserName)), "user named " + pUserName);
    }

    /**
     * @param pSource the source name
     * @param pSourceId the source id
     * @param pPublicationId the publication
     * @return the user
     */
    public User getUserBySourceAndSourceId(String pSource, String pSourceId, int pPublicationId) {
        return found(person(User.class, pSource, pSourceId, pPublicationId),
                "user with source=" + pSource + ", sourceid=" + pSourceId);
    }

    private <T extends Person> T person(Class<T> pClass, String pSource, String pSourceId, int pPublicationId) {
        if (StringUtils.isBlank(pSource) && StringUtils.isBlank(pSourceId)) {
            return null;
        }
        return repository().find(4, pClass, p -> inPublication(p, pPublicationId)
                && same(((Person) p).getSourceName(), pSource) && same(((Person) p).getSourceId(), pSourceId));
    }

    /**
     * @param pId a person id
     * @param pPublicationId the publication
     * @return the person
     */
    public ReferenceEntity getReferenceEntity(int pId, int pPublicationId) {
        return getPerson(pId, pPublicationId);
    }

    /**
     * @param pSource the source name
     * @param pSourceId the source id
     * @param pType entity type "Person" (any person) or "User" (users only)
     * @param pPublicationId the publication
     * @return the person
     */
    public ReferenceEntity getReferenceEntity(String pSource, String pSourceId, Type pType, int pPublicationId) {
        return found(person(entityClass(pType), pSource, pSourceId, pPublicationId),
                "person with source=" + pSource + ", sourceid=" + pSourceId);
    }

    /**
     * @param pName the full name, "first last"
     * @param pType entity type "Person" (any person) or "User" (users only)
     * @param pPublicationId the publication
     * @param pVisible visible entities only; this stand-in has no hidden entities
     * @return the persons of that name, possibly none
     */
    public ReferenceEntity[] getReferenceEntities(String pName, Type pType, int pPublicationId, boolean pVisible) {
        List<? extends Person> persons = repository().findAll(4, entityClass(pType),
                p -> inPublication(p, pPublicationId) && ((PersonImpl) p).getFullName().equals(pName));
        return persons.toArray(new ReferenceEntity[persons.size()]);
    }

    private static Class<? extends Person> entityClass(Type pType) {
        return pType != null && "User".equals(pType.getName()) ? User.class : Person.class;
    }

    // ---- groups and roles

    /**
     * @param pName a group name
     * @param pPublicationId the publication
     * @return the user group
     */
    public UserGroup getUserGroup(String pName, int pPublicationId) {
        return found(repository().find(5, UserGroup.class, g -> inPublication(g, pPublicationId)
                && Objects.equals(((UserGroup) g).getName(), pName)), "user group named " + pName);
    }

    /**
     * @param pName a role name
     * @param pContext "publication" or "section"
     * @return the role
     */
    public Role getRole(String pName, String pContext) {
        return found(repository().findRole(pName, pContext), pContext + " role " + pName);
    }

    // ---- articles

    /**
     * @param pId an article id
     * @return the article (its staged variant when it has one)
     */
    public Article getArticle(int pId) {
        return getArticle(pId, 0);
    }

    /**
     * @param pId an article id
     * @param pPublicationId the owner publication
     * @return the article (its staged variant when it has one)
     */
    public Article getArticle(int pId, int pPublicationId) {
        IOObject article = repository().get(new IOHashKey(1, pId, 0));
        return found(inPublication((IOObjectImpl) article, pPublicationId) ? (Article) article : null,
                "article with id " + pId + " in publication " + pPublicationId);
    }

    /**
     * @param pSource the source, may be <code>null</code>
     * @param pSourceId the source id, may be <code>null</code>
     * @param pPublicationId the owner publication
     * @return the article with that source and source id (both blank match nothing)
     */
    public Article getArticle(String pSource, String pSourceId, int pPublicationId) {
        Article article = StringUtils.isBlank(pSource) && StringUtils.isBlank(pSourceId) ? null
                : repository().find(1, Article.class, a -> inPublication(a, pPublicationId)
                        && same(((Article) a).getSource(), pSource) && same(((Article) a).getSourceId(), pSourceId));
        return found(article, "article with source=" + pSource + ", sourceid=" + pSourceId + " in publication "
                + pPublicationId);
    }
}
