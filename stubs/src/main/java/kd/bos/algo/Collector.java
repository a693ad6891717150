// Stand-in for the host platform's kd.bos.algo.Collector: not the platform itself, only the members this project calls.
package kd.bos.algo;

/** Receives the output rows of a GroupReduceFunction, each laid out as its result RowMeta. */
public interface Collector {
    void collect(Object[] values);
}
