// Stand-in for the content engine's person.
package neo.xredsys.api;

/**
 * A person, e.g. an author; users are persons too. String getters never return
 * <code>null</code>.
 */
public interface Person extends ReferenceEntity {
    /**
     * @return a locked, editable copy
     * @throws IllegalOperationException when another transaction holds the lock
     */
    PersonTransaction lock() throws IllegalOperationException;

    /** @return the first name */
    String getFirstName();

    /** @return the surname */
    String getSurName();

    /** @return the e-mail address */
    String getEmailAddress();

    /** @return the user name, "" for a plain person */
    String getUserName();

    /** @return the description */
    String getDescription();

    /** @return the occupation */
    String getOccupation();

    /** @return the address */
    String getAddress();

    /** @return the direct work phone */
    String getPhoneWorkDirect();

    /** @return the mobile phone */
    String getPhoneMobile();

    /** @return the private phone */
    String getPhonePrivate();

    /** @return the source name */
    String getSourceName();
}
