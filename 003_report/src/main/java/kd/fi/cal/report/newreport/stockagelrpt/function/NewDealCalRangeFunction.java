package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * Fills the keys of a row's costing range price pool (cal_bd_calrange): dividebasisvalue holds the values of the
 * row's dividing-basis fields (dividebasis, a cal_bd_dividebasis id) when its range has no entries, since such a
 * range is split by the dividing basis, and is empty for a range with entries, which is one pool; caldimensionvalue
 * holds the values of the row's calc dimension fields (caldimension, a cal_bd_caldimension id). Values already
 * filled are kept, so the rows can pass again after the fields were grouped away.
 */
public class NewDealCalRangeFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Set<Long> emptyRangeIds;
    private final Map<Long, String> divideBasisMap;
    private final Map<Long, String> calDimensionMap;

    public NewDealCalRangeFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
        this.rowMeta = rowMeta;
        this.emptyRangeIds = reportParam.getEmptyRangeIdsSet();
        this.divideBasisMap = reportParam.getDividebasisMap();
        this.calDimensionMap = reportParam.getCaldimensionMap();
    }

    @Override
    public Object[] map(Row row) {
        // The result keeps the input's row meta, so the values are copied index by index and
        // changed in place.
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        int divideValue = rowMeta.getFieldIndex("dividebasisvalue");
        Object calRange = values[rowMeta.getFieldIndex("calrange")];
        // A null range, or a range with entries, is a single pool. Its dividing-basis value is
        // cleared even if it was already filled, so all rows of the pool share one key.
        if (calRange == null || !emptyRangeIds.contains(((Number) calRange).longValue())) {
            values[divideValue] = "";
        } else if (isEmpty(values[divideValue])) {
            // An unknown dividebasis id finds no field list and yields an empty key.
            values[divideValue] = fieldValues(values, divideBasisMap.get(id(values[rowMeta.getFieldIndex("dividebasis")])));
        }
        int dimensionValue = rowMeta.getFieldIndex("caldimensionvalue");
        if (isEmpty(values[dimensionValue])) {
            values[dimensionValue] = fieldValues(values, calDimensionMap.get(id(values[rowMeta.getFieldIndex("caldimension")])));
        }
        return values;
    }

    /** The row's values of the comma separated fields, joined by "_"; fields the row lacks count as empty. */
    private String fieldValues(Object[] values, String fields) {
        // For example, the fields "material, lot" on a row with material 10 and no lot column give
        // "10_". Empty items, such as those from doubled commas, are skipped and add no separator.
        StringBuilder key = new StringBuilder();
        if (fields != null) {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.isEmpty()) {
                    continue;
                }
                Object value = rowMeta.hasField(field) ? values[rowMeta.getFieldIndex(field)] : null;
                key.append(key.length() == 0 ? "" : "_").append(value == null ? "" : value);
            }
        }
        return key.toString();
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private static Long id(Object value) {
        // Non-numeric values give null as the lookup id.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
