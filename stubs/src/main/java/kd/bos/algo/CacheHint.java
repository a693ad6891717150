// Stand-in for the host platform's kd.bos.algo.CacheHint: not the platform itself, only the members this project calls.
package kd.bos.algo;

/** Options of DataSet.cache. */
public class CacheHint {
    public CacheHint() {
    }

    /** The in-memory cache keeps entries until Algo.removeCacheDataSet, so a timeout changes nothing. */
    public void setTimeout(long timeout, java.util.concurrent.TimeUnit unit) {
    }
}
