// Stand-in for the host platform's kd.bos.entity.report.AbstractReportListDataPlugin: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;
import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam p0, Object p1) throws Throwable;
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> p0) throws Throwable {
        throw new UnsupportedOperationException("AbstractReportListDataPlugin.getColumns");
    }
    public void setProgress(int p0) {
        throw new UnsupportedOperationException("AbstractReportListDataPlugin.setProgress");
    }
}
