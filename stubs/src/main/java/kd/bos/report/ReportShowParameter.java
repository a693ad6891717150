// Stand-in for the host platform's kd.bos.report.ReportShowParameter: not the platform itself, only the members this project calls.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    public ReportQueryParam getReportQueryParam() {
        throw new UnsupportedOperationException("ReportShowParameter.getReportQueryParam");
    }
    public void setQueryParam(ReportQueryParam p0) {
        throw new UnsupportedOperationException("ReportShowParameter.setQueryParam");
    }
}
