// Stand-in for the host platform's kd.bos.mvc.report.ReportView: not the platform itself, only the members this project calls.
package kd.bos.mvc.report;

import kd.bos.report.IReportView;

public class ReportView implements IReportView {
}
