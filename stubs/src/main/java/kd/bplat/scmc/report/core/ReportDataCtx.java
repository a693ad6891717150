// Stand-in for the host platform's kd.bplat.scmc.report.core.ReportDataCtx: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core;

import java.util.*;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

public class ReportDataCtx {
    public QFilter getCommonFs() {
        throw new UnsupportedOperationException("ReportDataCtx.getCommonFs");
    }
    public void setCommonFs(QFilter p0) {
        throw new UnsupportedOperationException("ReportDataCtx.setCommonFs");
    }
    public JobSession getCurrentJob() {
        throw new UnsupportedOperationException("ReportDataCtx.getCurrentJob");
    }
    public List<QFilter> getFixedFs() {
        throw new UnsupportedOperationException("ReportDataCtx.getFixedFs");
    }
    public void setFixedFs(List<QFilter> p0) {
        throw new UnsupportedOperationException("ReportDataCtx.setFixedFs");
    }
    public Object getParam(String p0) {
        throw new UnsupportedOperationException("ReportDataCtx.getParam");
    }
    public ReportConf getReportConf() {
        throw new UnsupportedOperationException("ReportDataCtx.getReportConf");
    }
    public Set<String> getShowKeyCols() {
        throw new UnsupportedOperationException("ReportDataCtx.getShowKeyCols");
    }
    public void setShowKeyCols(Set<String> p0) {
        throw new UnsupportedOperationException("ReportDataCtx.setShowKeyCols");
    }
    public Set<String> getShowQtyCols() {
        throw new UnsupportedOperationException("ReportDataCtx.getShowQtyCols");
    }
    public void setShowQtyCols(Set<String> p0) {
        throw new UnsupportedOperationException("ReportDataCtx.setShowQtyCols");
    }
    public Set<String> getSumKeyCols() {
        throw new UnsupportedOperationException("ReportDataCtx.getSumKeyCols");
    }
    public void setSumKeyCols(Set<String> p0) {
        throw new UnsupportedOperationException("ReportDataCtx.setSumKeyCols");
    }
    public void setSumKeyCols4Count(Set<String> p0) {
        throw new UnsupportedOperationException("ReportDataCtx.setSumKeyCols4Count");
    }
    public void setGroupPlans(GroupPlan... p0) {
        throw new UnsupportedOperationException("ReportDataCtx.setGroupPlans");
    }
    public void setShowBlockEntity(boolean p0) {
        throw new UnsupportedOperationException("ReportDataCtx.setShowBlockEntity");
    }
}
