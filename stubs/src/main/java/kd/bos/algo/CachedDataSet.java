// Stand-in for the host platform's kd.bos.algo.CachedDataSet: not the platform itself, only the members this project calls.
package kd.bos.algo;


public interface CachedDataSet {
    default String getCacheId() {
        throw new UnsupportedOperationException("CachedDataSet.getCacheId");
    }
    default DataSet toDataSet(Algo p0, boolean p1) {
        throw new UnsupportedOperationException("CachedDataSet.toDataSet");
    }
}
