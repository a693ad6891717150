// Stand-in for the host platform's kd.bos.algo.DataSet: not the platform itself, only the members this project calls.
package kd.bos.algo;

import java.util.Map;

/**
 * Rows with a RowMeta. A DataSet is read once: iterating (for-each, hasNext/next) consumes its rows, so code copies
 * before reading twice. The operations (select, filter, groupBy, ...) return new DataSets over the rows not read yet.
 * Expression strings use the engine of kd.bos.algo.impl.ExprParser.
 */
public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {
    /** Appends a column computed by expr (PreRowValue(x) reads x of the previous output row). */
    DataSet addField(String expr, String alias);

    /** Appends columns that hold null. */
    DataSet addNullField(String... names);

    CachedDataSet cache(CacheHint hint);

    void close();

    /** A DataSet over the same unread rows; this one is not consumed. */
    DataSet copy();

    /** The rows whose condition is TRUE. */
    DataSet filter(String condition);

    /** As filter(String), where "x in name" reads the collection params.get(name). */
    DataSet filter(String condition, Map<String, Object> params);

    JoinDataSet fullJoin(DataSet right);

    RowMeta getRowMeta();

    /** Grouping over all rows: one result row when there are rows. */
    GroupbyDataSet groupBy();

    /** Groups by the given fields; null or an empty array groups all rows into one. */
    GroupbyDataSet groupBy(String[] fields);

    boolean hasNext();

    boolean isEmpty();

    /** This DataSet itself: iterating consumes it. */
    java.util.Iterator<Row> iterator();

    /** Inner join. */
    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    /** One output row per input row, laid out as fn.getResultRowMeta(). */
    DataSet map(MapFunction fn);

    Row next();

    /** Sorts by the items ("f", "f desc", "f asc"); nulls come first in ascending order; the sort is stable. */
    DataSet orderBy(String[] items);

    DataSet removeFields(String... names);

    /** A comma-separated select list, items "expr [as alias]". */
    DataSet select(String list);

    DataSet select(String[] items);

    /** One DataSet per filter with the rows that match it (each row goes to the first match); with others, a last one for the rest. */
    DataSet[] splitByFilter(String[] filters, boolean others);

    DataSet top(int n);

    /** Appends the rows of other, position by position, under this DataSet's fields. */
    DataSet union(DataSet other);

    DataSet union(DataSet... others);

    /** Same as filter(String). */
    DataSet where(String condition);
}
