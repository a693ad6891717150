// Stand-in for the host platform's kd.bos.orm.ORM: not the platform itself, only the members this project calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
    public static ORM create() {
        throw new UnsupportedOperationException("ORM.create");
    }
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet p0) {
        throw new UnsupportedOperationException("ORM.toPlainDynamicObjectCollection");
    }
    public RowMeta createRowMeta(String p0, String p1) {
        throw new UnsupportedOperationException("ORM.createRowMeta");
    }
}
