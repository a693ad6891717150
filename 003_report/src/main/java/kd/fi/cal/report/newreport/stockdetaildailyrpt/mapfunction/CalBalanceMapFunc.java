/*
 * Turns each row into an opening balance row for one period. The period-end quantity and actual
 * cost are copied into the period-begin fields, year and month are split from the period number,
 * and bizentityobject is set to balance.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;

public class CalBalanceMapFunc extends MapFunction {
    private static final long serialVersionUID = -9121496405382351106L;
    private RowMeta rowMeta;
    private Integer period;


    public CalBalanceMapFunc(RowMeta rowMeta, Integer period) {
        this.rowMeta = rowMeta;
        this.period = period;
    }

    @Override
    public RowX map(RowX rowX) {
        BigDecimal periodendactualcost = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendactualcost");
        BigDecimal periodendqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendqty");
        // The end fields keep their values; only the begin fields are overwritten.
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodbeginqty", periodendqty);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodbeginactualcost", periodendactualcost);
        // The period is read as year * 100 + month, so 1207 gives yearshow "12", year 12 and month
        // 7.
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "yearshow", String.valueOf(period / 100));
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "year", period / 100);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "month", period % 100);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "period", period % 100);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "bizentityobject", "balance");
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
