// Stand-in for the host platform's kd.bos.entity.filter.FilterBuilder: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    public FilterBuilder(MainEntityType p0, FilterCondition p1) {
    }
    public void buildFilter() {
        throw new UnsupportedOperationException("FilterBuilder.buildFilter");
    }
    public QFilter getQFilter() {
        throw new UnsupportedOperationException("FilterBuilder.getQFilter");
    }
}
