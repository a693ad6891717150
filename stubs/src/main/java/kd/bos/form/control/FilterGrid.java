// Stand-in for the host platform's kd.bos.form.control.FilterGrid: not the platform itself, only the members this project calls.
package kd.bos.form.control;

import java.util.*;
import kd.bos.entity.filter.FilterCondition;

/** A filter grid over one entity: its columns and the condition the user entered. */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String,Object>> filterColumns = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }
    public String getEntityNumber() {
        return entityNumber;
    }
    public List<Map<String,Object>> getFilterColumns() {
        return filterColumns;
    }
    public FilterGridState getFilterGridState() {
        return state;
    }
    public void setFilterColumns(List<Map<String,Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
