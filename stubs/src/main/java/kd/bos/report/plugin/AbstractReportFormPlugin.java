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

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public IReportView getView() {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.getView");
    }
    public ReportQueryParam getQueryParam() {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.getQueryParam");
    }
    public boolean verifyQuery(ReportQueryParam p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.verifyQuery");
    }
    public void beforeQuery(ReportQueryParam p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.beforeQuery");
    }
    public void afterQuery(ReportQueryParam p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.afterQuery");
    }
    public void afterCreateColumn(CreateColumnEvent p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.afterCreateColumn");
    }
    public void afterSetModelValue(DynamicObject p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.afterSetModelValue");
    }
    public void loadOtherEntryFilter(DynamicObject p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.loadOtherEntryFilter");
    }
    public void setOtherEntryFilter(FilterInfo p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.setOtherEntryFilter");
    }
    public void setSortAndFilter(List<SortAndFilterEvent> p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.setSortAndFilter");
    }
    public void setTreeReportList(TreeReportListEvent p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.setTreeReportList");
    }
    public void hyperLinkClick(HyperLinkClickEvent p0) {
        throw new UnsupportedOperationException("AbstractReportFormPlugin.hyperLinkClick");
    }
}
