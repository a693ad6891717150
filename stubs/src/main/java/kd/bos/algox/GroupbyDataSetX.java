// Stand-in for the host platform's kd.bos.algox.GroupbyDataSetX: not the platform itself, only the members this project calls.
package kd.bos.algox;


public interface GroupbyDataSetX extends DataSetX {
    default DataSetX reduceGroup(GroupReduceFunction p0) {
        throw new UnsupportedOperationException("GroupbyDataSetX.reduceGroup");
    }
    default GroupbyDataSetX sum(String p0) {
        throw new UnsupportedOperationException("GroupbyDataSetX.sum");
    }
    default GroupbyDataSetX max(String p0) {
        throw new UnsupportedOperationException("GroupbyDataSetX.max");
    }
    default GroupbyDataSetX min(String p0) {
        throw new UnsupportedOperationException("GroupbyDataSetX.min");
    }
}
