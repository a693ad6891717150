package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Grouped by period: the row filters of QtyAmountFilterDataxTransform, applied to the rows merged over the period
 * range (before the total rows are built).
 */
public class QtyAmountFilterGroupByPeriodDataTransform implements IDataTransform {

    private final StockGatherSumReportParam reportParam;

    public QtyAmountFilterGroupByPeriodDataTransform(StockGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // This is the same expression as the ungrouped filter, so both modes filter alike. A null
        // condition leaves the rows unchanged.
        String condition = QtyAmountFilterDataxTransform.getCondition(reportParam);
        return condition == null ? dataSet : dataSet.filter(condition);
    }
}
