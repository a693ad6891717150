// Stand-in for the host platform's kd.bos.entity.filter.FilterValue: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;

/** One value of a filter row. */
public class FilterValue implements java.io.Serializable {
    private Object value;

    public FilterValue() {
    }
    public Object getValue() {
        return value;
    }
    public void setValue(Object value) {
        this.value = value;
    }
}
