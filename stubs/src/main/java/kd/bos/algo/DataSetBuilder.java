// Stand-in for the host platform's kd.bos.algo.DataSetBuilder: not the platform itself, only the members this project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

/** Collects rows (one value per field of the meta) into a DataSet. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
