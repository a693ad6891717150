// Stand-in for the host platform's kd.bos.algox.DataSetX: not the platform itself, only the members this project calls.
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public interface DataSetX {
    default DataSetX addFields(Field[] p0, Object[] p1) {
        throw new UnsupportedOperationException("DataSetX.addFields");
    }
    default DataSetX filter(String p0) {
        throw new UnsupportedOperationException("DataSetX.filter");
    }
    default DataSetX filter(FilterFunction p0) {
        throw new UnsupportedOperationException("DataSetX.filter");
    }
    default RowMeta getRowMeta() {
        throw new UnsupportedOperationException("DataSetX.getRowMeta");
    }
    default GroupbyDataSetX groupBy(String[] p0) {
        throw new UnsupportedOperationException("DataSetX.groupBy");
    }
    default JoinDataSetX join(DataSetX p0) {
        throw new UnsupportedOperationException("DataSetX.join");
    }
    default JoinDataSetX leftJoin(DataSetX p0) {
        throw new UnsupportedOperationException("DataSetX.leftJoin");
    }
    default DataSetX map(MapFunction p0) {
        throw new UnsupportedOperationException("DataSetX.map");
    }
    default DataSetX orderBy(String[] p0) {
        throw new UnsupportedOperationException("DataSetX.orderBy");
    }
    default void output(DataSetOutput p0) {
        throw new UnsupportedOperationException("DataSetX.output");
    }
    default DataSetX reduceGroup(GroupReduceFunction p0) {
        throw new UnsupportedOperationException("DataSetX.reduceGroup");
    }
    default DataSetX removeFields(String[] p0) {
        throw new UnsupportedOperationException("DataSetX.removeFields");
    }
    default DataSetX select(String[] p0) {
        throw new UnsupportedOperationException("DataSetX.select");
    }
    default DataSetX union(DataSetX p0) {
        throw new UnsupportedOperationException("DataSetX.union");
    }
}
