// Stand-in for the host platform's kd.bos.report.IReportView: not the platform itself, only the members this project calls.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/** The view of a report: its filter form plus the report list. */
public interface IReportView extends IFormView {
    ReportQueryParam getQueryParam();
    ReportList getReportList();
}
