// Stand-in for the host platform's kd.bos.mvc.report.ReportListModel: not the platform itself, only the members this project calls.
package kd.bos.mvc.report;

import java.math.BigDecimal;
import java.util.*;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.AbstractReportModel;

/**
 * The rows of a report list, read once from the query plug-in's DataSet. A row reads as an object whose basedata
 * columns hold the referenced objects ("itemclass" columns: the entity named by their typeProp column).
 */
public class ReportListModel extends AbstractReportModel {
    private static final String NOLINK = "<nolink>";
    private String[] fields = new String[0];
    private final List<Object[]> rows = new ArrayList<>();
    private DynamicObjectType rowType = new DynamicObjectType("reportrow");
    /** How many times the list was filled (each search, and each refresh a plug-in invokes). */
    public int loads;

    /** Reads the rows of the DataSet (none when null). */
    void load(DataSet dataSet) {
        loads++;
        rows.clear();
        fields = dataSet == null ? new String[0] : dataSet.getRowMeta().getFieldNames();
        if (dataSet != null) {
            for (Row row : dataSet) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
    }

    /** Types the rows by the columns: basedata columns refer to their entity, itemclass columns to the typeProp's. */
    void setColumns(List<ReportColumn> columns, Map<String,String> typeProps) {
        rowType = new DynamicObjectType("reportrow");
        Map<String,ReportColumn> byKey = new HashMap<>();
        columns.forEach(c -> byKey.put(c.getFieldKey(), c));
        for (String field : fields) {
            ReportColumn col = byKey.get(field);
            DynamicProperty prop;
            if (col != null && "basedata".equals(col.getFieldType()) && col.getEntityId() != null) {
                prop = new BasedataProp();
                ((BasedataProp) prop).refEntity = col.getEntityId();
                prop.type = DynamicObject.class;
            } else if (typeProps.containsKey(field)) {
                prop = new ItemClassProp();
                ((ItemClassProp) prop).typePropName = typeProps.get(field);
                prop.type = DynamicObject.class;
            } else {
                prop = new DynamicProperty();
            }
            prop.name = field;
            prop.parent = rowType;
            rowType.getProperties().add(prop);
        }
    }

    public String getPageId() {
        return pageId;
    }
    public int getRowCount() {
        return rows.size();
    }
    public DynamicObject getRowData(int row) {
        DynamicObject obj = new DynamicObject(rowType);
        for (int i = 0; i < fields.length; i++) {
            obj.set(fields[i], rows.get(row)[i]);
        }
        return obj;
    }

    /** The rows as a user reads them: a header of captions, then one tab-separated line per row. */
    public List<String> lines(List<AbstractReportColumn> columns) {
        List<ReportColumn> shown = new ArrayList<>();
        for (ReportColumn col : ReportView.leaves(columns)) {
            if (!col.isHide()) {
                shown.add(col);
            }
        }
        if (shown.isEmpty()) {
            for (String field : fields) {
                ReportColumn col = new ReportColumn();
                col.setFieldKey(field);
                shown.add(col);
            }
        }
        List<String> lines = new ArrayList<>();
        StringJoiner head = new StringJoiner("\t");
        shown.forEach(c -> head.add(c.getCaption() == null ? c.getFieldKey() : c.getCaption().getLocaleValue()));
        lines.add(head.toString());
        for (int r = 0; r < rows.size(); r++) {
            DynamicObject obj = getRowData(r);
            StringJoiner line = new StringJoiner("\t");
            for (ReportColumn col : shown) {
                line.add(text(obj, col));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** A cell whose text starts with "<nolink>" is shown without that mark and without a link. */
    static boolean noLink(DynamicObject row, String key) {
        return row.getDataEntityType().getProperties().containsKey(key) && row.get(key) instanceof String
                && ((String) row.get(key)).startsWith(NOLINK);
    }

    private String text(DynamicObject row, ReportColumn col) {
        String key = "basedataprop".equals(col.getFieldType()) ? col.getRefBasedataProp() : col.getFieldKey();
        if (!row.getDataEntityType().getProperties().containsKey(key)) {
            return "";
        }
        Object v = row.get(key);
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            String prop = col.getDisplayProp() != null ? col.getDisplayProp() : "name";
            v = ref.getDataEntityType().getProperties().containsKey(prop) ? ref.get(prop) : ref.getPkValue();
        }
        if (noLink(row, key)) {
            v = ((String) v).substring(NOLINK.length());
        }
        return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                : v instanceof Date ? String.format("%tF", v) : v.toString();
    }
}
