// Stand-in for the host platform's kd.bos.servicehelper.org.OrgServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    /**
     * The orgs in view {@code toViewType} related from {@code orgId} in view {@code fromViewType}, as
     * {@link OrgUnitServiceHelper#getAllToOrg}; the stand-in keeps one version of the org structure, so the last
     * argument changes nothing.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, Long p3) {
        return OrgUnitServiceHelper.getAllToOrg(fromViewType, toViewType, orgId);
    }
}
