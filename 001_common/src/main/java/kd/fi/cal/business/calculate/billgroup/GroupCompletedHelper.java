package kd.fi.cal.business.calculate.billgroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Transfer "completed" flag (islastentry) of business bill entries, on the cal bills and on the business
 * group record (cal_bizgrouprecord, one entry per cal bill entry: calentryid, islastentry).
 */
public class GroupCompletedHelper {

    public static Set<Long> updateCalBill(Long bizEntryId, boolean isCompleted, DynamicObject[] calBills) {
        return updateCalBill(Collections.singleton(bizEntryId), isCompleted, calBills);
    }

    /**
     * Sets islastentry on the entries of the loaded cal bills that come from the business entries, saves
     * the bills and returns the ids of the entries set.
     */
    public static Set<Long> updateCalBill(Set<Long> bizEntryIds, boolean isCompleted, DynamicObject[] calBills) {
        Set<Long> calEntryIds = new HashSet<>(16);
        for (DynamicObject calBill : calBills) {
            for (DynamicObject entry : calBill.getDynamicObjectCollection("entry")) {
                // Entries from other business entries keep their flag.
                if (bizEntryIds.contains(entry.getLong("bizbillentryid"))) {
                    entry.set("islastentry", isCompleted);
                    calEntryIds.add(entry.getLong("id"));
                }
            }
        }
        // All bills passed in are saved, including those with no matching entry.
        if (calBills.length > 0) {
            SaveServiceHelper.save(calBills);
        }
        return calEntryIds;
    }

    /** Marks the group record entries of these cal bill entries completed / not completed. */
    public static void updateGroupRecord(Set<Long> trueCalEntryIds, Set<Long> falseCalEntryIds) {
        // An id in both sets ends up completed, since the true set is checked.
        Set<Long> all = new HashSet<>(16);
        if (trueCalEntryIds != null) {
            all.addAll(trueCalEntryIds);
        }
        if (falseCalEntryIds != null) {
            all.addAll(falseCalEntryIds);
        }
        if (all.isEmpty()) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_bizgrouprecord", "entryentity.calentryid,entryentity.islastentry",
                new QFilter("entryentity.calentryid", QCP.in, all).toArray());
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                long calEntryId = entry.getLong("calentryid");
                // A loaded record can hold entries of other cal entries; those are left unchanged.
                if (all.contains(calEntryId)) {
                    entry.set("islastentry", trueCalEntryIds != null && trueCalEntryIds.contains(calEntryId));
                }
            }
        }
        if (records.length > 0) {
            SaveServiceHelper.save(records);
        }
    }
}
