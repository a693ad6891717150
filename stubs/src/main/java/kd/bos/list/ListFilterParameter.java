// Stand-in for the host platform's kd.bos.list.ListFilterParameter: not the platform itself, only the members this project calls.
package kd.bos.list;

import java.util.*;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/** The filters a list opens with: one main filter, further QFilters and a grid condition. */
public class ListFilterParameter implements java.io.Serializable {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private final FilterCondition filterCondition = new FilterCondition();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
    public List<QFilter> getQFilters() {
        return qFilters;
    }
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    @Override
    public String toString() {
        return (filter == null ? "" : " filter=" + filter) + (qFilters.isEmpty() ? "" : " qFilters=" + qFilters);
    }
}
