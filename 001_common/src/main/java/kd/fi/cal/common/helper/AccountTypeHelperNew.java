package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Fills the calc range (calrange), account type (accounttype, 计价方法) and calc dimension
 * (caldimension) of cost record entries (cal_costrecord objects that carry costaccount, the header
 * dimensions and, on the entries, material and the entry dimensions).
 * <p>
 * A cost account's divide basis (dividebasis.dividebasis, a comma separated field list) splits its
 * records into calc ranges (cal_bd_calrange, enabled and audited). An entry row of a range holds one
 * combination of divide-basis values; a record whose values equal a row's belongs to that range.
 * A record that matches no row belongs to the account's range without rows. The range gives the
 * account type and calc dimension. Entries of records that reach no range are left unchanged.
 */
public class AccountTypeHelperNew {

    private final DynamicObject[] costRecords;

    public AccountTypeHelperNew(DynamicObject[] costRecords) {
        this.costRecords = costRecords;
    }

    public void handleCalRangeAccountType() {
        // One query runs per distinct account, however many records share it.
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            costAccountIds.add(costRecord.getLong("costaccount_id"));
        }
        // With no records there is no query and nothing changes.
        if (costAccountIds.isEmpty()) {
            return;
        }
        Map<Long, String[]> divideBasisMap = getDivideBasisMap(costAccountIds);
        Map<Long, List<DynamicObject>> rangeMap = getCalRangeMap(costAccountIds);
        for (DynamicObject costRecord : costRecords) {
            long costAccountId = costRecord.getLong("costaccount_id");
            List<DynamicObject> ranges = rangeMap.get(costAccountId);
            // An account without an enabled, audited range leaves its records' entries unchanged.
            if (ranges == null) {
                continue;
            }
            // Null when the account query returns no row for the id; then only a range without
            // rows can match.
            String[] divideBasis = divideBasisMap.get(costAccountId);
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                DynamicObject range = matchRange(ranges, divideBasis, costRecord, entry);
                if (range == null) {
                    continue;
                }
                // Both the object and its id are set, so readers of either field see the range.
                entry.set("calrange", range);
                entry.set("calrange_id", range.getPkValue());
                entry.set("accounttype", range.getString("accounttype"));
                DynamicObject calDimension = range.getDynamicObject("caldimension");
                entry.set("caldimension", calDimension);
                // A range without a calc dimension gives id 0 rather than null.
                entry.set("caldimension_id", calDimension == null ? 0L : calDimension.getPkValue());
            }
        }
    }

    /** Divide-basis fields per cost account. */
    private Map<Long, String[]> getDivideBasisMap(Set<Long> costAccountIds) {
        Map<Long, String[]> divideBasisMap = new HashMap<>(costAccountIds.size());
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "id,dividebasis.dividebasis",
                new QFilter("id", QCP.in, costAccountIds).toArray())) {
            String divideBasis = costAccount.getString("dividebasis.dividebasis");
            divideBasisMap.put(costAccount.getLong("id"),
                    StringUtils.isEmpty(divideBasis) ? new String[0] : divideBasis.split(","));
        }
        return divideBasisMap;
    }

    /** Enabled, audited calc ranges per cost account, the ones with entry rows first. */
    private Map<Long, List<DynamicObject>> getCalRangeMap(Set<Long> costAccountIds) {
        QFilter filter = new QFilter("costaccount", QCP.in, costAccountIds);
        filter.and("enable", QCP.equals, "1");
        // Ranges that are disabled or not yet audited are ignored.
        filter.and("status", QCP.equals, "C");
        Map<Long, List<DynamicObject>> rangeMap = new HashMap<>(costAccountIds.size());
        for (DynamicObject range : BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray()).values()) {
            List<DynamicObject> ranges = rangeMap.computeIfAbsent(range.getLong("costaccount.id"), k -> new ArrayList<>(4));
            if (range.getDynamicObjectCollection("entry").isEmpty()) {
                ranges.add(range);
            } else {
                // Ranges with rows go to the front, so they are tried before the range without
                // rows, which then acts as the fallback. Among several ranges without rows, the
                // first in load order is returned.
                ranges.add(0, range);
            }
        }
        return rangeMap;
    }

    private DynamicObject matchRange(List<DynamicObject> ranges, String[] divideBasis, DynamicObject costRecord,
            DynamicObject entry) {
        for (DynamicObject range : ranges) {
            if (range.getDynamicObjectCollection("entry").isEmpty()) {
                return range;
            }
            for (DynamicObject rangeRow : range.getDynamicObjectCollection("entry")) {
                if (divideBasis != null && matchRow(rangeRow, divideBasis, costRecord, entry)) {
                    return range;
                }
            }
        }
        return null;
    }

    private boolean matchRow(DynamicObject rangeRow, String[] divideBasis, DynamicObject costRecord,
            DynamicObject entry) {
        // An empty divide basis matches any row, so the first range with rows then takes every
        // entry.
        for (String field : divideBasis) {
            // A divide-basis field lives on the record entry or, failing that, on the record header.
            DynamicObject holder = entry.getDataEntityType().getProperties().containsKey(field) ? entry : costRecord;
            // An empty row value matches an empty record value, since both become null.
            if (!Objects.equals(idOf(rangeRow.get(field)), idOf(holder.get(field)))) {
                return false;
            }
        }
        return true;
    }

    /** Base data compare by id; ids and plain values by their text. */
    private static String idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Base data with id 5 and the value 5, as a Long or as "5", compare equal, since all
        // become "5".
        return value == null ? null : value.toString();
    }
}
