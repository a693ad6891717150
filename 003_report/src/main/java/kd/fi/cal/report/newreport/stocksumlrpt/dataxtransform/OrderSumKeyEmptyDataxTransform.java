package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Without sum key columns the rows are not merged: they are ordered by the display dimensions
 * (BplatReportUtil.getEmptySumKeyOrders) and, when the report shows totals, get one grand total row ("总计") made from
 * the per-period sums as in UnionGroupRowDataxTransform. ordercol/ordercol1 are 0/0 on the detail rows, 1/1 on the
 * total.
 */
public class OrderSumKeyEmptyDataxTransform implements IDataTransform {

    private final StockGatherSumReportParam reportParam;
    private final ReportDataCtx ctx;

    public OrderSumKeyEmptyDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        String[] orders = BplatReportUtil.getEmptySumKeyOrders(reportParam, ctx).split(",");
        if (!reportParam.isShowtotalflag()) {
            // Without totals there are only detail rows, all ranked 0/0.
            return UnionGroupRowDataxTransform.rank(dataSet, 0, 0).orderBy(orders);
        }
        DataSet periodTotal = UnionGroupRowDataxTransform
                .sumAll(dataSet.copy().groupBy(new String[] { "year", "month", "periodnumber" })).finish();
        // With no keys, one row is built over all periods: the opening of the first period and the
        // closing of the last.
        DataSet allTotal = UnionGroupRowDataxTransform.getGrandTotal(periodTotal, new String[0])
                .select(BplatReportUtil.getAllTotalSelectFields(reportParam, ctx).split(","));
        List<String> fields = new ArrayList<>(32);
        for (String field : allTotal.getRowMeta().getFieldNames()) {
            // Detail rows take the total's column list. Columns they lack become null, so the
            // union lines up column by column.
            fields.add(dataSet.getRowMeta().hasField(field) ? field : "null as " + field);
        }
        return UnionGroupRowDataxTransform.rank(dataSet.select(fields.toArray(new String[0])), 0, 0)
                .union(UnionGroupRowDataxTransform.rank(allTotal, 1, 1)).orderBy(orders);
    }
}
