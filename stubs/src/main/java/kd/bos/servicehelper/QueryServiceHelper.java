// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String p0, QFilter[] p1) {
        throw new UnsupportedOperationException("QueryServiceHelper.exists");
    }
    public static DynamicObjectCollection query(String p0, String p1, QFilter[] p2) {
        throw new UnsupportedOperationException("QueryServiceHelper.query");
    }
    public static DynamicObjectCollection query(String p0, String p1, QFilter[] p2, String p3) {
        throw new UnsupportedOperationException("QueryServiceHelper.query");
    }
    public static DynamicObjectCollection query(String p0, String p1, String p2, QFilter[] p3, String p4) {
        throw new UnsupportedOperationException("QueryServiceHelper.query");
    }
    public static DataSet queryDataSet(String p0, String p1, String p2, QFilter[] p3, String p4) {
        throw new UnsupportedOperationException("QueryServiceHelper.queryDataSet");
    }
    public static DataSet queryDataSet(String p0, String p1, String p2, QFilter[] p3, String p4, int p5) {
        throw new UnsupportedOperationException("QueryServiceHelper.queryDataSet");
    }
    public static DynamicObject queryOne(String p0, String p1, QFilter[] p2) {
        throw new UnsupportedOperationException("QueryServiceHelper.queryOne");
    }
}
