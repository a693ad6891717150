package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 标准成本差异单：按日期分库龄区间的差异金额 (unionflag 0). No quantity and no actual amount; the adjustamt of
 * standard-cost entries (accounttype D, not created as C1), positive for biztype A and negative for B, is standard
 * amount for orgs whose standard cost includes the differences.
 */
public class CostcostdiffBillFieldUnUnionDataxTransform extends StockAgeFieldDataxTransform {

    public CostcostdiffBillFieldUnUnionDataxTransform(StockAgeReportBplatParam reportParam) {
        this(reportParam, 0);
    }

    protected CostcostdiffBillFieldUnUnionDataxTransform(StockAgeReportBplatParam reportParam, int unionFlag) {
        super(reportParam, "cal_stdcostdiffbill", unionFlag);
    }

    @Override
    protected String[] measures() {
        // Only the standard amount is set; unlike the cost adjustment bill, difftype is not
        // restricted, while C1 entries and the biztype sign still apply.
        return new String[] {"0", "0", "0", "0",
                CostAdjustBillFieldUnionDataxTransform.adjust(containDiffer() + " and accounttype = 'D'")};
    }
}
