// Stand-in for the host platform's kd.bos.dlock.DLock: not the platform itself, only the members this project calls.
package kd.bos.dlock;


public interface DLock extends AutoCloseable {
    static DLock create(String p0, String p1) {
        throw new UnsupportedOperationException("DLock.create");
    }
    default boolean tryLock() {
        throw new UnsupportedOperationException("DLock.tryLock");
    }
}
