// Stand-in for the host platform's kd.bos.entity.filter.SimpleFilterRow: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;

import java.util.*;

/**
 * One row of a filter condition: field (a property path), comparison (a CompareTypeEnum id or an operator such as
 * "=", ">=", "like", "is not null"), values, and the logic joining it to the row before ("0" and, "1" or).
 */
public class SimpleFilterRow implements java.io.Serializable {
    private String fieldName;
    private String compareType;
    private String logic = "0";
    private List<FilterValue> value = new ArrayList<>();

    public SimpleFilterRow() {
    }
    public String getCompareType() {
        return compareType;
    }
    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }
    public String getFieldName() {
        return fieldName;
    }
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    public String getLogic() {
        return logic;
    }
    public void setLogic(String logic) {
        this.logic = logic;
    }
    public List<FilterValue> getValue() {
        return value;
    }
    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
