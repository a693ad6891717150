// Stand-in for the host platform's kd.bos.db.SqlBuilder: not the platform itself, only the members this project calls.
package kd.bos.db;

import java.util.*;

/** SQL text with "?" parameters, built piece by piece. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends " column IN (?, ...)" with the values as parameters; no values match no row. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(' ').append(column).append(" IN (");
        if (values.length == 0) {
            sql.append("NULL");
        }
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    String sql() {
        return sql.toString();
    }

    Object[] params() {
        return params.toArray();
    }
}
