// Stand-in for the content engine's publication.
package neo.xredsys.api;

/**
 * A publication: a tree of sections below a root section.
 */
public interface Publication extends IOObject {
    /**
     * @return the publication name
     */
    String getName();

    /**
     * @return the section new content goes to by default, never <code>null</code>
     */
    Section getDefaultSection();

    /**
     * @return the root section
     */
    Section getRootSection();

    /**
     * @return the publication's access control domain
     */
    ProtectionDomain getProtectionDomain();
}
