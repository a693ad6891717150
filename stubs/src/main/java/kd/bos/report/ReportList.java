// Stand-in for the host platform's kd.bos.report.ReportList: not the platform itself, only the members this project calls.
package kd.bos.report;

import java.util.*;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    public void addHyperClickListener(HyperLinkClickListener p0) {
        throw new UnsupportedOperationException("ReportList.addHyperClickListener");
    }
    public List<AbstractReportColumn> getColumns() {
        throw new UnsupportedOperationException("ReportList.getColumns");
    }
    public IReportListModel getReportModel() {
        throw new UnsupportedOperationException("ReportList.getReportModel");
    }
    public IFormView getView() {
        throw new UnsupportedOperationException("ReportList.getView");
    }
    public void setAsynQuery(boolean p0) {
        throw new UnsupportedOperationException("ReportList.setAsynQuery");
    }
    public void submitTask(ReportQueryParam p0, Object p1) {
        throw new UnsupportedOperationException("ReportList.submitTask");
    }
}
