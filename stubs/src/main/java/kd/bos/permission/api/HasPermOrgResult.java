// Stand-in for the host platform's kd.bos.permission.api.HasPermOrgResult: not the platform itself, only the members this project calls.
package kd.bos.permission.api;

import java.util.*;

public class HasPermOrgResult {
    public List<Long> getHasPermOrgs() {
        throw new UnsupportedOperationException("HasPermOrgResult.getHasPermOrgs");
    }
    public boolean hasAllOrgPerm() {
        throw new UnsupportedOperationException("HasPermOrgResult.hasAllOrgPerm");
    }
}
