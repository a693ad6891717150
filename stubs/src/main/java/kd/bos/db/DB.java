// Stand-in for the host platform's kd.bos.db.DB: not the platform itself, only the members this project calls.
package kd.bos.db;

import java.util.*;
import kd.bos.algo.DataSet;

public class DB {
    public static boolean execute(DBRoute p0, String p1) {
        throw new UnsupportedOperationException("DB.execute");
    }
    public static boolean execute(DBRoute p0, SqlBuilder p1) {
        throw new UnsupportedOperationException("DB.execute");
    }
    public static int[] executeBatch(DBRoute p0, String p1, List<Object[]> p2) {
        throw new UnsupportedOperationException("DB.executeBatch");
    }
    public static long genLongId(String p0) {
        throw new UnsupportedOperationException("DB.genLongId");
    }
    public static DataSet queryDataSet(String p0, DBRoute p1, String p2) {
        throw new UnsupportedOperationException("DB.queryDataSet");
    }
    public static DataSet queryDataSet(String p0, DBRoute p1, SqlBuilder p2) {
        throw new UnsupportedOperationException("DB.queryDataSet");
    }
}
