/*
 * Builds the grand total in two passes. The rows are first summed per period (year, month,
 * periodnumber), so the many dimension rows of one period become one row. The period rows are then
 * reduced with minP/maxP on periodnumber, so opening comes from the earliest period, closing from
 * the latest, and receipts and issues add up. The detail rows are then reshaped to the total's
 * columns so the two sets can be unioned, and ordercol/ordercol1 keep detail (0) and total (1)
 * apart in the order.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

/**
 * Without sum key columns: the detail rows get only the grand total row (when the report shows totals), made from the
 * per-period sums (opening of the first period, receipts and issues summed, closing of the last period), and the
 * rows are ordered by the display dimensions.
 */
public class DiffOrderSumKeyEmptyDataxTransform implements IDataTransform {

    private StockDiffGatherSumReportParam reportParam;
    private ReportDataCtx ctx;

    public DiffOrderSumKeyEmptyDataxTransform(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        String[] orders = StockDiffBplatReportUtil.getEmptySumKeyOrders(reportParam, ctx).split(",");
        // With totals off, ordercol and ordercol1 are still added, so the result has the same
        // columns in both branches.
        if (!reportParam.isShowtotalflag()) {
            return dataSet.addField("0", "ordercol").addField("0", "ordercol1").orderBy(orders);
        }
        // copy() lets the grouping consume its own copy while dataSet is still needed for the
        // detail rows below. For example, two materials in one period with openings 10 and 5 give
        // one period row with opening 15.
        GroupbyDataSet periodGrouped = dataSet.copy().groupBy(new String[] { "year", "month", "periodnumber" });
        for (String prefix : new String[] { "periodbegin", "periodin", "periodout", "periodend" }) {
            for (String suffix : DiffGroupByPeriodDataXTransform.SUFFIXES) {
                periodGrouped = periodGrouped.sum(prefix + suffix);
            }
        }
        // groupBy() with no columns makes one group over all periods. For example, a period with
        // begin 15 and end 20 and a later one with begin 20 and end 12 give begin 15 and end 12.
        GroupbyDataSet allGrouped = periodGrouped.finish().groupBy();
        for (String suffix : DiffGroupByPeriodDataXTransform.SUFFIXES) {
            allGrouped = allGrouped.minP("periodnumber", "periodbegin" + suffix, "periodbegin" + suffix)
                    .sum("periodin" + suffix).sum("periodout" + suffix)
                    .maxP("periodnumber", "periodend" + suffix, "periodend" + suffix);
        }
        DataSet allTotal = allGrouped.finish()
                .select(StockDiffBplatReportUtil.getAllTotalSelectFields(reportParam, ctx).split(","));
        // The total's field order is followed, and fields the detail rows lack become constant 0,
        // so the union lines up column by column.
        List<String> fields = new ArrayList<>(16);
        for (String field : allTotal.getRowMeta().getFieldNames()) {
            fields.add(dataSet.getRowMeta().hasField(field) ? field : "0 as " + field);
        }
        return dataSet.select(fields.toArray(new String[0])).addField("0", "ordercol").addField("0", "ordercol1")
                .union(allTotal.addField("1", "ordercol").addField("1", "ordercol1")).orderBy(orders);
    }
}
