package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * On a per-period not-written-off row (estimated in-quantity and write-offs up to that period), computes the
 * not-written-off quantity and amount as in minus written off. The in and write-off values are then cleared: they
 * are reported by the period-in and period-write-off rows, and keeping them here would count them twice.
 */
public class PeriodNotWriteOffMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public PeriodNotWriteOffMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * Example: in 10 and written off 4 give not-written-off 6; a missing in or write-off value
     * counts as 0.
     */
    @Override
    public RowX map(RowX row) {
        set(row, "periodnotwriteoffqty", value(row, "periodinqty").subtract(value(row, "periodwriteoffqty")));
        set(row, "periodnotwriteoffamount", value(row, "periodinamount").subtract(value(row, "periodwriteoffamount")));
        // This runs only after both differences are computed; clearing first would make both
        // not-written-off values 0.
        for (String field : new String[] { "periodinqty", "periodinamount", "periodwriteoffqty", "periodwriteoffamount" }) {
            set(row, field, BigDecimal.ZERO);
        }
        return row;
    }

    private BigDecimal value(RowX row, String field) {
        BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
        return value == null ? BigDecimal.ZERO : value;
    }

    private void set(RowX row, String field, Object value) {
        row.set(rowMeta.getFieldIndex(field), value);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
