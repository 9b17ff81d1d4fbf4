// Stand-in for the content engine's section transaction (a locked, editable section).
package neo.xredsys.api;

/**
 * An editable section.
 */
public interface SectionTransaction extends Section, IOTransaction {
    /**
     * @param pName the name
     */
    void setName(String pName);

    /**
     * @param pParent the parent section
     */
    void setParent(Section pParent);

    /**
     * @param pSource the source
     */
    void setSource(String pSource);

    /**
     * @param pSourceId the source id
     */
    void setSourceId(String pSourceId);

    /**
     * @param pVirtualSource whether the section may be mirrored
     */
    void setVirtualSource(boolean pVirtualSource);

    /**
     * @param pInheritAccess whether the section takes its access control list from its parent
     */
    void setInheritAccess(boolean pInheritAccess);

    /**
     * @param pPriority the priority
     */
    void setPriority(int pPriority);

    /**
     * @param pLayoutId the article layout id
     */
    void setArticleLayoutId(int pLayoutId);

    /**
     * @param pLayoutId the section layout id
     */
    void setSectionLayoutId(int pLayoutId);

    /**
     * @param pUniqueName the unique name within the publication
     */
    void setUniqueName(String pUniqueName);

    /**
     * @param pDirectoryName the directory name
     */
    void setDirectoryName(String pDirectoryName);

    /**
     * @param pSectionUrl the section URL
     */
    void setSectionUrl(String pSectionUrl);
}
