/*
 * Stamps each row as a balance row for one period, splitting the period number into year and
 * month.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;

public class CalBalMapFunc extends MapFunction {
    private RowMeta rowMeta;
    private Integer period;


    public CalBalMapFunc(RowMeta rowMeta, Integer period) {
        this.rowMeta = rowMeta;
        this.period = period;
    }
    @Override
    public RowX map(RowX rowX) {
        // The period is read as year * 100 + month, so 1207 gives year 12 and month 7; a null
        // period fails on unboxing.
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "yearshow", String.valueOf(period / 100));
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "year", period / 100);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "month", period % 100);
        // period ends up holding the month part, the same value as month.
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "period", period % 100);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "bizentityobject", "balance");
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
