/*
 * Specialises the standard cost difference bill block only through the value 1 handed to its
 * parent's constructor, and inherits everything else.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 标准成本差异单：本期差异金额，计入截止日期结存 (unionflag 1); same fields as the ageing rows.
 */
public class CostcostdiffBillFieldUnionDataxTransform extends CostcostdiffBillFieldUnUnionDataxTransform {

    public CostcostdiffBillFieldUnionDataxTransform(StockAgeReportBplatParam reportParam) {
        super(reportParam, 1);
    }
}
