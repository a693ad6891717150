package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 期初单据：按入库日期(bookdate)分库龄区间的期初存货 (unionflag 0). The entry amount (actualcost) goes to the
 * standard or actual part by accounttype, with the cost difference for orgs whose standard cost includes it.
 */
public class CalInitBillFieldDataxTransform extends StockAgeFieldDataxTransform {

    public CalInitBillFieldDataxTransform(StockAgeReportBplatParam reportParam) {
        super(reportParam, "cal_initbill", 0);
    }

    @Override
    protected String[] measures() {
        // Used for both parts: e.g. actualcost 100 and costdiff 5 give 105 when containDiffer()
        // holds, else 100.
        String amount = "case when " + containDiffer() + " then actualcost + costdiff else actualcost end";
        return new String[] {"baseqty", "case when accounttype <> 'D' then baseqty else 0 end",
                "case when accounttype = 'D' then baseqty else 0 end",
                "case when accounttype <> 'D' then " + amount + " else 0 end",
                "case when accounttype = 'D' then " + amount + " else 0 end"};
    }
}
