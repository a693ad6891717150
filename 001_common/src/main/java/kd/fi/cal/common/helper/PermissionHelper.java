package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Org permissions of a user on a costing form: the accounting orgs (org function "10") on which
 * the user holds a permission item (e.g. 47150e89000000ac, query) of the form.
 */
public class PermissionHelper {

    /** Inner id of the costing application (cal). */
    private static final String CAL_APP_ID = "/KIUHEXROK3D";
    /** Org function of accounting orgs. */
    private static final String ACCOUNTING_VIEW = "10";

    private PermissionHelper() {
    }

    /**
     * Accounting orgs on which the user holds the permission item of the form; null when the user
     * holds it on every org (no restriction).
     */
    public static List<Long> getUserPermOrgs(Long userId, String formId, String permItem) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, ACCOUNTING_VIEW, CAL_APP_ID, formId,
                permItem);
        // Null means unrestricted, not no orgs. It must not be read as an empty org list.
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }

    /** Whether the user holds the permission item of the form on the accounting org. */
    public static boolean orgPermVerify(Long userId, String formId, String permItem, long orgId) {
        // Only a result of 1 counts as permitted. Any other value is a denial.
        return PermissionServiceHelper.checkPermission(userId, orgId, ACCOUNTING_VIEW, CAL_APP_ID, formId,
                permItem) == 1;
    }
}
