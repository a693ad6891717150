// Stand-in for the host platform's kd.bos.db.DBRoute: not the platform itself, only the members this project calls.
package kd.bos.db;

/** A named database route; all routes lead to the one database. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
