// Stand-in for the host platform's kd.bos.db.tx.TX: not the platform itself, only the members this project calls.
package kd.bos.db.tx;

/**
 * Transactions, plain: the one database connection commits every statement at once, so a transaction scope changes
 * nothing and a rollback mark undoes nothing.
 */
public class TX {
    private static final TXHandle PLAIN = new TXHandle() {
    };

    public static TXHandle required() {
        return PLAIN;
    }

    public static TXHandle requiresNew() {
        // The platform opens a separate transaction here, while this stub returns the same plain
        // handle as required().
        return PLAIN;
    }
}
