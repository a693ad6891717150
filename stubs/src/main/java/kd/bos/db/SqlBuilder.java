// Stand-in for the host platform's kd.bos.db.SqlBuilder: not the platform itself, only the members this project calls.
package kd.bos.db;


public class SqlBuilder {
    public SqlBuilder() {
    }
    public SqlBuilder append(String p0, Object... p1) {
        throw new UnsupportedOperationException("SqlBuilder.append");
    }
    public SqlBuilder appendIn(String p0, Object[] p1) {
        throw new UnsupportedOperationException("SqlBuilder.appendIn");
    }
}
