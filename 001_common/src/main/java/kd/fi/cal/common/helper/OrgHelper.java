/*
 * Works out which organizations a user may work in for a given entity and permission item, and
 * picks cost accounts for organizations. Each permission check goes through
 * PermissionServiceHelper with the fixed id "/KIUHEXROK3D" and an org function code, and
 * organization links are followed with OrgUnitServiceHelper. getInvOrgByUserOrg falls back on
 * getStorageOrgUnitByAllCalOrg, and getCalOrgByUserOrg tries several candidate sources in turn,
 * returning the first candidate that passes the permission check. Apart from the logger the
 * helpers keep no shared state, so calls may come in any order.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {

    private static final Log logger = LogFactory.getLog(OrgHelper.class);

    /**
     * Returns the function "05" organizations reached from the given organization through function
     * "10" links. If the lookup throws, the error is logged and an empty list is returned instead
     * of the exception.
     */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgid) {
        List<Long> list = new ArrayList<Long>();
        try {
            list = OrgUnitServiceHelper.getAllToOrg("10", "05", calOrgid);
        } catch (Exception e) {
            logger.error("OrgHelper getStorageOrgUnitByCalOrg", e);
        }
        return list;
    }

    /**
     * Collects function "05" organizations for a user: first those linked from each function "10"
     * organization the user has permission on, then the function "05" organizations the user holds
     * directly. The list can contain duplicates, and its order matters because getInvOrgByUserOrg
     * takes the first element.
     */
    public static List<Long> getStorageOrgUnitByAllCalOrg(Long userId, String entityNum, String permItem) {
        HasPermOrgResult result =
            PermissionServiceHelper.getAllPermOrgs(userId, "10", "/KIUHEXROK3D", entityNum, permItem);
        List<Long> calorgids = result.getHasPermOrgs();
        List<Long> invorgIdlist = new ArrayList<>(16);
        // A failed lookup ends the loop at that point; ids added before it are kept, and the
        // directly permitted organizations are still appended below.
        try {
            for (Long calorgid : calorgids) {
                invorgIdlist.addAll(OrgUnitServiceHelper.getAllToOrg("10", "05", calorgid));
            }
        } catch (Exception e) {
            logger.error("OrgHelper getStorageOrgUnitByAllCalOrg", e);
        }
        invorgIdlist.addAll(
            PermissionServiceHelper.getAllPermOrgs(userId, "05", "/KIUHEXROK3D", entityNum, permItem).getHasPermOrgs());
        return invorgIdlist;
    }

    /**
     * Delegates with the fixed permission item "47150e89000000ac".
     */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entityNum) {
        return getCalOrgByUserOrg(userId, orgId, entityNum, "47150e89000000ac");
    }

    /**
     * Picks the enabled cost account flagged ismainaccount. If none is flagged it takes the first
     * enabled account the query returned, and it returns null when the organization has no enabled
     * account. E.g. rows A (not main) and B (main) give B, while A alone gives A.
     */
    public static DynamicObject getCostAccountByCalOrg(Long calOrgId) {
        QFilter q = new QFilter("calorg", "=", calOrgId).and("enable", "=", '1');
        DynamicObjectCollection costAccounts =
            QueryServiceHelper.query("cal_bd_costaccount", "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        DynamicObject mainCostAccount = null;
        if (costAccounts != null && !costAccounts.isEmpty()) {
            mainCostAccount = costAccounts.get(0);
            for (DynamicObject costAccount : costAccounts) {
                if (costAccount.getBoolean("ismainaccount")) {
                    mainCostAccount = costAccount;
                    break;
                }
            }
        }
        return mainCostAccount;
    }

    /**
     * Returns orgId itself when it has function "05" and the permission check returns 1. Otherwise
     * it returns the first id from getStorageOrgUnitByAllCalOrg, or null when that list is empty.
     */
    public static Long getInvOrgByUserOrg(Long userId, Long orgId, String entityNum, String permItem) {
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "05")) {
            int hasPermissin =
                PermissionServiceHelper.checkPermission(userId, orgId, "05", "/KIUHEXROK3D", entityNum, permItem);
            if (hasPermissin == 1) {
                return orgId;
            }
        }
        List<Long> allInvOrgIds = getStorageOrgUnitByAllCalOrg(userId, entityNum, permItem);
        if (!allInvOrgIds.isEmpty()) {
            return allInvOrgIds.get(0);
        }
        return null;
    }

    /**
     * Tests candidates in order and returns the first that passes checkPermission with function
     * "10": orgId itself, then the function "10" organizations linked from orgId as a "05" or "12"
     * organization together with its company, then each function "10" organization among all the
     * user's permitted organizations. Returns null if no candidate passes.
     */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entityNum, String permItem) {
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
            int hasPermissin =
                PermissionServiceHelper.checkPermission(userId, orgId, "10", "/KIUHEXROK3D", entityNum, permItem);
            if (hasPermissin == 1) {
                return orgId;
            }
        }

        // The HashSet merges the linked candidates without duplicates, so the order in which they
        // are checked is not fixed.
        Set<Long> allCalOrgIds = new HashSet<>();
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "05")) {
            List<Long> allFromInvToCalOrgIds =
                    OrgUnitServiceHelper.getFromOrgs("05", orgId, "10");
            if (allFromInvToCalOrgIds != null) {
                allCalOrgIds.addAll(allFromInvToCalOrgIds);
            }
        }
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "12")) {
            List<Long> allFromSccToCalOrgIds =
                    OrgUnitServiceHelper.getFromOrgs("12", orgId, "10");
            if (allFromSccToCalOrgIds != null) {
                allCalOrgIds.addAll(allFromSccToCalOrgIds);
            }
        }
        // Only a non-null id from the company lookup is added as a candidate.
        Long calOrgByPurOrg =
            (Long)OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE).get("id");
        if(calOrgByPurOrg!=null){
            allCalOrgIds.add(calOrgByPurOrg);
        }
        if (allCalOrgIds.size() > 0) {
            for (Long CalOrgId : allCalOrgIds) {
                int hasPermissin = PermissionServiceHelper.checkPermission(userId, CalOrgId, "10", "/KIUHEXROK3D",
                        entityNum, permItem);
                if (hasPermissin == 1) {
                    return CalOrgId;
                }
            }

        }
        // This last fallback does not depend on orgId at all.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        List<Long> permCalOrgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        if (permCalOrgIds.size() > 0) {
            for (Long CalOrgId : permCalOrgIds) {
                int hasPermissin = PermissionServiceHelper.checkPermission(userId, CalOrgId, "10", "/KIUHEXROK3D",
                    entityNum, permItem);
                if (hasPermissin == 1) {
                    return CalOrgId;
                }
            }
        }
        return null;
    }

    /**
     * Reads the storage organization number and the warehouse id from info, then checks whether
     * that warehouse is among SCMHelper's in-use warehouse ids for that number.
     */
    public static boolean checkWarehs(DynamicObject info) {
        String number = info.getString("storageorgunit.number");
        long warehsID = info.getLong("warehouse.id");
        Long[] warehsInfos = SCMHelper.getAllInUseWarehouseIDs(number);
        return checkWarehs(warehsInfos, warehsID);
    }

    /**
     * Linear scan that stops at the first match; a null array gives false.
     */
    public static boolean checkWarehs(Long[] warehsInfos, long warehsID) {
        if (warehsInfos == null) {
            return false;
        }
        boolean hasData = false;
        for (Long value : warehsInfos) {
            if (warehsID == value) {
                hasData = true;
                break;
            }
        }
        return hasData;
    }


    /**
     * Returns one cost account id per organization: the main account where there is one, otherwise
     * the first non-main account seen. Returns null, not an empty set, when no enabled account
     * matches.
     */
    public static Set<Long> getCostAccountIdsByCalOrg(Set<Long> calOrgIds) {
        QFilter q = new QFilter("calorg", "in", calOrgIds).and("enable", "=", '1');
        DynamicObjectCollection costAccounts =
                QueryServiceHelper.query("cal_bd_costaccount", "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        if (costAccounts != null && !costAccounts.isEmpty()) {
            Set<Long> idset = new HashSet<Long>(16);
            Map<Long, Long> calorgCostAccountMap = new HashMap<Long, Long>(16);
            for (int i =0;i < costAccounts.size();i++){
                boolean ismainaccount = costAccounts.get(i).getBoolean("ismainaccount");
                Long costAccountId = costAccounts.get(i).getLong("id");
                Long calorgId = costAccounts.get(i).getLong("calorg");
                // A main account overwrites an earlier non-main entry, while a non-main account is
                // stored only when the organization has no entry yet. E.g. for org 5, rows 11
                // (non-main) then 12 (main) end as {5→12}, and rows 12 then 11 also stay {5→12}.
                if (ismainaccount){
                    calorgCostAccountMap.put(calorgId,costAccountId);
                }else {
                    if (!calorgCostAccountMap.containsKey(calorgId)){
                        calorgCostAccountMap.put(calorgId,costAccountId);
                    }
                }
            }
            for (Map.Entry<Long, Long> mapEntry : calorgCostAccountMap.entrySet()) {
                idset.add(mapEntry.getValue());
            }
            return idset;
        }
        return null;
    }
}
