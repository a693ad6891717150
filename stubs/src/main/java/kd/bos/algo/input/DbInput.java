// Stand-in for the host platform's kd.bos.algo.input.DbInput: not the platform itself, only the members this project calls.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/** Raw SQL (with optional parameters) run by DB.queryDataSet; a given RowMeta fixes the field types. */
public class DbInput implements Input {
    private final String algoKey;
    private final String routeKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet createDataSet() {
        DataSet ds;
        if (params == null || params.length == 0) {
            ds = DB.queryDataSet(algoKey, DBRoute.of(routeKey), sql);
        } else {
            ds = DB.queryDataSet(algoKey, DBRoute.of(routeKey), new SqlBuilder().append(sql, params));
        }
        return rowMeta == null ? ds : new MemDataSet(rowMeta.copy(), MemDataSet.of(ds).rows());
    }
}
