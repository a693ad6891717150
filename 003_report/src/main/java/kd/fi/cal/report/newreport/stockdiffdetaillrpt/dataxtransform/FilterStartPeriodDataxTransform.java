package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * Keeps the rows of the periods the user asked for (year*100+period from the chosen start period to the end period
 * number). The data is read from the earliest enabling period on, so the running balance has already counted the
 * periods before the start, as in the old report.
 */
public class FilterStartPeriodDataxTransform implements IDataTransform {

    private StockDiffDetailReportParam reportParam;

    public FilterStartPeriodDataxTransform(StockDiffDetailReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        DynamicObject start = reportParam.getStartPeriod();
        // Both bounds are inclusive and compare year*100+period, so period 12 of 2023 (202312)
        // sorts before period 1 of 2024 (202401). The end bound is compared as given, so it must
        // use the same encoding.
        return dataSet.filter("year*100+period >= " + (start.getInt("periodyear") * 100 + start.getInt("periodnumber"))
                + " and year*100+period <= " + reportParam.getFilter_endPeriodNumber());
    }
}
