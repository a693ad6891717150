package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * For a not-written-off row paired with a period of the query range, moves that period (allperiod) into the
 * period column, so the row is reported under the period whose not-written-off balance it carries.
 */
public class AllPeriodToPeriodMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private int periodIdx;
    private int allPeriodIdx;

    public AllPeriodToPeriodMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        // Both indexes are resolved once here, so "period" and "allperiod" must both be in
        // rowMeta.
        this.periodIdx = rowMeta.getFieldIndex("period");
        this.allPeriodIdx = rowMeta.getFieldIndex("allperiod");
    }

    @Override
    public RowX map(RowX row) {
        // The row is changed in place and returned, so the layout stays rowMeta and
        // getResultRowMeta can hand back the input meta.
        row.set(periodIdx, row.get(allPeriodIdx));
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
