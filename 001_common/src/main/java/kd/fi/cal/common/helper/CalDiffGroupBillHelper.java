package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Difference merge bills (cal_costdiffgroupbill), which merge entries of standard cost difference bills
 * and take their vouchers.
 */
public class CalDiffGroupBillHelper {

    /** Whether difference bills are merged (costing setting cal_setting.isgroupdiff). */
    public static boolean getIsgroupdiff() {
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        // A missing setting object counts as off.
        return setting != null && setting.getBoolean("isgroupdiff");
    }

    /**
     * Difference bills that already have a voucher, their own or one of a merge bill they belong to.
     *
     * @param diffGroupIdSet          merge bill ids
     * @param diffBillAndGroupBillMap difference bill id -> ids of its merge bills
     */
    public Set<Long> getHasVoucherDiffBill(Set<Long> diffGroupIdSet, Map<Long, Set<Long>> diffBillAndGroupBillMap) {
        Set<Long> hasVoucherDiffBillIds = new HashSet<>(16);
        // Without difference bills no query runs and the set is empty.
        if (diffBillAndGroupBillMap == null || diffBillAndGroupBillMap.isEmpty()) {
            return hasVoucherDiffBillIds;
        }
        Set<Long> voucherGroupIds = new HashSet<>(16);
        // Without merge bill ids only the bills' own voucher flag is checked.
        if (diffGroupIdSet != null && !diffGroupIdSet.isEmpty()) {
            QFilter groupFilter = new QFilter("id", "in", diffGroupIdSet).and(new QFilter("isvoucher", "=", true));
            for (DynamicObject groupBill : QueryServiceHelper.query("cal_costdiffgroupbill", "id", groupFilter.toArray())) {
                voucherGroupIds.add(groupBill.getLong("id"));
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : diffBillAndGroupBillMap.entrySet()) {
            for (Long groupId : entry.getValue()) {
                if (voucherGroupIds.contains(groupId)) {
                    hasVoucherDiffBillIds.add(entry.getKey());
                    // One merge bill with a voucher is enough, e.g. bill 10 in merge bills 100 and
                    // 101, only 101 with a voucher: 10 is returned.
                    break;
                }
            }
        }
        // A bill's own voucher counts whether or not any of its merge bills has one.
        QFilter billFilter = new QFilter("id", "in", diffBillAndGroupBillMap.keySet()).and(new QFilter("isvoucher", "=", true));
        for (DynamicObject diffBill : QueryServiceHelper.query("cal_stdcostdiffbill", "id", billFilter.toArray())) {
            hasVoucherDiffBillIds.add(diffBill.getLong("id"));
        }
        return hasVoucherDiffBillIds;
    }
}
