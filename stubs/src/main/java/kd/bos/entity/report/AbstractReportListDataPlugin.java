// Stand-in for the host platform's kd.bos.entity.report.AbstractReportListDataPlugin: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;
import kd.bos.algo.DataSet;

/** The query plug-in of an old-style report: gives the rows and may change the columns. */
public abstract class AbstractReportListDataPlugin {
    private int progress;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
