// Stand-in for the host platform's kd.bos.algox.MapFunction: not the platform itself, only the members this project calls.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements java.io.Serializable {
    public abstract RowX map(RowX p0);
    public abstract RowMeta getResultRowMeta();
}
