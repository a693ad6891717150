/*
 * Normalises bizentityobject on every row by removing the _next and _pre markers, so pre- and
 * next-period variants of an entity share one name. Every row is emitted, and null or empty values
 * are left as they are.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;

public class BizObjectFilterGroupFunc extends GroupReduceFunction {
    private RowMeta rowMeta;

    public BizObjectFilterGroupFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntityObject = (String) StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject");
            if (!StringUtils.isEmpty(bizEntityObject)) {
                // replace removes every occurrence, not just the suffix; the _next check runs
                // first, so "x_pre_next" becomes "x_pre" and then "x".
                if (bizEntityObject.endsWith("_next")) {
                    bizEntityObject = bizEntityObject.replace("_next", "");
                }
                if (bizEntityObject.endsWith("_pre")) {
                    bizEntityObject = bizEntityObject.replace("_pre", "");
                }
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "bizentityobject", bizEntityObject);
            }
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
