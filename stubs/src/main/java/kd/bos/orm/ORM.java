// Stand-in for the host platform's kd.bos.orm.ORM: not the platform itself, only the members this project calls.
package kd.bos.orm;

import java.util.*;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Reads the DataSet into plain objects named by its fields. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return EntityStore.plain(null, names, null, rows);
    }

    /** The fields that a query of the entity with this select list gives. */
    public RowMeta createRowMeta(String entity, String select) {
        return EntityStore.rowMeta(EntityStore.query(entity, select, null, null, -1));
    }
}
