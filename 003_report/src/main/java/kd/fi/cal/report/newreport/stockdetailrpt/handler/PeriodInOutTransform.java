package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.Arrays;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.QtyAndAmountReduceFunc;

/**
 * Keeps a material's year only when its subtotals meet the closing qty/amount conditions, it has receipts or issues
 * (if zero ones are hidden) and it lies at or after the cost account's start period. The all-material totals and the
 * init bill rows are not part of any material's decision.
 */
public class PeriodInOutTransform implements IDataXTransform {

    private String[] group;
    private StockDetailRptParam param;

    /**
     * ctx is accepted but not kept.
     */
    public PeriodInOutTransform(String[] group, StockDetailRptParam param, ReportDataCtx ctx) {
        this.group = group;
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // group fixes the unit that is kept or dropped as a whole. "total" and "initbalance" rows
        // do not take part in the decision.
        return srcData.groupBy(group).reduceGroup(
                new QtyAndAmountReduceFunc(srcData.getRowMeta(), param, Arrays.asList("total", "initbalance")));
    }
}
