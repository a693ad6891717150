// Stand-in for the host platform's kd.bos.algox.GroupReduceFunction: not the platform itself, only the members this project calls.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements java.io.Serializable {
    public abstract void reduce(Iterable<RowX> p0, Collector p1);
    public abstract RowMeta getResultRowMeta();
    public RowMeta getSourceRowMeta() {
        throw new UnsupportedOperationException("GroupReduceFunction.getSourceRowMeta");
    }
}
