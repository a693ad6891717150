package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * Display options on the sum rows: without "showyeartotal" the year subtotals are dropped; with "onlyshowsumrow"
 * only the period subtotals, year subtotals and period totals stay.
 */
public class TotalShowDataTransform implements IDataXTransform {

    private StockDetailRptParam param;

    /**
     * group and ctx are accepted but not kept.
     */
    public TotalShowDataTransform(String[] group, StockDetailRptParam param, ReportDataCtx ctx) {
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The year subtotal filter runs first. With onlyshowsumrow also set, year_total rows are
        // then already gone.
        if (!param.isShowyeartotal()) {
            srcData = srcData.filter("bizentityobject <> 'year_total'");
        }
        if (param.isOnlyshowsumrow()) {
            srcData = srcData.filter("bizentityobject = 'period_all' or bizentityobject = 'year_total' or bizentityobject = 'total'");
        }
        return srcData;
    }
}
