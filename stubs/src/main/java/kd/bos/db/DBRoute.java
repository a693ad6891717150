// Stand-in for the host platform's kd.bos.db.DBRoute: not the platform itself, only the members this project calls.
package kd.bos.db;


public class DBRoute {
    public DBRoute(String p0) {
    }
    public static DBRoute of(String p0) {
        throw new UnsupportedOperationException("DBRoute.of");
    }
    public String getRouteKey() {
        throw new UnsupportedOperationException("DBRoute.getRouteKey");
    }
}
