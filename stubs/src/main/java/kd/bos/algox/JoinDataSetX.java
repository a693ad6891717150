// Stand-in for the host platform's kd.bos.algox.JoinDataSetX: not the platform itself, only the members this project calls.
package kd.bos.algox;


public interface JoinDataSetX {
    default JoinDataSetX on(String p0, String p1) {
        throw new UnsupportedOperationException("JoinDataSetX.on");
    }
    default DataSetX select(String[] p0) {
        throw new UnsupportedOperationException("JoinDataSetX.select");
    }
    default DataSetX select(String[] p0, String[] p1) {
        throw new UnsupportedOperationException("JoinDataSetX.select");
    }
}
