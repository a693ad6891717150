// Stand-in for the host platform's kd.bos.entity.report.ReportColumnGroup: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;

/** A caption over several columns. */
public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup() {
    }
    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
