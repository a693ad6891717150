/*
 * Works in stages on copies of one data set. Detail rows are grouped by the sum-key columns of
 * sumType "0" into subtotals, and each further total is grouped from an earlier total, not from
 * the detail rows, so the way quantity is counted in the subtotals carries upward. groupCols and
 * finalSelect turn a sumType code into the grouping and output columns from
 * StockDiffBplatReportUtil. finish adds the unit choice to every grouping. Year totals also add
 * year-to-date values read through getYearBegin. union stacks all sets with their rank columns and
 * applies the report order.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

/**
 * Adds the sum rows when sum key columns are chosen: the subtotal per sum key and period ("0"), and either only the
 * grand total (grouped by period) or the period total ("1"), the year total ("2", receipts and issues of the year
 * including the year-to-date values of the opening bills or balances) and the grand total ("3", opening of the first
 * period, closing of the last, receipts balancing them). ordercol/ordercol1 rank the row kinds for the order.
 */
public class DiffUnionGroupRowDataxTransform implements IDataTransform {

    private static final String[] SUFFIXES = DiffGroupByPeriodDataXTransform.SUFFIXES;

    private StockDiffGatherSumReportParam reportParam;
    private ReportDataCtx ctx;

    public DiffUnionGroupRowDataxTransform(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // copy() keeps dataSet usable as the detail rows after the subtotal grouping consumes its
        // own copy.
        DataSet subTotal = dataSet.copy();
        GroupbyDataSet grouped = subTotal.groupBy(groupCols("0"));
        if (reportParam.isShowdetail()) {
            // one row per cost element: the quantity counts once, amounts add up
            for (String suffix : SUFFIXES) {
                for (String prefix : new String[] { "periodbegin", "periodin", "periodout", "periodend" }) {
                    grouped = "qty".equals(suffix) ? grouped.max(prefix + suffix) : grouped.sum(prefix + suffix);
                }
            }
            // In the detail view only rows with a nonzero standard or difference amount stay as
            // detail rows, and they take the util's no-qty field list.
            dataSet = dataSet.filter("periodbeginstandardamount <> 0 or periodbegindifferamount <> 0 or periodinstandardamount <> 0"
                    + " or periodindifferamount <> 0 or periodoutstandardamount <> 0 or periodoutdifferamount <> 0")
                    .select(StockDiffBplatReportUtil.getFinalSelectFieldsWithNoQty(reportParam, ctx).split(","));
        } else {
            grouped = sumAll(grouped);
        }
        subTotal = finish(grouped).select(finalSelect("0"));
        // The detail rows take exactly the subtotal's field names, so the unions below line up
        // column by column.
        dataSet = dataSet.select(subTotal.getRowMeta().getFieldNames());
        if (reportParam.isGroupByPeriod()) {
            // When grouping by period only a grand total is built, summed straight from the
            // subtotals. It is passed as the first total, so it gets ordercol 1 and ordercol1 2,
            // and the two null slots are skipped.
            DataSet allTotal = finish(sumAll(subTotal.copy().groupBy(groupCols("3")))).select(finalSelect("3"));
            return union(dataSet, subTotal, allTotal, null, null);
        }
        // Period totals are summed from the subtotals, not from the detail rows, so in the detail
        // view each quantity still counts once per subtotal.
        DataSet periodTotal = finish(sumAll(subTotal.copy().groupBy(groupCols("1")))).select(finalSelect("1"));
        // Year rows sum only receipts and issues; opening and closing are set to 0 further down,
        // since a year row has no single opening or closing period.
        GroupbyDataSet yearGrouped = periodTotal.copy().groupBy(groupCols("2"));
        for (String suffix : SUFFIXES) {
            yearGrouped = yearGrouped.sum("periodin" + suffix).sum("periodout" + suffix);
        }
        DataSet yearTotal = finish(yearGrouped);
        // The year-to-date values are added after grouping, so they are counted once per year row.
        // For example, a year row with periodinqty 30 and a year-to-date inqty of 5 ends with 35.
        yearTotal = yearTotal.map(new YearBeginMapFunction(yearTotal.getRowMeta(), getYearBegin()));
        yearTotal = yearTotal.addField("0", "periodbeginqty").addField("0", "periodbeginamount")
                .addField("0", "periodbegindifferamount").addField("0", "periodbeginstandardamount")
                .addField("0", "periodendqty").addField("0", "periodendamount").addField("0", "periodenddifferamount")
                .addField("0", "periodendstandardamount").select(finalSelect("2"));
        // minP/maxP on periodnumber take opening from the lowest period and closing from the
        // highest. periodin is not aggregated here; it is derived below.
        GroupbyDataSet allGrouped = periodTotal.copy().groupBy(groupCols("3"));
        for (String suffix : SUFFIXES) {
            allGrouped = allGrouped.minP("periodnumber", "periodbegin" + suffix, "periodbegin" + suffix)
                    .sum("periodout" + suffix).maxP("periodnumber", "periodend" + suffix, "periodend" + suffix);
        }
        DataSet allTotal = finish(allGrouped);
        // Receipts are derived so the total balances: begin 100, out 40 and end 90 give in = 90 +
        // 40 - 100 = 30.
        for (String suffix : SUFFIXES) {
            allTotal = allTotal.addField("periodend" + suffix + "+periodout" + suffix + "-periodbegin" + suffix,
                    "periodin" + suffix);
        }
        allTotal = allTotal.select(finalSelect("3"));
        return union(dataSet, subTotal, periodTotal, yearTotal, allTotal);
    }

    private String[] groupCols(String sumType) {
        return StockDiffBplatReportUtil.getGroupCols(sumType, reportParam, ctx).split(",");
    }

    private String[] finalSelect(String sumType) {
        return StockDiffBplatReportUtil.getFinalSelectFields(sumType, reportParam, ctx).split(",");
    }

    private static GroupbyDataSet sumAll(GroupbyDataSet grouped) {
        for (String prefix : new String[] { "periodbegin", "periodin", "periodout", "periodend" }) {
            for (String suffix : SUFFIXES) {
                grouped = grouped.sum(prefix + suffix);
            }
        }
        return grouped;
    }

    /** The unit follows the row with the highest quantity precision. */
    private static DataSet finish(GroupbyDataSet grouped) {
        // The maximum qtyprecision is kept as well, and maxP picks baseunit from a row that has
        // that precision.
        return grouped.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
    }

    /** Rows ranked 0/0 detail, 0/1 subtotal, then the totals in the order given. */
    private DataSet union(DataSet detail, DataSet subTotal, DataSet t1, DataSet t2, DataSet t3) {
        // Ranks: detail 0/0, subtotal 0/1, then the totals by slot, 1/2, 2/3 and 3/4. In the full
        // path these are period, year and grand total.
        DataSet result = detail.addField("0", "ordercol").addField("0", "ordercol1")
                .union(subTotal.addField("0", "ordercol").addField("1", "ordercol1"));
        DataSet[] totals = { t1, t2, t3 };
        for (int i = 0; i < totals.length; i++) {
            // Null slots are skipped, so the group-by-period path adds only its grand total.
            if (totals[i] != null) {
                result = result.union(totals[i].addField(String.valueOf(i + 1), "ordercol")
                        .addField(String.valueOf(i + 2), "ordercol1"));
            }
        }
        return result.orderBy(StockDiffBplatReportUtil.getOrders(reportParam, ctx).split(","));
    }

    /**
     * Year-to-date receipts and issues recorded before the start (opening bills for the new balance, otherwise the
     * balances), per year: in qty, in actual cost, in difference, in standard cost, then the same for issues.
     */
    private HashMap<Integer, BigDecimal[]> getYearBegin() {
        DataSet yearBegin;
        boolean newBalance = reportParam.isNewBalanceFlag();
        // From opening bills, actual cost is cost plus cost difference. Standard cost takes the
        // cost only when the cost account has standard cost enabled or the account type is 'D',
        // and 0 otherwise.
        if (newBalance) {
            yearBegin = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_initbill", "period.periodyear as year,"
                    + "entryentity.yearinqty as yearinqty,entryentity.yearincost + entryentity.yearincostdiff as yearinactualcost,"
                    + "entryentity.yearincostdiff as yearincostdiff,case when costaccount.enablestandardcost = '1' or entryentity.accounttype = 'D' "
                    + "then entryentity.yearincost else 0 end as yearinstandradcost,"
                    + "entryentity.yearissueqty as yearissueqty,entryentity.yearissuecost + entryentity.yearissuecostdiff as yearissueactualcost,"
                    + "entryentity.yearissuecostdiff as yearissuecostdiff,case when costaccount.enablestandardcost = '1' or entryentity.accounttype = 'D' "
                    + "then entryentity.yearissuecost else 0 end as yearissuestandradcost",
                    new QFilter[] { StockDiffBplatReportUtil.getInitBillFilter(reportParam, true) }, null);
        } else {
            yearBegin = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance",
                    "year,yearinqty,yearinactualcost,yearincostdiff,yearinstandradcost,yearissueqty,yearissueactualcost,"
                            + "yearissuecostdiff,yearissuestandradcost",
                    new QFilter[] { StockDiffBplatReportUtil.getFilter(reportParam, true, false) }, null);
        }
        // This order must match TARGETS in YearBeginMapFunction index for index; reordering one
        // without the other adds values to the wrong columns.
        String[] fields = { "yearinqty", "yearinactualcost", "yearincostdiff", "yearinstandradcost", "yearissueqty",
                "yearissueactualcost", "yearissuecostdiff", "yearissuestandradcost" };
        HashMap<Integer, BigDecimal[]> result = new HashMap<>(4);
        for (Row row : yearBegin) {
            // One zeroed array per year. Rows of the same year add into it, and null values leave
            // the running sum unchanged.
            BigDecimal[] sums = result.computeIfAbsent(row.getInteger("year"), k -> new BigDecimal[] { BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO });
            for (int i = 0; i < fields.length; i++) {
                BigDecimal value = row.getBigDecimal(fields[i]);
                sums[i] = value == null ? sums[i] : sums[i].add(value);
            }
        }
        return result;
    }

    /** Adds the year-to-date values of the row's year to its receipts and issues. */
    private static class YearBeginMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private static final String[] TARGETS = { "periodinqty", "periodinamount", "periodindifferamount",
                "periodinstandardamount", "periodoutqty", "periodoutamount", "periodoutdifferamount",
                "periodoutstandardamount" };

        private RowMeta rowMeta;
        private HashMap<Integer, BigDecimal[]> yearBegin;

        YearBeginMapFunction(RowMeta rowMeta, HashMap<Integer, BigDecimal[]> yearBegin) {
            this.rowMeta = rowMeta;
            this.yearBegin = yearBegin;
        }

        @Override
        public Object[] map(Row row) {
            // The values are copied into a new array, so the input row is not changed.
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            BigDecimal[] add = yearBegin.get(row.getInteger("year"));
            // Years with no year-to-date entry pass through unchanged. A null target counts as 0
            // before the addition.
            if (add != null) {
                for (int i = 0; i < TARGETS.length; i++) {
                    int idx = rowMeta.getFieldIndex(TARGETS[i]);
                    BigDecimal value = row.getBigDecimal(TARGETS[i]);
                    values[idx] = (value == null ? BigDecimal.ZERO : value).add(add[i]);
                }
            }
            return values;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
