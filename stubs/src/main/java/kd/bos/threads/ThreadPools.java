// Stand-in for the host platform's kd.bos.threads.ThreadPools: not the platform itself, only the members this project calls.
package kd.bos.threads;


public class ThreadPools {
    public static void executeOnce(String p0, Runnable p1) {
        throw new UnsupportedOperationException("ThreadPools.executeOnce");
    }
}
