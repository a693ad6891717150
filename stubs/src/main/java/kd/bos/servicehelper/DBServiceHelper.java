// Stand-in for the host platform's kd.bos.servicehelper.DBServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import kd.bos.db.impl.Database;

public class DBServiceHelper {
    /** Count new ids from the one sequence; the table name does not matter. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.nextId();
        }
        return ids;
    }
}
