// Stand-in for the content engine's pool transaction (a locked, editable list or inbox).
package neo.xredsys.api;

/**
 * An editable list or inbox.
 */
public interface PoolTransaction extends ListPool, IOTransaction {
    /**
     * @param pName the name; "" for the default inbox
     */
    void setName(String pName);

    /**
     * @param pType the pool type, "list" or "inbox"
     */
    void setType(Type pType);

    /**
     * @param pSectionId the owning section
     */
    void setSectionId(int pSectionId);
}
