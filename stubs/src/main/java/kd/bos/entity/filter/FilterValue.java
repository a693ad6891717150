// Stand-in for the host platform's kd.bos.entity.filter.FilterValue: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;


public class FilterValue {
    public FilterValue() {
    }
    public void setValue(Object p0) {
        throw new UnsupportedOperationException("FilterValue.setValue");
    }
}
