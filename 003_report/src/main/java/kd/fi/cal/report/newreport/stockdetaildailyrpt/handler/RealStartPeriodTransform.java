/*
 * Runs two grouped passes over the same group columns. The first is PeriodEndReduceGroupFunc with
 * the next-period skip list, flag true and no title. The second is RemovePeriodFunc, given the
 * single name period_copy. Only order and group are kept from the constructor.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.PeriodEndReduceGroupFunc;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.RemovePeriodFunc;

public class RealStartPeriodTransform implements IDataXTransform {
    private String[] group;
    private String[] order;

    public RealStartPeriodTransform(StockDetailDailyRptParam param, String[] order, String[] group, ReportDataCtx ctx){
        this.order = order;
        this.group = group;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Unlike the period-end list, this one holds the _next entities and leaves out
        // period_copy, which the second pass is given instead.
        List<String> ignoreNextBillAndCopy = new ArrayList<>(Arrays.asList("cal_copy", "initbalance", "cal_costrecord_subentity_next", "cal_costadjust_subentity_next", "cal_stdcostdiffbill_next"));
        srcData = srcData.groupBy(group).reduceGroup(new PeriodEndReduceGroupFunc(srcData.getRowMeta(), order, ignoreNextBillAndCopy, true, null));
        List<String> removePeriod = new ArrayList<>();
        removePeriod.add("period_copy");
        // Reads the row meta of the first pass's output, since srcData was reassigned above.
        srcData = srcData.groupBy(group).reduceGroup(new RemovePeriodFunc(srcData.getRowMeta(), removePeriod));
        return srcData;
    }
}
