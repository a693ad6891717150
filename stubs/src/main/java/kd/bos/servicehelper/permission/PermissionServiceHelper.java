// Stand-in for the host platform's kd.bos.servicehelper.permission.PermissionServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static int checkPermission(Long p0, Long p1, String p2, String p3, String p4, String p5) {
        throw new UnsupportedOperationException("PermissionServiceHelper.checkPermission");
    }
    public static int checkPermission(Long p0, String p1, Long p2, String p3, String p4, String p5) {
        throw new UnsupportedOperationException("PermissionServiceHelper.checkPermission");
    }
    public static HasPermOrgResult getAllPermOrgs(Long p0, String p1, String p2, String p3, String p4) {
        throw new UnsupportedOperationException("PermissionServiceHelper.getAllPermOrgs");
    }
    public static HasPermOrgResult getAllPermOrgs(Long p0, String p1, String p2, String p3) {
        throw new UnsupportedOperationException("PermissionServiceHelper.getAllPermOrgs");
    }
    public static HasPermOrgResult getUserHasPermOrgs(Long p0) {
        throw new UnsupportedOperationException("PermissionServiceHelper.getUserHasPermOrgs");
    }
}
