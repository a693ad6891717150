// Stand-in for the host platform's kd.bos.entity.report.ReportQueryParam: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;

public class ReportQueryParam implements java.io.Serializable {
    public ReportQueryParam() {
    }
    public Map<String,Object> getCustomParam() {
        throw new UnsupportedOperationException("ReportQueryParam.getCustomParam");
    }
    public FilterInfo getFilter() {
        throw new UnsupportedOperationException("ReportQueryParam.getFilter");
    }
    public void setFilter(FilterInfo p0) {
        throw new UnsupportedOperationException("ReportQueryParam.setFilter");
    }
}
