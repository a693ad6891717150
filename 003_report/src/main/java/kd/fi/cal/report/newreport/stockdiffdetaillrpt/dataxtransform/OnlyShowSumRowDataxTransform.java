/*
 * When the parameter asks for summary rows only, keeps just the rows whose ordercol_first is not
 * 0. Every row is then cut to the final report column list, with or without the flag.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

public class OnlyShowSumRowDataxTransform implements IDataTransform {

    /**
     * Read on each call; it gives the flag and the final column list.
     */
    public StockDiffDetailReportParam reportParam;

    public OnlyShowSumRowDataxTransform(StockDiffDetailReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        //仅展示汇总行时过滤掉明细行
        boolean onlyShowSumRow = reportParam.isOnlyShowSumRow(); //仅展示汇总行
        if (onlyShowSumRow) {
            // UnionTotalDataxTransform sets ordercol_first to 0 on detail rows and to 1 and 2 on
            // the period and year totals, so this filter keeps only the totals.
            dataSet = dataSet.filter("ordercol_first <> 0");
            dataSet = dataSet.select(StockDiffDetailBplatReportUtil.getFinalSelects(reportParam).split(","));
        } else {
            // The same projection as above, so the output layout does not depend on the flag.
            dataSet = dataSet.select(StockDiffDetailBplatReportUtil.getFinalSelects(reportParam).split(","));
        }
        return dataSet;
    }
}
