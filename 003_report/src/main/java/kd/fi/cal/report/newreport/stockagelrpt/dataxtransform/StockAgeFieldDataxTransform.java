package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * Base of the stock age source-block transforms. A block maps its source values under these report columns:
 * accounttype (the pricing method, 'D' standard cost), baseqty (the quantity), actualcost and standardcost (the
 * costs; init bills put their amount in actualcost), costdiff (balances, init bills), adjustamt, biztype, difftype
 * and createtype (adjustment and difference bills), calbilltype (cost records), costaccount and calorg; entryid keeps
 * the entries of one bill apart. The transform replaces them by the report's signed measures baseqty, actualqty,
 * standardbaseqty, actualamount and standardamount (actual and standard parts split by accounttype), tags the rows
 * with unionflag (0 rows aged by date, 1 stock at the end date, 2 the same for the costing range prices; see
 * BuildSumDataTransform) and datatype (the source entity), sets currency and amtprecision from the cost account, and
 * takes each entry once: rows equal in every other column (the cost element rows of one entry) keep the quantity
 * and add up the amounts.
 */
abstract class StockAgeFieldDataxTransform implements IDataXTransform {

    private static final String[] QTY_COLS = {"baseqty", "actualqty", "standardbaseqty"};
    private static final String[] AMOUNT_COLS = {"actualamount", "standardamount"};
    private static final Set<String> SOURCE_COLS = Set.of("actualcost", "standardcost", "costdiff", "adjustamt",
            "biztype", "difftype", "createtype");

    protected final StockAgeReportBplatParam reportParam;
    private final String dataType;
    private final int unionFlag;

    protected StockAgeFieldDataxTransform(StockAgeReportBplatParam reportParam, String dataType, int unionFlag) {
        this.reportParam = reportParam;
        this.dataType = dataType;
        this.unionFlag = unionFlag;
    }

    /** Expressions of baseqty, actualqty, standardbaseqty, actualamount and standardamount, in this order. */
    protected abstract String[] measures();

    /** The rows that count; all of them unless a block says otherwise. */
    protected DataSetX filter(DataSetX srcData) {
        return srcData;
    }

    /** Condition true for rows of accounting orgs whose standard cost includes the cost differences. */
    protected String containDiffer() {
        Set<Long> orgs = reportParam.getContainDifferTrueCalOrgIdSet();
        return orgs == null || orgs.isEmpty() ? "1 = 0" : new QFilter("calorg", "in", orgs).toString();
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DataSetX data = filter(srcData);
        List<String> fields = Arrays.asList(data.getRowMeta().getFieldNames());
        Map<String, String> exprs = new LinkedHashMap<>(16);
        String[] measures = measures();
        for (int i = 0; i < measures.length; i++) {
            // The first three measures map to quantity columns and the rest to amount columns; for
            // example, index 3 becomes actualamount. So measures() must return at most five
            // expressions, in the documented order.
            exprs.put(i < QTY_COLS.length ? QTY_COLS[i] : AMOUNT_COLS[i - QTY_COLS.length], measures[i]);
        }
        // unionflag and datatype are constants of the block. They become group keys, so rows of
        // different blocks never merge.
        exprs.put("unionflag", String.valueOf(unionFlag));
        exprs.put("datatype", "'" + dataType + "'");
        // 本位币及金额精度取自成本账簿
        Map<Long, Integer> precisions = new LinkedHashMap<>(16);
        // An account whose currency has no known precision gets no entry. Its rows keep the
        // block's amtprecision, or 0 if the block has none.
        reportParam.getCostAccountCurrencyMap().forEach((account, currency) -> {
            Integer precision = reportParam.getCurrencyAmtprecisionMap().get(currency);
            if (precision != null) {
                precisions.put(account, precision);
            }
        });
        putByCostAccount(exprs, "currency", reportParam.getCostAccountCurrencyMap(), fields);
        putByCostAccount(exprs, "amtprecision", precisions, fields);

        List<String> items = new ArrayList<>(fields.size() + exprs.size());
        List<String> keys = new ArrayList<>(fields.size() + exprs.size());
        for (String field : fields) {
            // Source columns and columns that an expression replaces are left out. Every column
            // that stays is a group key.
            if (!exprs.containsKey(field) && !SOURCE_COLS.contains(field)) {
                items.add(field);
                keys.add(field);
            }
        }
        exprs.forEach((col, expr) -> {
            items.add(expr + " as " + col);
            // Quantities and amounts are the aggregated values. Every other derived column
            // (unionflag, datatype, currency, amtprecision) joins the keys.
            if (!Arrays.asList(QTY_COLS).contains(col) && !Arrays.asList(AMOUNT_COLS).contains(col)) {
                keys.add(col);
            }
        });
        GroupbyDataSetX grouped = data.select(items.toArray(new String[0])).groupBy(keys.toArray(new String[0]));
        for (String qty : QTY_COLS) {
            // Max, not sum, for quantities: the cost element rows of one entry repeat the entry's
            // quantity. For example, two element rows with qty 5 and amounts 3 and 4 give qty 5
            // and amount 7.
            grouped = grouped.max(qty);
        }
        for (String amount : AMOUNT_COLS) {
            grouped = grouped.sum(amount);
        }
        return grouped;
    }

    /** Looks the column's value up by the row's cost account; other accounts keep the block's value. */
    private static void putByCostAccount(Map<String, String> exprs, String col, Map<Long, ?> values, List<String> fields) {
        // Without values the column stays as the block gives it.
        if (values == null || values.isEmpty()) {
            return;
        }
        StringBuilder expr = new StringBuilder("case");
        // Account ids get the L suffix so they compare as longs. A Long value such as a currency
        // id gets it too, while an Integer precision does not. For example, {100: 2} gives "case
        // when costaccount = 100L then 2 else amtprecision end".
        values.forEach((account, value) -> expr.append(" when costaccount = ").append(account).append("L then ")
                .append(value).append(value instanceof Long ? "L" : ""));
        // Falls back to 0 when the block has no such column.
        exprs.put(col, expr.append(" else ").append(fields.contains(col) ? col : "0").append(" end").toString());
    }
}
