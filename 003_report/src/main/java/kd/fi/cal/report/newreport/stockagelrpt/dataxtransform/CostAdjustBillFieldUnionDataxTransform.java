package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 成本调整单：本期调整金额，计入截止日期结存 (unionflag 1). No quantity; adjustamt counts positive for biztype A
 * and negative for B, except entries created as C1: standard-cost entries (accounttype D) give the standard amount
 * (difftype other than B, only for orgs whose standard cost includes the differences), the others the actual
 * amount (difftype other than M).
 */
public class CostAdjustBillFieldUnionDataxTransform extends StockAgeFieldDataxTransform {

    public CostAdjustBillFieldUnionDataxTransform(StockAgeReportBplatParam reportParam) {
        super(reportParam, "cal_costadjustbill", 1);
    }

    @Override
    protected String[] measures() {
        // No quantities; the actual amount takes non-D entries except difftype M, the standard
        // amount D entries except difftype B when containDiffer() holds.
        return new String[] {"0", "0", "0", adjust("difftype <> 'M' and accounttype <> 'D'"),
                adjust(containDiffer() + " and difftype <> 'B' and accounttype = 'D'")};
    }

    /** adjustamt, signed by biztype, of the entries meeting the condition. */
    static String adjust(String condition) {
        String when = " and createtype <> 'C1' and " + condition + " then ";
        // E.g. adjustamt 50 with biztype B gives -50; other biztypes, C1 entries and entries
        // failing the condition give 0.
        return "case when biztype = 'A'" + when + "adjustamt when biztype = 'B'" + when + "0 - adjustamt else 0 end";
    }
}
