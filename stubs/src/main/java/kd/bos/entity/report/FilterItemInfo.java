// Stand-in for the host platform's kd.bos.entity.report.FilterItemInfo: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

/** One filter value of a report: the field key, the value and how it compares. */
public class FilterItemInfo implements java.io.Serializable, Cloneable {
    private String propName;
    private Object value;
    private String compareType;

    public FilterItemInfo() {
    }
    FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }
    public String getPropName() {
        return propName;
    }
    public Object getValue() {
        return value;
    }
    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
    public String getString() {
        return value == null ? null : value.toString();
    }
    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }
    public void setPropName(String propName) {
        this.propName = propName;
    }
    public void setValue(Object value) {
        this.value = value;
    }
    FilterItemInfo copy() {
        return new FilterItemInfo(propName, value, compareType);
    }
}
