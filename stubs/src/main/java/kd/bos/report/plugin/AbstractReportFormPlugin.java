// Stand-in for the host platform's kd.bos.report.plugin.AbstractReportFormPlugin: not the platform itself, only the members this project calls.
package kd.bos.report.plugin;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;

/** Base of the plug-ins of a report's filter form; the report events are no-ops here, verifyQuery passes. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }
    public ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
    public void beforeQuery(ReportQueryParam queryParam) {
    }
    public void afterQuery(ReportQueryParam queryParam) {
    }
    public void afterCreateColumn(CreateColumnEvent e) {
    }
    public void afterSetModelValue(DynamicObject filterObject) {
    }
    public void loadOtherEntryFilter(DynamicObject scheme) {
    }
    public void setOtherEntryFilter(FilterInfo filter) {
    }
    public void setSortAndFilter(List<SortAndFilterEvent> events) {
    }
    public void setTreeReportList(TreeReportListEvent e) {
    }
    public void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
