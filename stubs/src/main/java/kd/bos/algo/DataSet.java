// Stand-in for the host platform's kd.bos.algo.DataSet: not the platform itself, only the members this project calls.
package kd.bos.algo;

import java.util.*;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    default DataSet addField(String p0, String p1) {
        throw new UnsupportedOperationException("DataSet.addField");
    }
    default DataSet addNullField(String... p0) {
        throw new UnsupportedOperationException("DataSet.addNullField");
    }
    default CachedDataSet cache(CacheHint p0) {
        throw new UnsupportedOperationException("DataSet.cache");
    }
    default void close() {
        throw new UnsupportedOperationException("DataSet.close");
    }
    default DataSet copy() {
        throw new UnsupportedOperationException("DataSet.copy");
    }
    default DataSet filter(String p0) {
        throw new UnsupportedOperationException("DataSet.filter");
    }
    default DataSet filter(String p0, Map<String,Object> p1) {
        throw new UnsupportedOperationException("DataSet.filter");
    }
    default JoinDataSet fullJoin(DataSet p0) {
        throw new UnsupportedOperationException("DataSet.fullJoin");
    }
    default RowMeta getRowMeta() {
        throw new UnsupportedOperationException("DataSet.getRowMeta");
    }
    default GroupbyDataSet groupBy() {
        throw new UnsupportedOperationException("DataSet.groupBy");
    }
    default GroupbyDataSet groupBy(String[] p0) {
        throw new UnsupportedOperationException("DataSet.groupBy");
    }
    default boolean hasNext() {
        throw new UnsupportedOperationException("DataSet.hasNext");
    }
    default boolean isEmpty() {
        throw new UnsupportedOperationException("DataSet.isEmpty");
    }
    default Iterator<Row> iterator() {
        throw new UnsupportedOperationException("DataSet.iterator");
    }
    default JoinDataSet join(DataSet p0) {
        throw new UnsupportedOperationException("DataSet.join");
    }
    default JoinDataSet join(DataSet p0, JoinType p1) {
        throw new UnsupportedOperationException("DataSet.join");
    }
    default JoinDataSet leftJoin(DataSet p0) {
        throw new UnsupportedOperationException("DataSet.leftJoin");
    }
    default DataSet map(MapFunction p0) {
        throw new UnsupportedOperationException("DataSet.map");
    }
    default Row next() {
        throw new UnsupportedOperationException("DataSet.next");
    }
    default DataSet orderBy(String[] p0) {
        throw new UnsupportedOperationException("DataSet.orderBy");
    }
    default DataSet removeFields(String... p0) {
        throw new UnsupportedOperationException("DataSet.removeFields");
    }
    default DataSet select(String p0) {
        throw new UnsupportedOperationException("DataSet.select");
    }
    default DataSet select(String[] p0) {
        throw new UnsupportedOperationException("DataSet.select");
    }
    default DataSet[] splitByFilter(String[] p0, boolean p1) {
        throw new UnsupportedOperationException("DataSet.splitByFilter");
    }
    default DataSet top(int p0) {
        throw new UnsupportedOperationException("DataSet.top");
    }
    default DataSet union(DataSet p0) {
        throw new UnsupportedOperationException("DataSet.union");
    }
    default DataSet union(DataSet... p0) {
        throw new UnsupportedOperationException("DataSet.union");
    }
    default DataSet where(String p0) {
        throw new UnsupportedOperationException("DataSet.where");
    }
}
