// Stand-in for the content engine's index page transaction.
package neo.xredsys.api;

import java.sql.Timestamp;

import com.drasatia.domain.index.Group;

/**
 * An editable index page.
 */
public interface IndexPageTransaction extends IndexPage, IOTransaction {
    /**
     * @param pType the pool type, "frontpage" or "frontpageDraft"
     */
    void setType(Type pType);

    /**
     * @param pDate the activation date
     */
    void setActivateDate(Timestamp pDate);

    /**
     * @param pDate the expiry date
     */
    void setExpireDate(Timestamp pDate);

    /**
     * @param pDate the creation date
     */
    void setCreationDate(Timestamp pDate);

    /**
     * @param pSectionId the owning section
     */
    void setSectionId(int pSectionId);

    /**
     * @param pName the name
     */
    void setName(String pName);

    /**
     * @param pElements the root group
     */
    void setElements(Group pElements);
}
