package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.function.ChangeYearAndMonthMapFuction;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Opening side of the transfer receipts that do not take part in the summary (transfer bills booked before the start
 * of the last report period): a record booked in period k counts in the opening of every report period after k, with
 * the negated record value, so the opening leaves out what earlier receipts of those bills brought in.
 */
public class BeginInConNoinDataxTransform implements IDataXTransform {

    private final StockGatherSumReportParam reportParam;

    public BeginInConNoinDataxTransform(StockGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DataSetX data = srcData.map(new InConNoinDataxTransform.NoSumBillMapFunction(srcData.getRowMeta(),
                "periodin", "periodbegin", true));
        return toOpenings(data, reportParam);
    }

    /** One copy of the rows booked before each report period, moved to that period. */
    static DataSetX toOpenings(DataSetX data, StockGatherSumReportParam reportParam) {
        // "1 <> 1" gives an empty set with the same columns to start the union; with no report
        // periods the result stays empty.
        DataSetX result = data.filter("1 <> 1");
        for (Integer periodNumber : reportParam.getPeriodNumberList()) {
            // Strictly earlier: e.g. with report periods 202401..202403, a record of 202401 lands
            // in the openings of 202402 and 202403 but not of 202401.
            DataSetX before = data.filter(new QFilter("periodnumber", "<", periodNumber).toString());
            // Each copy is retagged to the report period it opens, so it sums into that period's
            // opening.
            result = result.union(before.map(new ChangeYearAndMonthMapFuction(before.getRowMeta(), periodNumber)));
        }
        return result;
    }
}
