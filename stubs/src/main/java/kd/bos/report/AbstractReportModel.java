// Stand-in for the host platform's kd.bos.report.AbstractReportModel: not the platform itself, only the members this project calls.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;

public class AbstractReportModel implements IReportListModel {
    public void setPageId(String p0) {
        throw new UnsupportedOperationException("AbstractReportModel.setPageId");
    }
}
