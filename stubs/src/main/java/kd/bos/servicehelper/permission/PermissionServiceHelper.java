// Stand-in for the host platform's kd.bos.servicehelper.permission.PermissionServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Permissions of the signed-in user ({@code kd.user.id}), from settings (system properties); other users hold none:
 * <ul>
 * <li>{@code kd.perm.orgs}: comma-separated ids of the orgs the user holds permissions on, {@code *} for every org
 * (default {@code *});</li>
 * <li>{@code kd.perm.items}: comma-separated permission item ids the user holds (e.g. {@code 47150e89000000ac}),
 * {@code *} for every item (default {@code *}).</li>
 * </ul>
 * A check answers 1 when allowed, 0 when not. The application and entity of a check are not told apart.
 */
public class PermissionServiceHelper {
    private static List<String> setting(String name) {
        return Arrays.asList(System.getProperty(name, "*").replace(" ", "").split(","));
    }

    private static boolean holds(Long userId, String permItem) {
        List<String> items = setting("kd.perm.items");
        return userId != null && userId == RequestContext.get().getCurrUserId()
                && (items.contains("*") || items.contains(permItem));
    }

    /** The permitted orgs (all orgs of the data when {@code kd.perm.orgs} is *), or only those with the function. */
    private static List<Long> permOrgs(String function) {
        List<Long> ids = new ArrayList<>();
        if (setting("kd.perm.orgs").contains("*")) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "id")) {
                ids.add(org.getLong("id"));
            }
        } else {
            for (String id : setting("kd.perm.orgs")) {
                if (!id.isEmpty()) {
                    ids.add(Long.valueOf(id));
                }
            }
        }
        return function == null ? ids : OrgUnitServiceHelper.filterOrgDuty(ids, function);
    }

    /** Whether the user may do the permission item on the org in the view (org function) given. */
    public static int checkPermission(Long userId, Long orgId, String viewType, String appId, String entity, String permItem) {
        return holds(userId, permItem) && permOrgs(viewType).contains(orgId) ? 1 : 0;
    }

    /** The same, with the org given as a dimension ("DIM_ORG"): any view. */
    public static int checkPermission(Long userId, String dimType, Long orgId, String appId, String entity, String permItem) {
        return holds(userId, permItem) && permOrgs(null).contains(orgId) ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entity, String permItem) {
        return result(holds(userId, permItem), viewType);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItem) {
        return result(holds(userId, permItem), null);
    }

    /** The orgs on which the user holds any permission. */
    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return result(userId != null && userId == RequestContext.get().getCurrUserId(), null);
    }

    private static HasPermOrgResult result(boolean held, String function) {
        return held ? new HasPermOrgResult(permOrgs(function), setting("kd.perm.orgs").contains("*"))
                : new HasPermOrgResult(new ArrayList<>(), false);
    }
}
