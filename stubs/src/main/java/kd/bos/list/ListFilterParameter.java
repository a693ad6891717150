// Stand-in for the host platform's kd.bos.list.ListFilterParameter: not the platform itself, only the members this project calls.
package kd.bos.list;

import java.util.*;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    public void setFilter(QFilter p0) {
        throw new UnsupportedOperationException("ListFilterParameter.setFilter");
    }
    public List<QFilter> getQFilters() {
        throw new UnsupportedOperationException("ListFilterParameter.getQFilters");
    }
    public void setQFilters(List<QFilter> p0) {
        throw new UnsupportedOperationException("ListFilterParameter.setQFilters");
    }
}
