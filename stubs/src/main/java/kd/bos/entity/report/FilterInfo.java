// Stand-in for the host platform's kd.bos.entity.report.FilterInfo: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo implements java.io.Serializable, Cloneable {
    public FilterInfo clone() {
        throw new UnsupportedOperationException("FilterInfo.clone");
    }
    public void addFilterItem(String p0, Object p1) {
        throw new UnsupportedOperationException("FilterInfo.addFilterItem");
    }
    public void addFilterItem(String p0, Object p1, String p2) {
        throw new UnsupportedOperationException("FilterInfo.addFilterItem");
    }
    public boolean getBoolean(String p0) {
        throw new UnsupportedOperationException("FilterInfo.getBoolean");
    }
    public Date getDate(String p0) {
        throw new UnsupportedOperationException("FilterInfo.getDate");
    }
    public DynamicObject getDynamicObject(String p0) {
        throw new UnsupportedOperationException("FilterInfo.getDynamicObject");
    }
    public DynamicObjectCollection getDynamicObjectCollection(String p0) {
        throw new UnsupportedOperationException("FilterInfo.getDynamicObjectCollection");
    }
    public FilterItemInfo getFilterItem(String p0) {
        throw new UnsupportedOperationException("FilterInfo.getFilterItem");
    }
    public List<FilterItemInfo> getFilterItems() {
        throw new UnsupportedOperationException("FilterInfo.getFilterItems");
    }
    public int getInt(String p0) {
        throw new UnsupportedOperationException("FilterInfo.getInt");
    }
    public long getLong(String p0) {
        throw new UnsupportedOperationException("FilterInfo.getLong");
    }
    public String getString(String p0) {
        throw new UnsupportedOperationException("FilterInfo.getString");
    }
    public Object getValue(String p0) {
        throw new UnsupportedOperationException("FilterInfo.getValue");
    }
    public List<QFilter> getHeadFilters() {
        throw new UnsupportedOperationException("FilterInfo.getHeadFilters");
    }
}
