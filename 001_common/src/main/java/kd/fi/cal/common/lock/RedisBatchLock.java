package kd.fi.cal.common.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * Locks a batch of keys in the platform's distributed lock service, all or none per try: lock() takes
 * every key it can and records the others in getLockFailIdMsgMap(); unlock() (and close) releases the
 * keys taken. The lock service holds a lock until it is released or its holder is gone; the expiry
 * given here is the lease the service is asked for (it is part of the lock description).
 */
public class RedisBatchLock implements AutoCloseable {
    private final String key;
    private final String description;
    /**
     * This is empty by default, so lock() before setLockKeys takes nothing.
     */
    private Set<String> lockKeys = new HashSet<>(0);
    private final List<DLock> heldLocks = new ArrayList<>(16);
    private final Map<Object, String> lockFailIdMsgMap = new HashMap<>(4);

    /**
     * @param key           lock group, the first part of every lock name
     * @param expireSeconds lease in seconds asked of the lock service
     * @param prefix        owner of the locks, used in the lock description
     */
    public RedisBatchLock(String key, int expireSeconds, String prefix) {
        this.key = key;
        this.description = prefix + ";expire=" + expireSeconds;
    }

    public void setLockKeys(Set<String> lockKeys) {
        // The caller's set is kept, not copied. Changing it before lock() changes what gets
        // locked.
        this.lockKeys = lockKeys == null ? new HashSet<>(0) : lockKeys;
    }

    /** Tries every key once; keys held elsewhere are reported in getLockFailIdMsgMap(). */
    public void lock() {
        // Only this call's failures are reported. Locks taken by an earlier call stay in heldLocks
        // until unlock().
        lockFailIdMsgMap.clear();
        for (String lockKey : lockKeys) {
            // The lock name is group, slash, key; for example, group "cal" and key "1001" give
            // "cal/1001".
            DLock lock = DLock.create(key + "/" + lockKey, description);
            // A failed try is recorded once and not retried.
            if (lock.tryLock()) {
                heldLocks.add(lock);
            } else {
                lockFailIdMsgMap.put(lockKey, String.format(ResManager.loadKDString("%1$s 已被其他操作锁定。",
                        "RedisBatchLock_0", "fi-cal-common"), lockKey));
            }
        }
    }

    public void unlock() {
        for (DLock lock : heldLocks) {
            try {
                // If one close throws, the loop stops: later locks stay held and heldLocks is not
                // cleared.
                lock.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Clearing makes a second unlock() or close() do nothing.
        heldLocks.clear();
    }

    public Map<Object, String> getLockFailIdMsgMap() {
        return lockFailIdMsgMap;
    }

    @Override
    public void close() {
        unlock();
    }
}
