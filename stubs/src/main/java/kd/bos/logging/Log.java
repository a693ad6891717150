// Stand-in for the host platform's kd.bos.logging.Log: not the platform itself, only the members this project calls.
package kd.bos.logging;


public interface Log {
    default void info(String p0) {
        throw new UnsupportedOperationException("Log.info");
    }
    default void info(String p0, Object... p1) {
        throw new UnsupportedOperationException("Log.info");
    }
    default void error(String p0) {
        throw new UnsupportedOperationException("Log.error");
    }
    default void error(Throwable p0) {
        throw new UnsupportedOperationException("Log.error");
    }
    default void error(String p0, Throwable p1) {
        throw new UnsupportedOperationException("Log.error");
    }
}
