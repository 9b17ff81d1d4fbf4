// Stand-in for the content engine's publication-wide access control domain.
package neo.xredsys.api;

import java.util.Set;

import neo.xredsys.acl.Role;

/**
 * The access control domain of a publication: members (users, user groups) per role.
 */
public final class ProtectionDomain {
    private final int mPublicationId;

    ProtectionDomain(int pPublicationId) {
        mPublicationId = pPublicationId;
    }

    /**
     * @return the publication the domain belongs to
     */
    public int getPublicationId() {
        return mPublicationId;
    }

    /**
     * @param pRole a role
     * @return the keys of the stored members having the role in this domain
     */
    public Set<IOHashKey> getMembers(Role pRole) {
        PublicationImpl publication = (PublicationImpl) Repository.getInstance()
                .get(new IOHashKey(3, mPublicationId, mPublicationId));
        return publication.getMembers(pRole);
    }
}
