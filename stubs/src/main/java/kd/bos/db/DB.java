// Stand-in for the host platform's kd.bos.db.DB: not the platform itself, only the members this project calls.
package kd.bos.db;

import java.util.*;
import kd.bos.algo.DataSet;
import kd.bos.db.impl.Database;

/** Raw SQL on the one database (kd.bos.db.impl.Database); every route reaches it. */
public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return Database.execute(sql);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return Database.execute(sql.sql(), sql.params());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.update(sql, params);
    }

    /** A new id from the one sequence; the table name does not matter. */
    public static long genLongId(String table) {
        return Database.nextId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Database.dataSet(sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Database.dataSet(sql.sql(), sql.params());
    }
}
