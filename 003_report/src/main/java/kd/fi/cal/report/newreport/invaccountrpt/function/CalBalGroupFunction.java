package kd.fi.cal.report.newreport.invaccountrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Folds the rows of one balance key into one row: a key's quantity repeats on each of its cost
 * element rows, so decimal columns take the largest value (null counts as zero); the other
 * columns keep the first row's value.
 */
public class CalBalGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private final RowMeta rowMeta;

    public CalBalGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX result = null;
        int count = rowMeta.getFieldCount();
        for (RowX row : iterable) {
            if (result == null) {
                // The first row is cloned so the group's input row is not modified.
                result = new RowX(row.values().clone());
                continue;
            }
            for (int i = 0; i < count; i++) {
                if (rowMeta.getField(i).getDataType() == DataType.BigDecimalType) {
                    BigDecimal max = result.getBigDecimal(i) == null ? BigDecimal.ZERO : result.getBigDecimal(i);
                    // A single-row group keeps its nulls. With more rows a null counts as zero, so
                    // -3 and null give 0, and 5, null and 7 give 7.
                    result.set(i, row.getBigDecimal(i) == null ? max : max.max(row.getBigDecimal(i)));
                }
            }
        }
        // An empty group emits nothing.
        if (result != null) {
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
