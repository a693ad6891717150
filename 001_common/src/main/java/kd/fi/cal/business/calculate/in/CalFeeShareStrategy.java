package kd.fi.cal.business.calculate.in;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * New fee share: each fee share record (cal_feeshare_newrecord) shares its fee onto the cost record entries
 * of its non-main entries (entry.ismianbill false, entry.billentryid), each by the entry's share amount
 * (entry.shareamt), through fee-share cost adjust bills.
 */
public class CalFeeShareStrategy {

    private final List<DynamicObject> feeShareRecords;

    public CalFeeShareStrategy(List<DynamicObject> feeShareRecords) {
        this.feeShareRecords = feeShareRecords;
    }

    public void execute() {
        // Insertion order follows records and entries. srcbillentryid differs per entry, so no
        // entry's map collapses into another's.
        Set<Map<String, Object>> params = new LinkedHashSet<>(16);
        for (DynamicObject record : feeShareRecords) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // Main entries and zero or missing share amounts make no adjustment; negative
                // amounts are kept.
                if (entry.getBoolean("ismianbill") || entry.getBigDecimal("shareamt") == null
                        || entry.getBigDecimal("shareamt").signum() == 0) {
                    continue;
                }
                Map<String, Object> param = new HashMap<>(8);
                param.put("invbillentryid", entry.getLong("billentryid"));
                param.put("adjustamt", entry.getBigDecimal("shareamt"));
                // The expense item is optional; null is passed when absent.
                param.put("feeprojectid", entry.getDynamicObject("expenseitem") == null ? null : entry.getDynamicObject("expenseitem").getPkValue());
                param.put("srcbillid", record.getPkValue());
                param.put("srcbillentryid", entry.getPkValue());
                param.put("srcbizentityobject", "cal_feeshare_newrecord");
                params.add(param);
            }
        }
        // All records go in one call, so entries of one cost record share one adjust bill.
        new FeeShareCostAdjustBillHelper(params).createBill();
    }
}
