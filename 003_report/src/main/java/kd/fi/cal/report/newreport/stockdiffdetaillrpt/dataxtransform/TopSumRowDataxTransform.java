/*
 * Sorts the finished report rows by calorg, costaccount, material, year and period, then by
 * ordercol_first and the document fields. The direction of ordercol_first and orderval depends on
 * the top-summary flag.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

// 顶部汇总
public class TopSumRowDataxTransform implements IDataTransform {

    public StockDiffDetailReportParam reportParam;

    public TopSumRowDataxTransform(StockDiffDetailReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // Three flags decide among four sort lists; in all of them, ties are broken by billno
        // descending and entryid ascending.
        boolean topSumRow = reportParam.isTopSumRow();
        boolean showdetail = reportParam.isShowdetail();
        boolean onlyShowSumRow = reportParam.isOnlyShowSumRow(); //仅展示汇总行
        // Descending ordercol_first puts the total rows (values 1 and 2) before the 0 detail rows.
        // Descending orderval puts the 1 subtotal row before its 0 element lines.
        if (topSumRow) {  //顶部汇总
            // The cost element keys appear only under the same condition that makes
            // UnionDetailDataxTransform add costelementnumber and costsubelementnumber.
            if (showdetail && !onlyShowSumRow) {  //显示明细
                dataSet = dataSet.orderBy(new String[]{"calorg", "costaccount", "material", "year", "period", "ordercol_first desc", "bookdate", "audittime", "billno desc", "entryid asc", "orderval desc", "costelementnumber", "costsubelementnumber"});
            } else {
                dataSet = dataSet.orderBy(new String[]{"calorg", "costaccount", "material", "year", "period", "ordercol_first desc", "bookdate", "audittime", "billno desc", "entryid asc", "orderval desc"});
            }
        } else {
            // Ascending order puts the totals after the detail rows, and each subtotal (orderval
            // 1) after its element lines.
            if (showdetail && !onlyShowSumRow) {  //显示明细
                dataSet = dataSet.orderBy(new String[]{"calorg", "costaccount", "material", "year", "period", "ordercol_first", "bookdate", "audittime", "billno desc", "entryid asc", "orderval asc", "costelementnumber", "costsubelementnumber"});
            } else {
                dataSet = dataSet.orderBy(new String[]{"calorg", "costaccount", "material", "year", "period", "ordercol_first", "bookdate", "audittime", "billno desc", "entryid asc", "orderval asc"});
            }
        }
        return dataSet;
    }
}
