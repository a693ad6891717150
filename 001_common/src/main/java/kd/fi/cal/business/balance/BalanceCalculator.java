/*
 * Refreshes the actual-cost balances after cost record entries changed. recompute first finds
 * which balance keys and periods the changed entries touch, and the earliest such period per key.
 * It then sums the actual cost in and out again for just those key-period pairs, per cost element
 * on the new model. rollForward loads the balance rows from the earliest period on and writes new
 * in/out for the changed periods. It carries the ending balance forward through every later row of
 * the key and saves them.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * Refreshes balances after the actual cost of cost records changed. For every balance key (the dimensions of
 * CalBalanceModelHelper; on the new model cal_bal also cost element and sub-element) and period that a changed
 * cost record entry falls in, the actual cost received and issued is summed again from the audited cost
 * records (cal_costrecord_subentity; per element from cal_costrecord_detail), and the balance carried from
 * that period on is rolled forward. Old model: cal_balance periodbegin/in/issue/endactualcost; new model:
 * cal_bal actualcost_in/_out/_bal. Quantities and standard costs are left as they are.
 */
public class BalanceCalculator {

    private static final Log LOG = LogFactory.getLog(BalanceCalculator.class);

    /** Refreshes the balances of the cost record entries (ids). */
    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum source) {
        // An empty or null id array does nothing.
        if (entryIds != null && entryIds.length > 0) {
            recompute(new QFilter("entry.id", QCP.in, entryIds), source);
        }
    }

    /** Refreshes the balances of the cost record entries the filter selects. */
    void recompute(QFilter changed, BalanceSourceEnum source) {
        LOG.info("BalanceCalculator refresh, source " + source);
        // The model decides both the balance entity and whether sums are split by cost element.
        boolean isNew = CalBalanceModelHelper.isNewBalance();
        List<String> dims = new ArrayList<>(CalBalanceModelHelper.getAllDimField());
        StringBuilder select = new StringBuilder("entry.id as eid,calbilltype,entry.actualcost as actualcost,"
                + "period.periodyear as py,period.periodnumber as pn");
        for (String dim : dims) {
            IDataEntityProperty prop = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity").findProperty(dim);
            // Dimensions on the entry need the "entry." prefix in the query, while header ones do
            // not. Each is aliased to its plain name so that key() can read both query rows and
            // balance rows by the same names.
            select.append(',').append(prop != null && prop.getParent() instanceof EntryType ? "entry." : "").append(dim).append(" as ").append(dim);
        }
        // Changed keys: key -> first changed period, and the changed key|period pairs.
        Map<String, Integer> firstPeriod = new HashMap<>(16);
        Set<String> changedPeriods = new HashSet<>(16);
        Set<Object> accts = new HashSet<>(16);
        Set<Object> materials = new HashSet<>(16);
        // costaccount and material are read through the aliases built from dims, and they bound
        // both later queries.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", select.toString(), changed.toArray())) {
            String key = key(row, dims);
            int period = row.getInt("py") * 100 + row.getInt("pn");
            // Keeps the earliest changed period per key, for example changes in periods 105 and
            // 103 leave 103.
            firstPeriod.merge(key, period, Math::min);
            changedPeriods.add(key + "#" + period);
            accts.add(row.get("costaccount"));
            materials.add(row.get("material"));
        }
        if (firstPeriod.isEmpty()) {
            return;
        }
        // Actual cost in / out per balance key and changed period, from all audited cost records there.
        QFilter sourceFilter = new QFilter("costaccount", QCP.in, accts).and("entry.material", QCP.in, materials)
                .and("billstatus", QCP.equals, "C").and("issplitcreate", QCP.equals, Boolean.FALSE);
        Map<String, BigDecimal[]> sums = new HashMap<>(16);
        Map<Long, String> entryKeys = new HashMap<>(16);
        // Only audited cost records (billstatus "C") that were not split-created count toward the
        // sums. The filter by account and material is wider than needed, so the loop below narrows
        // it to changed key-period pairs.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", select.toString(), sourceFilter.toArray())) {
            String keyPeriod = key(row, dims) + "#" + (row.getInt("py") * 100 + row.getInt("pn"));
            // Periods with no changed entry keep their stored in/out; only their balances are
            // rolled forward later.
            if (!changedPeriods.contains(keyPeriod)) {
                continue;
            }
            // Key layout is dims#period#direction, where 1 means an OUT bill and 0 anything else,
            // for example "5|0|#103#1".
            String entryKey = keyPeriod + "#" + ("OUT".equals(row.getString("calbilltype")) ? 1 : 0);
            if (isNew) {
                // On the new model the amount comes from the entry's cost element details, so only
                // the entry id is remembered here.
                entryKeys.put(row.getLong("eid"), entryKey);
            } else {
                add(sums, entryKey, row.getBigDecimal("actualcost"));
            }
        }
        if (isNew && !entryKeys.isEmpty()) {
            for (DynamicObject detail : QueryServiceHelper.query("cal_costrecord_detail", "entryid,costelement,costsubelement,actualcost",
                    new QFilter("entryid", QCP.in, entryKeys.keySet()).toArray())) {
                String[] parts = entryKeys.get(detail.getLong("entryid")).split("#");
                // parts hold dims, period and direction. The element and sub-element are placed
                // after the dims so the key matches the balance key built in rollForward, for
                // example "5|0|7|8|#103#0".
                add(sums, parts[0] + v(detail.get("costelement")) + "|" + v(detail.get("costsubelement")) + "#" + parts[1] + "#" + parts[2],
                        detail.getBigDecimal("actualcost"));
            }
        }
        rollForward(isNew, dims, firstPeriod, changedPeriods, sums, accts, materials);
    }

    private void rollForward(boolean isNew, List<String> dims, Map<String, Integer> firstPeriod, Set<String> changedPeriods,
            Map<String, BigDecimal[]> sums, Set<Object> accts, Set<Object> materials) {
        String in = isNew ? "actualcost_in" : "periodinactualcost";
        String out = isNew ? "actualcost_out" : "periodissueactualcost";
        String end = isNew ? "actualcost_bal" : "periodendactualcost";
        String fields = "period,endperiod," + String.join(",", dims) + "," + in + "," + out + "," + end
                + (isNew ? ",costelement,costsubelement" : ",periodbeginactualcost");
        // The earliest change of any key bounds the load; firstPeriod is never empty here.
        int first = firstPeriod.values().stream().min(Integer::compare).orElse(0);
        DynamicObject[] rows = BusinessDataServiceHelper.load(isNew ? "cal_bal" : "cal_balance", fields,
                new QFilter("costaccount", QCP.in, accts).and("material", QCP.in, materials).and("endperiod", QCP.large_equals, first).toArray());
        // Balance key (dimensions, on the new model + elements) -> its rows; and -> its dimension key.
        Map<String, List<DynamicObject>> byKey = new HashMap<>(16);
        Map<String, String> dimKeys = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String dimKey = key(row, dims);
            // On the new model each cost element and sub-element of a dimension key has its own
            // balance chain.
            String balKey = dimKey + (isNew ? v(row.get("costelement")) + "|" + v(row.get("costsubelement")) : "");
            byKey.computeIfAbsent(balKey, k -> new ArrayList<>(4)).add(row);
            dimKeys.put(balKey, dimKey);
        }
        List<DynamicObject> changedRows = new ArrayList<>(16);
        for (Map.Entry<String, List<DynamicObject>> group : byKey.entrySet()) {
            String dimKey = dimKeys.get(group.getKey());
            Integer from = firstPeriod.get(dimKey);
            // Balance keys whose dimensions had no change are left untouched.
            if (from == null) {
                continue;
            }
            // Ascending period order lets each row start from the previous row's ending balance.
            group.getValue().sort(Comparator.comparingInt(r -> r.getInt("period")));
            BigDecimal carried = null;
            for (DynamicObject row : group.getValue()) {
                int period = row.getInt("period");
                // Earlier rows are not changed; they only supply the carried ending balance.
                if (period < from) {
                    carried = nz(row.getBigDecimal(end));
                    continue;
                }
                BigDecimal inAmt = nz(row.getBigDecimal(in));
                BigDecimal outAmt = nz(row.getBigDecimal(out));
                // Without an earlier row, the opening is derived from the row's own stored values,
                // for example end 100, in 30 and out 10 give an opening of 80.
                BigDecimal begin = carried != null ? carried : nz(row.getBigDecimal(end)).subtract(inAmt).add(outAmt);
                if (changedPeriods.contains(dimKey + "#" + period)) {
                    String sumKey = group.getKey() + "#" + period + "#";
                    // A missing sum means no audited cost there, so the amount becomes zero.
                    inAmt = nz(sums.containsKey(sumKey + 0) ? sums.get(sumKey + 0)[0] : null);
                    outAmt = nz(sums.containsKey(sumKey + 1) ? sums.get(sumKey + 1)[0] : null);
                    row.set(in, inAmt);
                    row.set(out, outAmt);
                }
                if (!isNew) {
                    row.set("periodbeginactualcost", begin);
                }
                // For example, opening 80 with new in 50 and out 20 ends at 110, which becomes the
                // next row's opening.
                carried = begin.add(inAmt).subtract(outAmt);
                row.set(end, carried);
                // Every row from the first changed period on is saved, including rows whose values
                // did not change.
                changedRows.add(row);
            }
        }
        if (!changedRows.isEmpty()) {
            SaveServiceHelper.save(changedRows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Joins each dimension value followed by '|', for example two dimensions give "5|0|".
     */
    private static String key(DynamicObject row, List<String> dims) {
        StringBuilder key = new StringBuilder();
        for (String dim : dims) {
            key.append(v(row.get(dim))).append('|');
        }
        return key.toString();
    }

    /** Comparable text of a dimension value: a referenced object by its id, empty values as "0". */
    private static String v(Object value) {
        // Referenced objects compare by primary key, and null or blank values become "0", so both
        // count as the same value.
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        String text = plain == null ? "" : String.valueOf(plain).trim();
        return text.isEmpty() ? "0" : text;
    }

    private static void add(Map<String, BigDecimal[]> sums, String key, BigDecimal amount) {
        // computeIfAbsent creates the zero holder before get() reads it, so the first amount added
        // to a key starts from zero.
        sums.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO})[0] = sums.get(key)[0].add(nz(amount));
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
