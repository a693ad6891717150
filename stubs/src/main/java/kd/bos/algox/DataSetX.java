// Stand-in for the host platform's kd.bos.algox.DataSetX: not the platform itself, only the members this project calls.
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

/**
 * A distributed-style DataSet, run here in memory with the same expressions as kd.bos.algo.DataSet. A DataSetX can be
 * used more than once (each operation derives a new one); output writes its rows to the job's output.
 */
public interface DataSetX {
    /** Appends the fields, each holding the given constant. */
    DataSetX addFields(Field[] fields, Object[] values);

    DataSetX filter(String condition);

    DataSetX filter(FilterFunction fn);

    RowMeta getRowMeta();

    GroupbyDataSetX groupBy(String[] fields);

    JoinDataSetX join(DataSetX right);

    JoinDataSetX leftJoin(DataSetX right);

    DataSetX map(MapFunction fn);

    DataSetX orderBy(String[] items);

    void output(DataSetOutput output);

    /** Reduces all rows as one group. */
    DataSetX reduceGroup(GroupReduceFunction fn);

    DataSetX removeFields(String[] names);

    DataSetX select(String[] items);

    DataSetX union(DataSetX other);
}
