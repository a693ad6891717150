// Stand-in for the host platform's kd.bos.algo.GroupbyDataSet: not the platform itself, only the members this project calls.
package kd.bos.algo;


public interface GroupbyDataSet {
    default DataSet finish() {
        throw new UnsupportedOperationException("GroupbyDataSet.finish");
    }
    default GroupbyDataSet max(String p0) {
        throw new UnsupportedOperationException("GroupbyDataSet.max");
    }
    default GroupbyDataSet max(String p0, String p1) {
        throw new UnsupportedOperationException("GroupbyDataSet.max");
    }
    default GroupbyDataSet maxP(String p0, String p1) {
        throw new UnsupportedOperationException("GroupbyDataSet.maxP");
    }
    default GroupbyDataSet maxP(String p0, String p1, String p2) {
        throw new UnsupportedOperationException("GroupbyDataSet.maxP");
    }
    default GroupbyDataSet min(String p0) {
        throw new UnsupportedOperationException("GroupbyDataSet.min");
    }
    default GroupbyDataSet minP(String p0, String p1) {
        throw new UnsupportedOperationException("GroupbyDataSet.minP");
    }
    default GroupbyDataSet minP(String p0, String p1, String p2) {
        throw new UnsupportedOperationException("GroupbyDataSet.minP");
    }
    default GroupbyDataSet sum(String p0) {
        throw new UnsupportedOperationException("GroupbyDataSet.sum");
    }
    default GroupbyDataSet sum(String p0, String p1) {
        throw new UnsupportedOperationException("GroupbyDataSet.sum");
    }
    default DataSet reduceGroup(GroupReduceFunction p0) {
        throw new UnsupportedOperationException("GroupbyDataSet.reduceGroup");
    }
}
