package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * With sum key columns: adds the subtotal per sum key and period ("小计"), then either only the grand total (grouped
 * by period) or the period total, the year total (receipts and issues of the year, plus the year-to-date values of the
 * initial bills) and the grand total (opening of the first period, closing of the last, receipts and issues summed).
 * ordercol/ordercol1 rank the rows: detail 0/0, subtotal 0/1, period total 1/2, year total 2/3, grand total 3/4
 * (grand total 1/2 when grouped by period); the rows are then ordered by BplatReportUtil.getOrders.
 */
public class UnionGroupRowDataxTransform implements IDataTransform {

    private static final String[] YEAR_BEGIN_FIELDS = { "yearinqty", "yearincost", "yearissueqty", "yearissuecost" };

    private final StockGatherSumReportParam reportParam;
    private final ReportDataCtx ctx;

    public UnionGroupRowDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // getGroupCols("0") runs first: it takes a material group added by the report off the show keys, which the
        // selects below read.
        String[] subKeys = cols("0");
        // The copy is needed because dataSet itself is selected again when the detail rows are
        // ranked.
        DataSet subTotal = finish(sumAll(dataSet.copy().groupBy(subKeys)), subKeys, dataSet.getRowMeta())
                .select(select("0"));
        // Every later block is selected down to these subtotal columns so that each union lines
        // up.
        String[] names = subTotal.getRowMeta().getFieldNames();
        // subTotal is copied because it is grouped again for the period or grand total.
        DataSet result = rank(dataSet.select(names), 0, 0).union(rank(subTotal.copy(), 0, 1));
        if (reportParam.isGroupByPeriod()) {
            String[] allKeys = cols("3");
            // Grouped by period, the grand total sums the subtotals, including their opening and
            // closing columns. It does not use getGrandTotal's first-period and last-period rule.
            DataSet allTotal = finish(sumAll(subTotal.groupBy(allKeys)), allKeys, subTotal.getRowMeta())
                    .select(select("3"));
            return result.union(rank(allTotal.select(names), 1, 2))
                    .orderBy(BplatReportUtil.getOrders(reportParam, ctx).split(","));
        }
        String[] periodKeys = cols("1");
        // This is the last use of subTotal, so it takes no copy.
        DataSet periodTotal = finish(sumAll(subTotal.groupBy(periodKeys)), periodKeys, subTotal.getRowMeta())
                .select(select("1"));
        // periodTotal feeds the year total, the grand total and the final select, so each consumer
        // takes a copy.
        DataSet yearTotal = getYearTotal(periodTotal.copy(), reportParam, ctx).select(select("2"));
        DataSet allTotal = getGrandTotal(periodTotal.copy(), cols("3")).select(select("3"));
        return result.union(rank(periodTotal.select(names), 1, 2)).union(rank(yearTotal.select(names), 2, 3))
                .union(rank(allTotal.select(names), 3, 4))
                .orderBy(BplatReportUtil.getOrders(reportParam, ctx).split(","));
    }

    private String[] cols(String sumType) {
        return BplatReportUtil.getGroupCols(sumType, reportParam, ctx).split(",");
    }

    private String[] select(String sumType) {
        return BplatReportUtil.getFinalSelectFields(sumType, reportParam, ctx).split(",");
    }

    static DataSet rank(DataSet dataSet, int ordercol, int ordercol1) {
        // The ranks are constant expressions. For example, rank(ds, 2, 3) adds ordercol 2 and
        // ordercol1 3 to every row.
        return dataSet.addField(String.valueOf(ordercol), "ordercol").addField(String.valueOf(ordercol1), "ordercol1");
    }

    static GroupbyDataSet sumAll(GroupbyDataSet grouped) {
        for (String prefix : new String[] { "periodbegin", "periodin", "periodout", "periodend" }) {
            // Each of the eight columns is summed: qty and amount for begin, in, out and end.
            grouped = grouped.sum(prefix + "qty").sum(prefix + "amount");
        }
        return grouped;
    }

    /** The unit follows the row with the highest quantity precision (unless they are keys or absent). */
    static DataSet finish(GroupbyDataSet grouped, String[] keys, RowMeta rowMeta) {
        List<String> keyList = Arrays.asList(keys);
        // Precision and unit are aggregated only when present and not a key. maxP takes baseunit
        // from the row with the highest precision: precision 2 with unit A and precision 4 with
        // unit B give 4 and B.
        if (rowMeta.hasField("qtyprecision") && !keyList.contains("qtyprecision")) {
            grouped = grouped.max("qtyprecision");
            if (rowMeta.hasField("baseunit") && !keyList.contains("baseunit")) {
                grouped = grouped.maxP("qtyprecision", "baseunit");
            }
        }
        return grouped.finish();
    }

    /**
     * Per key of the year total (getGroupCols("2")): receipts and issues of the period totals summed, plus the
     * year-to-date receipts and issues of the initial bills of that year; opening and closing are 0.
     */
    static DataSet getYearTotal(DataSet periodTotal, StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        String[] keys = BplatReportUtil.getGroupCols("2", reportParam, ctx).split(",");
        RowMeta rowMeta = periodTotal.getRowMeta();
        // Opening and closing are not summed here. They are set to 0 further down.
        DataSet yearTotal = finish(periodTotal.groupBy(keys).sum("periodinqty").sum("periodinamount")
                .sum("periodoutqty").sum("periodoutamount"), keys, rowMeta);
        List<String> joinKeys = new ArrayList<>(3);
        for (String key : keys) {
            // The init bill query yields only these columns, so any other year-total key is left
            // out of the join.
            if ("costaccount".equals(key) || "calorg".equals(key) || "year".equals(key)) {
                joinKeys.add(key);
            }
        }
        GroupbyDataSet initGrouped = QueryServiceHelper.queryDataSet(UnionGroupRowDataxTransform.class.getName(),
                "cal_initbill", "costaccount,calorg,period.periodyear as year,entryentity.yearinqty as yearinqty,"
                        + "entryentity.yearincost as yearincost,entryentity.yearissueqty as yearissueqty,"
                        + "entryentity.yearissuecost as yearissuecost",
                new QFilter[] { BplatReportUtil.getInitBillFilter(reportParam, reportParam.isNewBalanceFlag()) }, null)
                .groupBy(joinKeys.toArray(new String[0]));
        for (String field : YEAR_BEGIN_FIELDS) {
            initGrouped = initGrouped.sum(field);
        }
        // A LEFT join keeps year totals that have no init bill. Their year fields are null and
        // count as 0 below.
        JoinDataSet join = yearTotal.join(initGrouped.finish(), JoinType.LEFT);
        for (String key : joinKeys) {
            join = join.on(key, key);
        }
        String[] yearFields = yearTotal.getRowMeta().getFieldNames();
        DataSet joined = join.select(yearFields, YEAR_BEGIN_FIELDS).finish();
        String[][] adds = { { "periodinqty", "yearinqty" }, { "periodinamount", "yearincost" },
                { "periodoutqty", "yearissueqty" }, { "periodoutamount", "yearissuecost" } };
        List<String> items = new ArrayList<>(yearFields.length + 4);
        for (String field : yearFields) {
            String item = field;
            for (String[] add : adds) {
                if (add[0].equals(field)) {
                    // For example, periodinqty 30 plus yearinqty 12 gives 42. A null yearinqty
                    // leaves 30.
                    item = field + " + case when " + add[1] + " is null then 0 else " + add[1] + " end as " + field;
                }
            }
            items.add(item);
        }
        for (String field : new String[] { "periodbeginqty", "periodbeginamount", "periodendqty", "periodendamount" }) {
            items.add("0 as " + field);
        }
        return joined.select(items.toArray(new String[0]));
    }

    /**
     * Grand total of the period totals per key: opening of the earliest period, receipts and issues summed, closing of
     * the latest period.
     */
    static DataSet getGrandTotal(DataSet periodTotal, String[] keys) {
        RowMeta rowMeta = periodTotal.getRowMeta();
        // With no keys, the whole set forms one group.
        GroupbyDataSet grouped = keys.length == 0 ? periodTotal.groupBy() : periodTotal.groupBy(keys);
        // Opening comes from the smallest periodnumber and closing from the largest. Periods
        // 202401 (opening 10, closing 20) and 202403 (opening 25, closing 40) give opening 10 and
        // closing 40.
        grouped = grouped.minP("periodnumber", "periodbeginqty", "periodbeginqty")
                .minP("periodnumber", "periodbeginamount", "periodbeginamount")
                .sum("periodinqty").sum("periodinamount").sum("periodoutqty").sum("periodoutamount")
                .maxP("periodnumber", "periodendqty", "periodendqty")
                .maxP("periodnumber", "periodendamount", "periodendamount");
        return finish(grouped, keys, rowMeta);
    }
}
