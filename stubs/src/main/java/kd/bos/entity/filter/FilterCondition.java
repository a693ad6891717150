// Stand-in for the host platform's kd.bos.entity.filter.FilterCondition: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;

import java.util.*;

public class FilterCondition {
    public void addFilterRow(SimpleFilterRow p0) {
        throw new UnsupportedOperationException("FilterCondition.addFilterRow");
    }
    public List<SimpleFilterRow> getFilterRow() {
        throw new UnsupportedOperationException("FilterCondition.getFilterRow");
    }
}
