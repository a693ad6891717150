package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Opening side of the transfer issues that do not take part in the summary: as BeginInConNoinDataxTransform, with the
 * record value added back to the opening of every later report period.
 */
public class BeginOutConNoinDataxTransform implements IDataXTransform {

    private final StockGatherSumReportParam reportParam;

    public BeginOutConNoinDataxTransform(StockGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The false flag is the only difference from the receipt side: the value is added back to
        // the opening instead of negated. The period copying is shared through toOpenings.
        DataSetX data = srcData.map(new InConNoinDataxTransform.NoSumBillMapFunction(srcData.getRowMeta(),
                "periodout", "periodbegin", false));
        return BeginInConNoinDataxTransform.toOpenings(data, reportParam);
    }
}
