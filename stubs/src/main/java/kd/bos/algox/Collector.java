// Stand-in for the host platform's kd.bos.algox.Collector: not the platform itself, only the members this project calls.
package kd.bos.algox;


public interface Collector {
    default void collect(RowX p0) {
        throw new UnsupportedOperationException("Collector.collect");
    }
}
