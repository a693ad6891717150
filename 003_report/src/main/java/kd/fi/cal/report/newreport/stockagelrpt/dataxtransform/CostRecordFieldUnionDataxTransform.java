/*
 * Reuses its parent's cost-record measures and no-statistical filter unchanged; its rows differ
 * only by union flag 1.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 核算成本记录：期初至截止日期的收发，计入截止日期结存 (unionflag 1); same fields as the ageing rows.
 */
public class CostRecordFieldUnionDataxTransform extends CostRecordFieldUnUnionDataxTransform {

    public CostRecordFieldUnionDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
        // Calls the parent's protected constructor, which supplies the cal_costrecord_subentity
        // data type.
        super(reportParam, 1);
    }
}
