// Stand-in for the host platform's kd.bos.entity.filter.FilterBuilder: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;

import java.util.*;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a filter condition on an entity into a QFilter (null when it has no rows). */
public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }
    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition == null ? Collections.<SimpleFilterRow>emptyList() : condition.getFilterRow()) {
            QFilter q = toQFilter(row);
            qFilter = qFilter == null ? q : "1".equals(row.getLogic()) ? qFilter.or(q) : qFilter.and(q);
        }
    }
    public QFilter getQFilter() {
        return qFilter;
    }

    /** One value compares with the operator; several values compare with "in" ("not in" for a negation). */
    private static QFilter toQFilter(SimpleFilterRow row) {
        // a condition saved by the filter editor keeps its code: "105" is "equals" (exprTran "等于" in the saved conditions)
        String op = "105".equals(row.getCompareType().trim()) ? "=" : row.getCompareType().trim().toLowerCase();
        String field = row.getFieldName();
        if ("is null".equals(op)) {
            return QFilter.isNull(field);
        }
        if ("is not null".equals(op)) {
            return QFilter.of(field + " is not null");
        }
        List<Object> values = new ArrayList<>();
        row.getValue().forEach(v -> values.add(v.getValue()));
        if (values.size() == 1) {
            return new QFilter(field, op, values.get(0));
        }
        return new QFilter(field, "!=".equals(op) || "<>".equals(op) || "not in".equals(op) ? "not in" : "in", values);
    }
}
