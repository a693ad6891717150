// Stand-in for the host platform's kd.bos.mvc.report.ReportListModel: not the platform itself, only the members this project calls.
package kd.bos.mvc.report;

import kd.bos.report.AbstractReportModel;

public class ReportListModel extends AbstractReportModel {
    public String getPageId() {
        throw new UnsupportedOperationException("ReportListModel.getPageId");
    }
    public int getRowCount() {
        throw new UnsupportedOperationException("ReportListModel.getRowCount");
    }
}
