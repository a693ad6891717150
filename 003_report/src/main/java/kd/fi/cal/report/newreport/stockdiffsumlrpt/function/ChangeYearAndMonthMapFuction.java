/*
 * Sets periodnumber, year and month of every row to the one period given at construction,
 * splitting year*100+period into its parts.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Moves a balance row copy to another period, given as year*100+period: sets periodnumber, year and month.
 */
public class ChangeYearAndMonthMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private int periodNumber;

    public ChangeYearAndMonthMapFuction(RowMeta rowMeta, int periodNumber) {
        this.rowMeta = rowMeta;
        this.periodNumber = periodNumber;
    }

    @Override
    public RowX map(RowX row) {
        row.set(rowMeta.getFieldIndex("periodnumber"), periodNumber);
        // Integer division and remainder split the number, e.g. 202312 gives 2023 and 12.
        row.set(rowMeta.getFieldIndex("year"), periodNumber / 100);
        row.set(rowMeta.getFieldIndex("month"), periodNumber % 100);
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
