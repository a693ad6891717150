package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

/**
 * Drops rows whose opening, receipts and issues are all zero; with "no rows without receipts and issues" also the
 * rows that have neither receipts nor issues.
 */
public class NoShowZeroInOutDataxTransform implements IDataTransform {

    private StockDiffGatherSumReportParam reportParam;

    public NoShowZeroInOutDataxTransform(StockDiffGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // This first filter tests only quantity and actual amount. A row whose only non-zero
        // values are differences or standard amounts is dropped here.
        dataSet = dataSet.filter("periodbeginqty <> 0 or periodinqty <> 0 or periodoutqty <> 0 or periodbeginamount <> 0"
                + " or periodinamount <> 0 or periodoutamount <> 0");
        if (reportParam.isNoShowZeroInOut()) {
            // Opening is not tested, so with this option a row that has only an opening balance is
            // dropped.
            dataSet = dataSet.filter("periodinqty <> 0 or periodinstandardamount <> 0 or periodindifferamount <> 0"
                    + " or periodoutqty <> 0 or periodoutstandardamount <> 0 or periodoutdifferamount <> 0");
        }
        return dataSet;
    }
}
