/*
 * Collapses each group of report rows through PeriodEndReduceGroupFunc. It groups on the columns
 * passed in and hands the function the sort columns, the title and a fixed list of bizentityobject
 * names to skip. The constructor keeps only order, group and title.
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

public class PeriodEndTransform implements IDataXTransform {
    private String[] order;
    private String[] group;
    private String title;

    public PeriodEndTransform(StockDetailDailyRptParam param, String[] order, String[] group, String title, ReportDataCtx ctx){
        this.order = order;
        this.group = group;
        this.title = title;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Copy rows, the initial balance and the three _pre bill entities; the list is rebuilt on
        // each call.
        List<String> ignorePreBillAndCopy = new ArrayList<>(Arrays.asList("cal_copy", "period_copy", "initbalance", "cal_costrecord_subentity_pre", "cal_costadjust_subentity_pre", "cal_stdcostdiffbill_pre"));
        srcData = srcData.groupBy(group).reduceGroup(new PeriodEndReduceGroupFunc(srcData.getRowMeta(), order, ignorePreBillAndCopy, false, title));
        return srcData;
    }
}
