package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

/**
 * "Group by period" off the period dimension: one row per other dimension over the whole range, opening values of
 * the earliest period, receipts and issues summed, closing values of the latest period; the period column shows
 * "start-end" and year and month are 0.
 */
public class DiffGroupByPeriodDataXTransform implements IDataTransform {

    static final String[] SUFFIXES = { "qty", "amount", "differamount", "standardamount" };

    private ReportDataCtx ctx;
    private StockDiffGatherSumReportParam reportParam;

    public DiffGroupByPeriodDataXTransform(ReportDataCtx ctx, StockDiffGatherSumReportParam reportParam) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        GroupbyDataSet grouped = dataSet
                .groupBy(StockDiffBplatReportUtil.getGroupIsGroupByPeriodStr(reportParam, ctx).split(","));
        for (String suffix : SUFFIXES) {
            // minP and maxP take the value from the row with the smallest or largest periodnumber.
            // For periods 202401 to 202403, opening comes from 202401 and closing from 202403,
            // while receipts and issues add up over all three.
            grouped = grouped.minP("periodnumber", "periodbegin" + suffix, "periodbegin" + suffix)
                    .sum("periodin" + suffix).sum("periodout" + suffix)
                    .maxP("periodnumber", "periodend" + suffix, "periodend" + suffix);
        }
        String periods = reportParam.getStartPeriod().getString("number") + "-"
                + reportParam.getEndPeriod().getString("number");
        // periodnumber becomes the text range, so it can no longer order these rows; year and
        // month 0 mark a range row.
        dataSet = grouped.finish().addField("'" + periods + "'", "periodnumber").addField("0", "year")
                .addField("0", "month");
        return dataSet.select(StockDiffBplatReportUtil.getFinalSelectFields(reportParam, ctx).split(","));
    }
}
