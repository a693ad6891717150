// Stand-in for the host platform's kd.bos.entity.filter.FilterCondition: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;

import java.util.*;

/** The rows of a filter grid or a saved condition (stored as JSON: {"filterRow": [...]}). */
public class FilterCondition implements java.io.Serializable {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }
    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
