// Stand-in for the host platform's kd.bos.form.control.FilterGrid: not the platform itself, only the members this project calls.
package kd.bos.form.control;

import java.util.*;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    public void SetValue(FilterCondition p0) {
        throw new UnsupportedOperationException("FilterGrid.SetValue");
    }
    public String getEntityNumber() {
        throw new UnsupportedOperationException("FilterGrid.getEntityNumber");
    }
    public List<Map<String,Object>> getFilterColumns() {
        throw new UnsupportedOperationException("FilterGrid.getFilterColumns");
    }
    public FilterGridState getFilterGridState() {
        throw new UnsupportedOperationException("FilterGrid.getFilterGridState");
    }
    public void setFilterColumns(List<Map<String,Object>> p0) {
        throw new UnsupportedOperationException("FilterGrid.setFilterColumns");
    }
    public static class FilterGridState {
        public FilterCondition getFilterCondition() {
            throw new UnsupportedOperationException("FilterGridState.getFilterCondition");
        }
    }
}
