package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Gives a period opening row the year and month of its own period (month = period number), the key under which
 * the opening balance of that period is stored, also when the range crosses a year.
 */
public class DetailChangeYearAndMonthMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public DetailChangeYearAndMonthMapFuction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // Overwrites month in place with the period number and returns the same row; the row meta
        // must hold both month and period.
        row.set(rowMeta.getFieldIndex("month"), row.getInteger(rowMeta.getFieldIndex("period")));
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
