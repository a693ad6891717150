// Stand-in for the host platform's kd.bos.db.tx.TXHandle: not the platform itself, only the members this project calls.
package kd.bos.db.tx;


public interface TXHandle extends AutoCloseable {
    default void close() {
        throw new UnsupportedOperationException("TXHandle.close");
    }
    default void markRollback() {
        throw new UnsupportedOperationException("TXHandle.markRollback");
    }
}
