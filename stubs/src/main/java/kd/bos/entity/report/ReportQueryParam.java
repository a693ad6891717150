// Stand-in for the host platform's kd.bos.entity.report.ReportQueryParam: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;

/** What a report query runs with: the filter and the plug-ins' own parameters. */
public class ReportQueryParam implements java.io.Serializable {
    private FilterInfo filter = new FilterInfo();
    private final Map<String,Object> customParam = new HashMap<>();

    public ReportQueryParam() {
    }
    public Map<String,Object> getCustomParam() {
        return customParam;
    }
    public FilterInfo getFilter() {
        return filter;
    }
    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
