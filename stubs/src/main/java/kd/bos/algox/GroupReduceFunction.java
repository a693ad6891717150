// Stand-in for the host platform's kd.bos.algox.GroupReduceFunction: not the platform itself, only the members this project calls.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

/**
 * A function for reduceGroup: reduce is called once per group with the group's rows; each collected RowX becomes one
 * output row laid out as getResultRowMeta().
 */
public abstract class GroupReduceFunction implements java.io.Serializable {
    RowMeta sourceRowMeta;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();

    /** The fields of the rows passed to reduce, given by the engine before the first call. */
    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }
}
