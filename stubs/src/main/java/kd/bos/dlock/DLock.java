// Stand-in for the host platform's kd.bos.dlock.DLock: not the platform itself, only the members this project calls.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

/** A lock by key, held until closed. The stand-in runs in one process, so the lock is an in-process one. */
public interface DLock extends AutoCloseable {
    static DLock create(String key, String description) {
        return new Local(key);
    }

    /** Releases the keys whoever holds them. */
    static void forceUnlock(String... keys) {
        for (String key : keys) {
            Local.HELD.remove(key);
        }
    }

    /** Takes the lock if no other holder has the key; does not wait. */
    boolean tryLock();

    /** Releases the lock if this instance holds it. */
    void close();

    final class Local implements DLock {
        private static final ConcurrentHashMap<String, Local> HELD = new ConcurrentHashMap<>();
        private final String key;

        private Local(String key) {
            this.key = key;
        }

        public boolean tryLock() {
            return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
        }

        public void close() {
            HELD.remove(key, this);
        }
    }
}
