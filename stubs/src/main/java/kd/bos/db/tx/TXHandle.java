// Stand-in for the host platform's kd.bos.db.tx.TXHandle: not the platform itself, only the members this project calls.
package kd.bos.db.tx;

/** A transaction scope (see TX: plain, statements commit at once). */
public interface TXHandle extends AutoCloseable {
    default void close() {
    }

    /**
     * In the platform, closing a scope marked this way rolls it back, while this stub has an empty
     * body.
     */
    default void markRollback() {
    }
}
