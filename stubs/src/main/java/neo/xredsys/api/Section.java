// Stand-in for the content engine's section.
package neo.xredsys.api;

import java.util.Collection;

/**
 * A section in a publication's section tree; it owns index pages, lists and inboxes.
 */
public interface Section extends IOObject {
    /**
     * @return a locked, editable copy
     * @throws IllegalOperationException when another transaction holds the lock
     */
    SectionTransaction lock() throws IllegalOperationException;

    /**
     * @return the name, never <code>null</code>
     */
    String getName();

    /**
     * @return the unique name, may be <code>null</code>
     */
    String getUniqueName();

    /**
     * @return the directory name, never <code>null</code>
     */
    String getDirectoryName();

    /**
     * @return the source, may be <code>null</code>
     */
    String getSource();

    /**
     * @return the source id, may be <code>null</code>
     */
    String getSourceId();

    /**
     * @return the parent, <code>null</code> for a root section
     */
    Section getParent();

    /**
     * @return whether articles may have this section as home section (not for mirror sections)
     */
    boolean isAllowedAsHomeSection();

    /**
     * @return whether the section may be mirrored by virtual sections
     */
    boolean isVirtualSource();

    /**
     * @return whether the section takes its access control list from its parent
     */
    boolean getInheritAccess();

    /**
     * @return the priority
     */
    int getPriority();

    /**
     * @return the section URL, may be <code>null</code>
     */
    String getSectionUrl();

    /**
     * @return the id of the section layout
     */
    int getLayoutId();

    /**
     * @return the id of the article layout
     */
    int getArticleLayoutId();

    /**
     * @return the name of the section layout, "" when unknown
     */
    String getLayoutName();

    /**
     * @return the name of the article layout, "" when unknown
     */
    String getArticleLayoutName();

    /**
     * @return the section's index pages (section pages)
     */
    Collection<IndexPage> getIndexPages();

    /**
     * @return the active index page: the front page activated last, <code>null</code> when none
     */
    IndexPage getActiveIndexPage();

    /**
     * @return the section's lists
     */
    Collection<ListPool> getLists();

    /**
     * @return the section's inboxes; the one with an empty name is the default inbox
     */
    Collection<ListPool> getInboxes();
}
