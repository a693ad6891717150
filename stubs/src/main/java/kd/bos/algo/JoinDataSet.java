// Stand-in for the host platform's kd.bos.algo.JoinDataSet: not the platform itself, only the members this project calls.
package kd.bos.algo;


public interface JoinDataSet {
    default JoinDataSet on(String p0, String p1) {
        throw new UnsupportedOperationException("JoinDataSet.on");
    }
    default JoinDataSet select(String[] p0) {
        throw new UnsupportedOperationException("JoinDataSet.select");
    }
    default JoinDataSet select(String[] p0, String[] p1) {
        throw new UnsupportedOperationException("JoinDataSet.select");
    }
    default DataSet finish() {
        throw new UnsupportedOperationException("JoinDataSet.finish");
    }
}
