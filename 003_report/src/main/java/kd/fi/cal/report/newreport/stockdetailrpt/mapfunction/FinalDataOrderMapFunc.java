package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * Runs on the ordered result: the period total rows ("total") carry a material only as a sort key (the largest id
 * to sort them last), which is cleared so that no material shows on them.
 */
public class FinalDataOrderMapFunc extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public FinalDataOrderMapFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // This is a new array of the same width, filled with the row's values unchanged.
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        // Only "total" rows lose their material, and every other row keeps it.
        if ("total".equals(StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject"))) {
            // This must run after ordering, since clearing the material earlier would lose the key
            // that sorts these rows last.
            values[rowMeta.getFieldIndex("material")] = null;
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
