package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.Collections;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.PeriodTotalReduceFunc;

/**
 * 本年小计: sums the period subtotals ("period_all") of each material and year into a "year_total" row. The reduce
 * runs on the subtotals only, so they stay in the data for the display filters that follow.
 */
public class PeriodTotalTransform implements IDataXTransform {

    private String[] group;
    private String yearTotal;

    /**
     * periodTotal is accepted but not kept: the subtotal rows already carry it.
     */
    public PeriodTotalTransform(String[] group, String periodTotal, String yearTotal) {
        this.group = group;
        this.yearTotal = yearTotal;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Only the period subtotals feed the year sum, so bill and opening rows cannot inflate it.
        DataSetX periodAll = srcData.filter("bizentityobject = 'period_all'");
        DataSetX yearTotals = periodAll.groupBy(group).reduceGroup(
                new PeriodTotalReduceFunc(periodAll.getRowMeta(), yearTotal, Collections.singletonList("period_all")));
        // The union keeps every source row, including the subtotals, and appends the year_total
        // rows.
        return srcData.union(yearTotals);
    }
}
