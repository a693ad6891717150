// Stand-in for the host platform: the in-memory DataSet that every query and DataSet operation returns.
package kd.bos.algo.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {

    /** A DataSet over the given rows; each row holds one value per field of meta, in the same order. */
    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        throw new UnsupportedOperationException("MemDataSet");
    }
}
