// Stand-in for the host platform's kd.bos.algo.CachedDataSet: not the platform itself, only the members this project calls.
package kd.bos.algo;

/** A DataSet kept under an id (Algo.getCacheDataSet); each toDataSet gives a fresh DataSet over its rows. */
public interface CachedDataSet {
    String getCacheId();

    DataSet toDataSet(Algo algo, boolean unused);
}
