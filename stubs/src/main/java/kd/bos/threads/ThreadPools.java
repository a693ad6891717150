// Stand-in for the host platform's kd.bos.threads.ThreadPools: not the platform itself, only the members this project calls.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A shared pool of daemon threads. */
public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kd-pool");
        t.setDaemon(true);
        return t;
    });

    /** Runs the task once on a pool thread; the name only labels the task. */
    public static void executeOnce(String name, Runnable task) {
        POOL.execute(task);
    }
}
