/*
 * Groups the rows on the given columns and reduces each group with StartPeriodReduceGroupFunc,
 * passing it the source row meta, the start-period title and the whole report parameter.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.StartPeriodReduceGroupFunc;

public class StartPeriodTransform implements IDataXTransform {
    private StockDetailDailyRptParam param;
    private  String[] group;
    private  String startPeriodTitle;


    public StartPeriodTransform(StockDetailDailyRptParam param, String[] group, String startPeriodTitle, ReportDataCtx ctx) {
        this.param = param;
        this.group = group;
        this.startPeriodTitle = startPeriodTitle;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The row meta is taken from the incoming dataset, before grouping.
        srcData = srcData.groupBy(group).reduceGroup(new StartPeriodReduceGroupFunc(srcData.getRowMeta(), startPeriodTitle, param));
        return srcData;
    }
}
