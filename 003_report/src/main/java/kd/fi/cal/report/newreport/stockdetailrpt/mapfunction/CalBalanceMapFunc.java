/*
 * Turns end-of-period balance rows into opening rows for a given period. periodendqty and
 * periodendactualcost are copied into periodbeginqty and periodbeginactualcost. Then year, month
 * and period are stamped from the constructor value and the row is tagged balance. The RowMeta
 * given is returned as the result schema.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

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
        BigDecimal periodendactualcost = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendactualcost");
        BigDecimal periodendqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendqty");
        // Both end values are read before any field is rewritten, and the end fields keep their
        // own values.
        StockDetailUtils.setRowValue(rowX, rowMeta, "periodbeginqty", periodendqty);
        StockDetailUtils.setRowValue(rowX, rowMeta, "periodbeginactualcost", periodendactualcost);
        // period is year*100+month, so 123405 yields year 1234 and month 5; a null period would
        // fail on unboxing.
        StockDetailUtils.setRowValue(rowX, rowMeta, "year", period / 100);
        StockDetailUtils.setRowValue(rowX, rowMeta, "yearshow", String.valueOf(period / 100));
        StockDetailUtils.setRowValue(rowX, rowMeta, "month", period % 100);
        StockDetailUtils.setRowValue(rowX, rowMeta, "period", period % 100);
        StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", "balance");
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
