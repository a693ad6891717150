// Stand-in for the host platform's kd.bos.entity.report.FilterInfo: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The filter of a report query: one item per field of the report's filter form (the host adds them from the
 * form's model), plus the items plug-ins add, plus the head filters of the form's filter grid.
 */
public class FilterInfo implements java.io.Serializable, Cloneable {
    private List<FilterItemInfo> items = new ArrayList<>();
    private List<QFilter> headFilters = new ArrayList<>();

    @Override
    public FilterInfo clone() {
        FilterInfo copy = new FilterInfo();
        items.forEach(i -> copy.items.add(i.copy()));
        copy.headFilters = new ArrayList<>(headFilters);
        return copy;
    }
    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }
    public void addFilterItem(String propName, Object value, String compareType) {
        items.add(new FilterItemInfo(propName, value, compareType));
    }
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : items) {
            if (propName.equals(item.getPropName())) {
                return item;
            }
        }
        return null;
    }
    public List<FilterItemInfo> getFilterItems() {
        return items;
    }
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }
    public boolean getBoolean(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item != null && item.getBoolean();
    }
    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }
    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }
    /** A single object set where a collection is expected reads as a collection of that object. */
    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object value = getValue(propName);
        if (value instanceof DynamicObject) {
            DynamicObjectCollection coll = new DynamicObjectCollection();
            coll.add((DynamicObject) value);
            return coll;
        }
        return (DynamicObjectCollection) value;
    }
    public int getInt(String propName) {
        return (int) getLong(propName);
    }
    /** A number, a numeric text, or a reference value (read as its id); empty is 0. */
    public long getLong(String propName) {
        Object value = getValue(propName);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (FilterItemInfo item : items) {
            if (item.getValue() != null && !"".equals(item.getValue())) {
                sb.append(sb.length() > 1 ? ", " : "").append(item.getPropName()).append('=').append(show(item.getValue()));
            }
        }
        return sb.append(headFilters.isEmpty() ? "" : ", headFilters=" + headFilters).append('}').toString();
    }

    /** A value as a user reads it: a reference as its id, a multi-reference as the list of ids. */
    static Object show(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(o -> ids.add(show(o)));
            return ids;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getDataEntityType().getProperties().containsKey("fbasedataid") ? show(obj.get("fbasedataid"))
                    : obj.getPkValue();
        }
        return value instanceof Date ? String.format("%tF", value) : value;
    }
}
