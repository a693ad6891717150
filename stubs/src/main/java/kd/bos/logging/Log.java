// Stand-in for the host platform's kd.bos.logging.Log: not the platform itself, only the members this project calls.
package kd.bos.logging;

/** A logger; messages may carry slf4j-style "{}" placeholders. Obtained from {@link LogFactory}. */
public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);
}
