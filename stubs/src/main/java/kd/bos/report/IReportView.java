// Stand-in for the host platform's kd.bos.report.IReportView: not the platform itself, only the members this project calls.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    default ReportQueryParam getQueryParam() {
        throw new UnsupportedOperationException("IReportView.getQueryParam");
    }
    default ReportList getReportList() {
        throw new UnsupportedOperationException("IReportView.getReportList");
    }
}
