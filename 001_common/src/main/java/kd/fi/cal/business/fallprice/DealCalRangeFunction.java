package kd.fi.cal.business.fallprice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Prepares rows for the average price of their costing range (cal_bd_calrange). A range without
 * entries (an "empty" range) is split by the cost account's dividing basis, so its rows keep the
 * dividing-basis fields. A range with entries is one pool whatever those fields hold, so its rows
 * get them emptied (null), except those that are also calc dimensions. Grouping the result by
 * material, unit, range and the dividing-basis fields then gives one row per price pool.
 */
public class DealCalRangeFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final Set<Long> emptyRangeIds;
    /** Indexes of the dividing-basis fields that are emptied in rows of ranges with entries. */
    private final int[] clearIndexes;
    private final int calRangeIndex;
    private final RowMeta rowMeta;

    /**
     * @param emptyRangeIds ranges without entries
     * @param divideBasis dividing-basis fields, comma separated
     * @param calDimension calc dimension fields, comma separated (may be empty): kept in every row
     * @param rowMeta the input rows' meta, also the output's; it has a calrange field
     */
    public DealCalRangeFunction(Set<Long> emptyRangeIds, String divideBasis, String calDimension, RowMeta rowMeta) {
        this.emptyRangeIds = emptyRangeIds;
        this.rowMeta = rowMeta;
        this.calRangeIndex = rowMeta.getFieldIndex("calrange");
        // A blank calDimension yields one empty name here. It matches nothing, because blank
        // divide-basis names are skipped.
        Set<String> keep = new HashSet<>(16);
        for (String field : calDimension.split(",")) {
            keep.add(field.trim());
        }
        // A field listed twice in the divide basis is cleared only once.
        Set<Integer> indexes = new HashSet<>(16);
        for (String field : divideBasis.split(",")) {
            field = field.trim();
            // Fields the rows lack are ignored, so the divide basis may name fields outside this
            // data set. Example: divideBasis "warehouse,owner" with calDimension "owner" clears
            // only warehouse.
            if (!field.isEmpty() && !keep.contains(field) && rowMeta.hasField(field)) {
                indexes.add(rowMeta.getFieldIndex(field));
            }
        }
        this.clearIndexes = indexes.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public Object[] map(Row row) {
        // A new array is built for each row; the input row is not changed.
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        Object calRange = values[calRangeIndex];
        // A row without a range is treated like a range with entries, so its fields are cleared.
        if (calRange == null || !emptyRangeIds.contains(((Number) calRange).longValue())) {
            for (int index : clearIndexes) {
                values[index] = null;
            }
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
