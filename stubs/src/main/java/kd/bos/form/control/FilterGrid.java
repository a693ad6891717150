// Stand-in for the host platform's kd.bos.form.control.FilterGrid: not the platform itself, only the members this project calls.
package kd.bos.form.control;

import java.util.*;
import com.alibaba.fastjson.JSON;
import kd.bos.entity.filter.FilterCondition;

/**
 * A filter grid over one entity: its columns and the condition the user entered. As on the host, each request gets the
 * grid's state anew from what the client shows, so what a plug-in adds to that state does not stay in the form.
 */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String,Object>> filterColumns = new ArrayList<>();
    private FilterCondition shown = new FilterCondition();
    private FilterGridState state;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
    public void SetValue(FilterCondition condition) {
        shown = condition;
        state = null;
    }
    public String getEntityNumber() {
        return entityNumber;
    }
    public List<Map<String,Object>> getFilterColumns() {
        return filterColumns;
    }
    public FilterGridState getFilterGridState() {
        if (state == null) {
            state = new FilterGridState();
            state.condition = JSON.parseObject(JSON.toJSONString(shown), FilterCondition.class);
        }
        return state;
    }
    /** A new request: the state is read again from the condition the client shows. */
    public void request() {
        state = null;
    }
    public void setFilterColumns(List<Map<String,Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }
    public static class FilterGridState {
        private FilterCondition condition;

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
