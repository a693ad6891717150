// Stand-in for the host platform's kd.bos.algox.Collector: not the platform itself, only the members this project calls.
package kd.bos.algox;

/** Receives the output rows of a GroupReduceFunction. */
public interface Collector {
    void collect(RowX row);
}
