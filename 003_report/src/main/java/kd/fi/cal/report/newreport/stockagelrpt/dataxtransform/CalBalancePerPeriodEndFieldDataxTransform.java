package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 余额表(cal_balance)上期期末结存，计入截止日期结存 (unionflag 1): baseqty, actualcost, standardcost and costdiff
 * are the period-end balance; the standard amount includes the cost difference for orgs that account it so.
 */
public class CalBalancePerPeriodEndFieldDataxTransform extends StockAgeFieldDataxTransform {

    public CalBalancePerPeriodEndFieldDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
        this(reportParam, "cal_balance");
    }

    protected CalBalancePerPeriodEndFieldDataxTransform(StockAgeReportBplatParam reportParam, String dataType) {
        super(reportParam, dataType, 1);
    }

    @Override
    protected String[] measures() {
        // In order: quantity, quantity of non-D rows, quantity of D rows, actual cost of non-D
        // rows, standard amount of D rows; costdiff is added to standard cost only when
        // containDiffer() holds.
        return new String[] {"baseqty", "case when accounttype <> 'D' then baseqty else 0 end",
                "case when accounttype = 'D' then baseqty else 0 end",
                "case when accounttype <> 'D' then actualcost else 0 end",
                "case when accounttype = 'D' and " + containDiffer() + " then standardcost + costdiff"
                        + " when accounttype = 'D' then standardcost else 0 end"};
    }
}
