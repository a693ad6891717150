package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.PeriodTotalSumReduceGroupFunc;

/**
 * 本期合计: with "showtotal", one "total" row per period summing the subtotal twins ("period_all_copy") of all
 * materials; the twins are dropped either way.
 */
public class PeriodTotalSumTransform implements IDataXTransform {

    private String[] group;
    private String title;
    private StockDetailRptParam param;

    /**
     * ctx is accepted but not kept.
     */
    public PeriodTotalSumTransform(String[] group, String title, StockDetailRptParam param, ReportDataCtx ctx) {
        this.group = group;
        this.title = title;
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The twins are removed even when showtotal is off, so they never reach the result.
        DataSetX rows = srcData.filter("bizentityobject <> 'period_all_copy'");
        if (!param.isShowtotal()) {
            return rows;
        }
        // With showtotal the reduce function emits only the "total" row of each group.
        DataSetX copies = srcData.filter("bizentityobject = 'period_all_copy'");
        // The copies' own row meta is passed, and the total rows are appended after the remaining
        // rows.
        return rows.union(copies.groupBy(group).reduceGroup(new PeriodTotalSumReduceGroupFunc(copies.getRowMeta(), param, title)));
    }
}
