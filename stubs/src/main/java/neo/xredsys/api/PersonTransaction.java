// Stand-in for the content engine's person transaction (a locked, editable person or user).
package neo.xredsys.api;

/**
 * An editable person or user.
 */
public interface PersonTransaction extends Person, IOTransaction {
    /** @param pValue the first name */
    void setFirstName(String pValue);

    /** @param pValue the surname */
    void setSurName(String pValue);

    /** @param pValue the occupation */
    void setOccupation(String pValue);

    /** @param pValue the address */
    void setAddress(String pValue);

    /** @param pValue the post number */
    void setPostNumber(String pValue);

    /** @param pValue the post place */
    void setPostPlace(String pValue);

    /** @param pValue the direct work phone */
    void setPhoneWorkDirect(String pValue);

    /** @param pValue the private phone */
    void setPhonePrivate(String pValue);

    /** @param pValue the mobile phone */
    void setPhoneMobile(String pValue);

    /** @param pValue the e-mail address */
    void setEmailAddress(String pValue);

    /** @param pValue the description */
    void setDescription(String pValue);

    /** @param pValue the source name */
    void setSourceName(String pValue);

    /** @param pValue the source id */
    void setSourceId(String pValue);

    /** @param pValue the user name */
    void setUserName(String pValue);

    /** @param pValue the password (kept for users only) */
    void setPassword(String pValue);
}
