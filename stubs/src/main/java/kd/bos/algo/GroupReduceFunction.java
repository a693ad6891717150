// Stand-in for the host platform's kd.bos.algo.GroupReduceFunction: not the platform itself, only the members this project calls.
package kd.bos.algo;

/**
 * A function for GroupbyDataSet.reduceGroup: the engine calls reduce once per group with the group's rows (in input
 * order); every collected Object[] becomes one output row laid out as getResultRowMeta().
 */
public abstract class GroupReduceFunction implements java.io.Serializable {
    public abstract void reduce(Iterable<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
