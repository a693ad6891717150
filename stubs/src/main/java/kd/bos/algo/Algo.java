// Stand-in for the host platform's kd.bos.algo.Algo: not the platform itself, only the members this project calls.
package kd.bos.algo;

import java.util.*;

public abstract class Algo {
    public static Algo create(String p0) {
        throw new UnsupportedOperationException("Algo.create");
    }
    public static void closeAllDataSet() {
        throw new UnsupportedOperationException("Algo.closeAllDataSet");
    }
    public static CachedDataSet getCacheDataSet(String p0) {
        throw new UnsupportedOperationException("Algo.getCacheDataSet");
    }
    public static void removeCacheDataSet(String p0) {
        throw new UnsupportedOperationException("Algo.removeCacheDataSet");
    }
    public DataSet createDataSet(Input[] p0) {
        throw new UnsupportedOperationException("Algo.createDataSet");
    }
    public DataSet createDataSet(Iterator<Object[]> p0, RowMeta p1) {
        throw new UnsupportedOperationException("Algo.createDataSet");
    }
    public DataSet createDataSet(Collection<Object[]> p0, RowMeta p1) {
        throw new UnsupportedOperationException("Algo.createDataSet");
    }
    public DataSetBuilder createDataSetBuilder(RowMeta p0) {
        throw new UnsupportedOperationException("Algo.createDataSetBuilder");
    }
}
