package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 新余额表(cal_bal)上期期末结存，计入截止日期结存 (unionflag 1): as for cal_balance; the cost element rows of one
 * balance keep its quantity once and add up their costs.
 */
public class CalBalPerPeriodEndFieldDataxTransform extends CalBalancePerPeriodEndFieldDataxTransform {

    public CalBalPerPeriodEndFieldDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
        // The data type is the new balance table; measures come from the cal_balance class.
        super(reportParam, "cal_bal");
    }
}
