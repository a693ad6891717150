/*
 * Filters each group, passing every row through unchanged except those whose bizentityobject
 * appears in removePeriod. Rows keep their incoming order and layout, since the result meta is the
 * input meta.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;

public class RemovePeriodFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    /**
     * Object types to drop; an empty list lets every row through.
     */
    private List<String> removePeriod;

    public RemovePeriodFunc(RowMeta rowMeta, List<String> removePeriod) {
        this.rowMeta = rowMeta;
        this.removePeriod = removePeriod;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntityObject = (String) StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject");
            if (!removePeriod.contains(bizEntityObject)) {
                collector.collect(row);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
