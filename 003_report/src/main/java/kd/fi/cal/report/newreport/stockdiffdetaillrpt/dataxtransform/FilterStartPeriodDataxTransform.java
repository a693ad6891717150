package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * Keeps the rows of the periods in the query range (year*100+period from the start to the end period number).
 */
public class FilterStartPeriodDataxTransform implements IDataTransform {

    private StockDiffDetailReportParam reportParam;

    public FilterStartPeriodDataxTransform(StockDiffDetailReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        return dataSet.filter("year*100+period >= " + reportParam.getFilter_startPeriodNumber()
                + " and year*100+period <= " + reportParam.getFilter_endPeriodNumber());
    }
}
