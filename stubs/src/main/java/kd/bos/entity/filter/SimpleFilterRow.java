// Stand-in for the host platform's kd.bos.entity.filter.SimpleFilterRow: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;

import java.util.*;

public class SimpleFilterRow {
    public SimpleFilterRow() {
    }
    public void setCompareType(String p0) {
        throw new UnsupportedOperationException("SimpleFilterRow.setCompareType");
    }
    public void setFieldName(String p0) {
        throw new UnsupportedOperationException("SimpleFilterRow.setFieldName");
    }
    public void setLogic(String p0) {
        throw new UnsupportedOperationException("SimpleFilterRow.setLogic");
    }
    public void setValue(List<FilterValue> p0) {
        throw new UnsupportedOperationException("SimpleFilterRow.setValue");
    }
}
