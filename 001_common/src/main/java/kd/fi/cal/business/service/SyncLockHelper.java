package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.fi.cal.business.process.ErrorMsg;

/**
 * Locks bills for one action so that other cost operations on the same bills wait or fail. One DLock per
 * bill (entity + id); the locks are released by close().
 */
public class SyncLockHelper implements AutoCloseable {

    /** Tries per bill when retrying, one second apart. */
    private static final int TRIES = 3;

    private final String action;
    private final DynamicObject[] bills;
    private final List<DLock> locks = new ArrayList<>(16);
    private boolean noRetry;

    public SyncLockHelper(String action, DynamicObject[] bills) {
        this.action = action;
        this.bills = bills;
    }

    /** With no retry, a bill locked by another operation fails at once. */
    public void setNoRetry(boolean noRetry) {
        this.noRetry = noRetry;
    }

    /** Locks every bill; returns one error per bill that another operation holds. */
    public List<ErrorMsg> lock() {
        List<ErrorMsg> errors = new ArrayList<>(0);
        for (DynamicObject bill : bills) {
            // The key holds the entity name and id, so any action on the same bill contends for
            // the same lock.
            DLock lock = DLock.create("cal_synclock_" + bill.getDataEntityType().getName() + "_" + bill.getPkValue(), action);
            boolean locked = lock.tryLock();
            // With TRIES at 3, a bill gets at most three tries and two one-second waits.
            for (int i = 1; !locked && !noRetry && i < TRIES; i++) {
                sleep();
                locked = lock.tryLock();
            }
            if (locked) {
                locks.add(lock);
            } else {
                // A lock that was not taken is still closed, so its handle is freed.
                release(lock);
                // Bills without a billno field are named by their id in the message.
                String no = bill.getDataEntityType().getProperty("billno") == null ? String.valueOf(bill.getPkValue()) : bill.getString("billno");
                errors.add(new ErrorMsg(String.format(ResManager.loadKDString("单据%1$s正在执行其他操作，请稍后再试。",
                        "SyncLockHelper_0", "fi-cal-business"), no)));
            }
        }
        // Locks taken before a failure stay held, so callers must still call close().
        return errors;
    }

    @Override
    public void close() {
        locks.forEach(SyncLockHelper::release);
        locks.clear();
    }

    private static void release(DLock lock) {
        try {
            lock.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the retry goes on without waiting.
            Thread.currentThread().interrupt();
        }
    }
}
