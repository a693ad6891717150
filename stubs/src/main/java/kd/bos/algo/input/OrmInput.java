// Stand-in for the host platform's kd.bos.algo.input.OrmInput: not the platform itself, only the members this project calls.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An entity query (QueryServiceHelper.queryDataSet). The RowMeta, given or derived from the entity metadata, fixes the
 * field types: callers change them through getRowMeta().getField(..).setDataType(..) before the query runs.
 */
public class OrmInput implements Input {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = ORM.create().createRowMeta(entityName, selectFields);
        }
        return rowMeta;
    }

    public String getSelectFields() {
        return selectFields;
    }

    @Override
    public DataSet createDataSet() {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
        return rowMeta == null ? ds : new MemDataSet(rowMeta.copy(), MemDataSet.of(ds).rows());
    }
}
