package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 核算成本记录：按日期分库龄区间的收入记录 (unionflag 0). Receipts count positive and issues negative; bill types
 * the user excludes from ageing (nostatistical: billtype, biztype, invscheme) are left out.
 */
public class CostRecordFieldUnUnionDataxTransform extends StockAgeFieldDataxTransform {

    public CostRecordFieldUnUnionDataxTransform(StockAgeReportBplatParam reportParam) {
        // unionflag 0: the rows are aged by date.
        this(reportParam, 0);
    }

    protected CostRecordFieldUnUnionDataxTransform(StockAgeReportBplatParam reportParam, int unionFlag) {
        super(reportParam, "cal_costrecord_subentity", unionFlag);
    }

    @Override
    protected DataSetX filter(DataSetX srcData) {
        // Excluded bill types are filtered out before the measures are computed.
        return srcData.filter(StockAgeReportUtil.getNoStatisticalFilterStr(reportParam));
    }

    @Override
    protected String[] measures() {
        // In order: quantity, quantity of non-D rows, quantity of D rows, actual cost of non-D
        // rows, standard cost of D rows.
        return new String[] {signed("baseqty", null), signed("baseqty", "<>"), signed("baseqty", "="),
                signed("actualcost", "<>"), signed("standardcost", "=")};
    }

    /** The value, negated for issues, of the rows whose accounttype compares to 'D' by op (all rows without op). */
    private static String signed(String field, String op) {
        // Without op there is no accounttype condition; e.g. an OUT of 10 gives -10, and a
        // calbilltype other than IN or OUT gives 0.
        String type = op == null ? "" : " and accounttype " + op + " 'D'";
        return "case when calbilltype = 'IN'" + type + " then " + field + " when calbilltype = 'OUT'" + type
                + " then 0 - " + field + " else 0 end";
    }
}
