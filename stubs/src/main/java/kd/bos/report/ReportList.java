// Stand-in for the host platform's kd.bos.report.ReportList: not the platform itself, only the members this project calls.
package kd.bos.report;

import java.util.*;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;

/** The list of a report: its rows (the model), its columns and the listeners of its hyperlinks. */
public class ReportList extends Control {
    public final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final ReportListModel model = new ReportListModel();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private boolean asynQuery;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }
    public IReportListModel getReportModel() {
        return model;
    }
    /** Whether the query runs as a background task; the stand-in always runs it at once. */
    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }
    /** Runs the report's query plug-in with the parameter and the selected object, filling this list. */
    public void submitTask(ReportQueryParam queryParam, Object selectedObj) {
        ((ReportView) view).fillList(queryParam, selectedObj);
    }
}
