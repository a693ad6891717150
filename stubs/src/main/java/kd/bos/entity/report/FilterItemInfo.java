// Stand-in for the host platform's kd.bos.entity.report.FilterItemInfo: not the platform itself, only the members this project calls.
package kd.bos.entity.report;


public class FilterItemInfo implements java.io.Serializable {
    public FilterItemInfo() {
    }
    public Object getValue() {
        throw new UnsupportedOperationException("FilterItemInfo.getValue");
    }
    public boolean getBoolean() {
        throw new UnsupportedOperationException("FilterItemInfo.getBoolean");
    }
    public String getString() {
        throw new UnsupportedOperationException("FilterItemInfo.getString");
    }
    public void setCompareType(String p0) {
        throw new UnsupportedOperationException("FilterItemInfo.setCompareType");
    }
    public void setPropName(String p0) {
        throw new UnsupportedOperationException("FilterItemInfo.setPropName");
    }
    public void setValue(Object p0) {
        throw new UnsupportedOperationException("FilterItemInfo.setValue");
    }
}
