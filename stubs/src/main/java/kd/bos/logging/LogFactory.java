// Stand-in for the host platform's kd.bos.logging.LogFactory: not the platform itself, only the members this project calls.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs to stderr, one line per message, so that the program's own output stays clean.
 * Setting: system property {@code kd.log.level} = {@code info} | {@code error} | {@code off}; default {@code error}
 * (quiet: only errors are written).
 */
public class LogFactory {
    public static Log getLog(Class cls) {
        return new StderrLog(cls.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static int level() {
            String v = System.getProperty("kd.log.level", "error");
            return "info".equalsIgnoreCase(v) ? 2 : "off".equalsIgnoreCase(v) ? 0 : 1;
        }

        private void write(int lvl, String msg, Throwable t) {
            if (level() < lvl) {
                return;
            }
            StringBuilder sb = new StringBuilder(lvl == 1 ? "ERROR " : "INFO ").append(name).append(": ").append(msg);
            if (t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                sb.append(System.lineSeparator()).append(sw);
            }
            System.err.println(sb);
        }

        public void info(String msg) {
            write(2, msg, null);
        }

        public void info(String msg, Object... args) {
            // "{}" takes the next argument; a Throwable left over is written as a stack trace
            StringBuilder sb = new StringBuilder();
            int i = 0, from = 0, at;
            while ((at = msg.indexOf("{}", from)) >= 0 && i < args.length) {
                sb.append(msg, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
            Throwable t = i < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
            write(2, sb.toString(), t);
        }

        public void error(String msg) {
            write(1, msg, null);
        }

        public void error(Throwable t) {
            write(1, String.valueOf(t), t);
        }

        public void error(String msg, Throwable t) {
            write(1, msg, t);
        }
    }
}
