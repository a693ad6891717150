/*
 * Stamps every row with a fixed reporting period and marks it as a balance row, leaving quantities
 * and amounts as they are; the RowMeta given is also the result schema.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class CalBalMapFunc extends MapFunction {

    private RowMeta rowMeta;
    private Integer period;

    public CalBalMapFunc(RowMeta rowMeta, Integer period) {
        this.rowMeta = rowMeta;
        this.period = period;
    }

    @Override
    public RowX map(RowX rowX) {
        // The constructor period packs year and month as year*100+month, so 123405 gives year 1234
        // and month 5, and month also fills period. It must not be null, since it is unboxed.
        StockDetailUtils.setRowValue(rowX, rowMeta, "year", period / 100);
        StockDetailUtils.setRowValue(rowX, rowMeta, "yearshow", String.valueOf(period / 100));
        StockDetailUtils.setRowValue(rowX, rowMeta, "month", period % 100);
        StockDetailUtils.setRowValue(rowX, rowMeta, "period", period % 100);
        StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", "balance");
        return rowX;
    }
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
