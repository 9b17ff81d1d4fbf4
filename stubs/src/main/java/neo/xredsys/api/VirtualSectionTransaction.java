// Stand-in for the content engine's virtual section transaction.
package neo.xredsys.api;

/**
 * An editable virtual section.
 */
public interface VirtualSectionTransaction extends SectionTransaction, VirtualSection {
    /**
     * @param pSourceSectionId the id of the mirrored section
     */
    void setVirtualSource(int pSourceSectionId);
}
