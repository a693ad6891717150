// Stand-in for the host platform's kd.bos.db.tx.TX: not the platform itself, only the members this project calls.
package kd.bos.db.tx;


public class TX {
    public static TXHandle required() {
        throw new UnsupportedOperationException("TX.required");
    }
    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException("TX.requiresNew");
    }
}
