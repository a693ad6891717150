// Stand-in for the host platform's kd.bos.permission.api.HasPermOrgResult: not the platform itself, only the members this project calls.
package kd.bos.permission.api;

import java.util.List;

/** The orgs on which a user holds a permission; {@code hasAllOrgPerm} when the user holds it on every org. */
public class HasPermOrgResult {
    private final List<Long> hasPermOrgs;
    private final boolean allOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs, boolean allOrgs) {
        this.hasPermOrgs = hasPermOrgs;
        this.allOrgs = allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }
}
