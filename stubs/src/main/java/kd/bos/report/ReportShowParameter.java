// Stand-in for the host platform's kd.bos.report.ReportShowParameter: not the platform itself, only the members this project calls.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Opens a report with a query parameter; the report then runs its query at once. */
public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;

    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public String toString() {
        return super.toString() + (queryParam == null ? "" : " filter=" + queryParam.getFilter());
    }
}
