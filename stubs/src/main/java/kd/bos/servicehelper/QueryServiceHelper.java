// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/** Entity queries (see EntityStore.query): select "a.b.c as x, ...", filters, order "x desc, ...". */
public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.query(entity, "id", filters, null, 1).rows().isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        EntityStore.Rows r = EntityStore.query(entity, select, filters, orderBy, -1);
        return EntityStore.plain(entity, r.names(), r.types(), r.rows());
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    /** At most top rows (top < 0: all). */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return EntityStore.dataSet(EntityStore.query(entity, select, filters, orderBy, top));
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        EntityStore.Rows r = EntityStore.query(entity, select, filters, null, 1);
        DynamicObjectCollection rows = EntityStore.plain(entity, r.names(), r.types(), r.rows());
        return rows.isEmpty() ? null : rows.get(0);
    }
}
