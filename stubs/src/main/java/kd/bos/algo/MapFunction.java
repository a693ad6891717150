// Stand-in for the host platform's kd.bos.algo.MapFunction: not the platform itself, only the members this project calls.
package kd.bos.algo;

/**
 * A function for DataSet.map: the engine calls map once per input row, in row order, and the returned values form
 * one output row laid out as getResultRowMeta() (values are read as that meta's field types).
 */
public abstract class MapFunction implements java.io.Serializable {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
