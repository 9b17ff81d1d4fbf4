// Stand-in for the content engine's role assignments: the users and groups having each role on an object.
package neo.xredsys.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import neo.xredsys.acl.Role;

/**
 * The keys of the users and user groups having each role, in the order they were given it.
 */
class RoleMembers {
    private final Map<Role, Set<IOHashKey>> mMembers = new LinkedHashMap<Role, Set<IOHashKey>>();

    RoleMembers() {
    }

    RoleMembers(RoleMembers pOther) {
        for (Map.Entry<Role, Set<IOHashKey>> entry : pOther.mMembers.entrySet()) {
            mMembers.put(entry.getKey(), new LinkedHashSet<IOHashKey>(entry.getValue()));
        }
    }

    void add(Role pRole, IOHashKey pMember) {
        Set<IOHashKey> members = mMembers.get(pRole);
        if (members == null) {
            members = new LinkedHashSet<IOHashKey>();
            mMembers.put(pRole, members);
        }
        members.add(pMember);
    }

    Set<IOHashKey> get(Role pRole) {
        Set<IOHashKey> members = mMembers.get(pRole);
        return members == null ? Collections.<IOHashKey>emptySet() : Collections.unmodifiableSet(members);
    }
}
