// Stand-in for the host platform's kd.bos.entity.report.ReportColumnGroup: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;

public class ReportColumnGroup extends AbstractReportColumn {
    public ReportColumnGroup() {
    }
    public List<AbstractReportColumn> getChildren() {
        throw new UnsupportedOperationException("ReportColumnGroup.getChildren");
    }
}
