// Stand-in for the content engine's object updater (writes that bypass the transaction commit).
package neo.xredsys.api;

import org.apache.commons.lang.Validate;

/**
 * Writes to the store at once.
 */
public class ObjectUpdater {
    /**
     * Stores the article transaction's current state; it stays locked.
     *
     * @param pArticle a locked, stored article
     * @throws IllegalOperationException when the transaction can't be stored
     */
    public void updateArticle(ArticleTransaction pArticle) throws IllegalOperationException {
        Validate.notNull(pArticle, "Article may not be null");
        pArticle.update();
    }

    /**
     * Creates and stores a section mirroring another one.
     *
     * @param pParent the parent section
     * @param pSource the mirrored section; must be a mirror source
     * @param pName the name
     * @param pDirectoryName the directory name, may be blank
     * @param pUniqueName the unique name, may be blank
     * @param pRecursive whether subsections are mirrored too (not supported by this stand-in)
     * @return the stored virtual section
     * @throws IllegalOperationException when the section can't be created
     */
    public VirtualSection createVirtualSection(Section pParent, Section pSource, String pName,
            String pDirectoryName, String pUniqueName, boolean pRecursive) throws IllegalOperationException {
        Validate.notNull(pParent, "Parent may not be null");
        Validate.notNull(pSource, "Source section may not be null");
        VirtualSectionImpl section = new VirtualSectionImpl(pSource.getId());
        section.setName(pName);
        section.setDirectoryName(pDirectoryName);
        section.setUniqueName(pUniqueName);
        section.setParent(pParent);
        section.setOwnerPublicationId(pParent.getOwnerPublicationId());
        VirtualSectionTransaction transaction = section.lock();
        try {
            transaction.create();
        } finally {
            transaction.release();
        }
        return (VirtualSection) Repository.getInstance().get(transaction.getHashKey());
    }
}
