// Stand-in for the host platform's kd.bos.algo.input.OrmInput: not the platform itself, only the members this project calls.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
    public OrmInput(String p0, String p1, String p2, QFilter[] p3) {
    }
    public OrmInput(String p0, String p1, String p2, QFilter[] p3, RowMeta p4) {
    }
    public String getAlgoKey() {
        throw new UnsupportedOperationException("OrmInput.getAlgoKey");
    }
    public String getEntityName() {
        throw new UnsupportedOperationException("OrmInput.getEntityName");
    }
    public QFilter[] getFilters() {
        throw new UnsupportedOperationException("OrmInput.getFilters");
    }
    public RowMeta getRowMeta() {
        throw new UnsupportedOperationException("OrmInput.getRowMeta");
    }
    public String getSelectFields() {
        throw new UnsupportedOperationException("OrmInput.getSelectFields");
    }
}
