/*
 * A row-wise map step that fills nulls in a fixed set of numeric columns with BigDecimal zero, so
 * later arithmetic on those columns needs no null checks, while the other columns and the row
 * layout pass through unchanged.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Replaces null values of the given numeric fields (typically left-join gaps) with zero; the row layout is kept.
 */
public class NullToZeroMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private int[] fieldIdxs;

    public NullToZeroMapFunction(RowMeta rowMeta, String[] fields) {
        this.rowMeta = rowMeta;
        this.fieldIdxs = new int[fields.length];
        // Field indexes are resolved once at construction rather than per row.
        for (int i = 0; i < fields.length; i++) {
            fieldIdxs[i] = rowMeta.getFieldIndex(fields[i]);
        }
    }

    @Override
    public RowX map(RowX row) {
        for (int idx : fieldIdxs) {
            // Only nulls are replaced; an existing zero or negative value is kept as is.
            if (row.get(idx) == null) {
                row.set(idx, BigDecimal.ZERO);
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
