// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations, read from the data:
 * <ul>
 * <li>{@code bos_org}: {@code orgfunctions} (text) lists the org's functions (views) by code, comma-separated, e.g.
 * {@code "05,10"} ("05" inventory, "10" accounting, as the code uses them); {@code company} (bos_org) is the org's
 * company.</li>
 * <li>{@code bos_org_bizrelation}: one row per business relation, {@code fromorg} in view {@code fromviewtype} to
 * {@code toorg} in view {@code toviewtype} (e.g. accounting org "10" to the inventory orgs "05" it accounts for).</li>
 * </ul>
 */
public class OrgUnitServiceHelper {
    /** Whether the org performs the function (view type). */
    public static boolean checkOrgFunction(Long orgId, String function) {
        return !filterOrgDuty(orgId == null ? new ArrayList<>() : List.of(orgId), function).isEmpty();
    }

    /** The given orgs that perform the function, in the given order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String function) {
        List<Long> result = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Set<Long> having = new LinkedHashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,orgfunctions",
                new QFilter("id", "in", orgIds).toArray())) {
            if (hasFunction(org.getString("orgfunctions"), function)) {
                having.add(org.getLong("id"));
            }
        }
        for (Long id : orgIds) {
            if (having.contains(id) && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    private static boolean hasFunction(String functions, String function) {
        return functions != null && Arrays.stream(functions.split(",")).anyMatch(f -> f.trim().equals(function));
    }

    /** The orgs in view {@code toViewType} related from {@code orgId} in view {@code fromViewType}. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return related("toorg", new QFilter("fromorg", "=", orgId), fromViewType, toViewType);
    }

    /** The orgs in view {@code fromViewType} related to {@code orgId} in view {@code toViewType}. */
    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        return related("fromorg", new QFilter("toorg", "=", orgId), fromViewType, toViewType);
    }

    private static List<Long> related(String field, QFilter org, String fromViewType, String toViewType) {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter[] filters = {org, new QFilter("fromviewtype", "=", fromViewType), new QFilter("toviewtype", "=", toViewType)};
        for (DynamicObject r : QueryServiceHelper.query("bos_org_bizrelation", field, filters, field)) {
            ids.add(r.getLong(field));
        }
        return new ArrayList<>(ids);
    }

    /**
     * The org's company as {@code {"id": companyId}}, or an empty map when the org names none. The two flags (which
     * kinds of company count) are not told apart: the stand-in's org has one company.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean p1, Boolean p2) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "company", new QFilter("id", "=", orgId).toArray());
        if (org != null && org.getLong("company") != 0L) {
            company.put("id", org.getLong("company"));
        }
        return company;
    }
}
