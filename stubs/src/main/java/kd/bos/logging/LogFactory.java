// Stand-in for the host platform's kd.bos.logging.LogFactory: not the platform itself, only the members this project calls.
package kd.bos.logging;


public class LogFactory {
    public static Log getLog(Class p0) {
        throw new UnsupportedOperationException("LogFactory.getLog");
    }
}
