// Stand-in for the host platform's kd.bos.algox.MapFunction: not the platform itself, only the members this project calls.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

/** A function for DataSetX.map: one output row (laid out as getResultRowMeta()) per input row, in row order. */
public abstract class MapFunction implements java.io.Serializable {
    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
