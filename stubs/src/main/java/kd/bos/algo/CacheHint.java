// Stand-in for the host platform's kd.bos.algo.CacheHint: not the platform itself, only the members this project calls.
package kd.bos.algo;


public class CacheHint {
    public CacheHint() {
    }
    public void setTimeout(long p0, java.util.concurrent.TimeUnit p1) {
        throw new UnsupportedOperationException("CacheHint.setTimeout");
    }
}
