package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Shown by material group: the total rows over the material rows (material not 0, so the group subtotals are not
 * counted twice), with the group levels 0. Grouped by period only the grand total (ranked 1/2, rows 0/0); otherwise
 * the period total (1/2), the year total (2/3) and the grand total (3/4) as in UnionGroupRowDataxTransform, rows and
 * group subtotals ranked 0/1. Ordered by period, then the ranks (descending when totals are shown on top).
 */
public class AddMaterialGroupTotalDataxTransform implements IDataTransform {

    private final StockGatherSumReportParam reportParam;
    private final ReportDataCtx ctx;

    public AddMaterialGroupTotalDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // Total rows carry 0 for every group level so that their columns match the detail and
        // subtotal rows in the union.
        StringBuilder mgZero = new StringBuilder();
        for (int i = 1; i <= reportParam.getHierarchylevel(); i++) {
            mgZero.append(",0L as mgid").append(i);
        }
        // With totals on top the ranks sort descending, so the higher-ranked total rows come
        // before the rows they sum.
        String order = reportParam.isTopSumRow() ? "year,month,periodnumber,ordercol desc,ordercol1 desc"
                : "year,month,periodnumber,ordercol,ordercol1";
        // Only material rows are summed; the group subtotals (material 0) would otherwise be
        // counted twice.
        DataSet materialRows = dataSet.copy().where("material <> 0");
        if (reportParam.isGroupByPeriod()) {
            String[] allKeys = cols("3");
            DataSet allTotal = UnionGroupRowDataxTransform.finish(UnionGroupRowDataxTransform.sumAll(
                    materialRows.groupBy(allKeys)), allKeys, materialRows.getRowMeta()).select(select("3", mgZero));
            String[] names = allTotal.getRowMeta().getFieldNames();
            // The rows are selected to the total's columns so that both parts line up in the
            // union.
            return UnionGroupRowDataxTransform.rank(dataSet.select(names), 0, 0)
                    .union(UnionGroupRowDataxTransform.rank(allTotal, 1, 2)).orderBy(order.split(","));
        }
        String[] periodKeys = cols("1");
        DataSet periodTotal = UnionGroupRowDataxTransform.finish(UnionGroupRowDataxTransform.sumAll(
                materialRows.groupBy(periodKeys)), periodKeys, materialRows.getRowMeta());
        // The year and grand totals are built from the period totals, not from the material rows.
        // Copies are used because periodTotal is selected again below.
        DataSet yearTotal = UnionGroupRowDataxTransform.getYearTotal(periodTotal.copy(), reportParam, ctx)
                .select(select("2", mgZero));
        DataSet allTotal = UnionGroupRowDataxTransform.getGrandTotal(periodTotal.copy(), cols("3"))
                .select(select("3", mgZero));
        periodTotal = periodTotal.select(select("1", mgZero));
        String[] names = periodTotal.getRowMeta().getFieldNames();
        // Every part is selected to the period total's columns so that the four parts line up in
        // the union.
        return UnionGroupRowDataxTransform.rank(dataSet.select(names), 0, 1)
                .union(UnionGroupRowDataxTransform.rank(periodTotal, 1, 2))
                .union(UnionGroupRowDataxTransform.rank(yearTotal.select(names), 2, 3))
                .union(UnionGroupRowDataxTransform.rank(allTotal.select(names), 3, 4)).orderBy(order.split(","));
    }

    private String[] cols(String sumType) {
        return BplatReportUtil.getGroupCols(sumType, reportParam, ctx).split(",");
    }

    private String[] select(String sumType, CharSequence mgZero) {
        return (BplatReportUtil.getFinalSelectFields(sumType, reportParam, ctx) + mgZero).split(",");
    }
}
