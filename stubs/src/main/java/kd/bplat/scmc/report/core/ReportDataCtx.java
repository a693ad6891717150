// Stand-in for the host platform's kd.bplat.scmc.report.core.ReportDataCtx: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core;

import java.util.*;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;

/**
 * The state of one report run, shared by the handle's callbacks. Built from the query parameter: the show key
 * columns from the filter item "showkeycols", the sum keys from "sumkeycols", the quantity columns from
 * "showqtycols" (comma lists; without quantity columns, the B columns), the common filter from the filter grid's head
 * filters (in report-column names). The sets are live and mutable.
 */
public class ReportDataCtx {
    private final ReportConf reportConf;
    private final ReportQueryParam queryParam;
    private final JobSession currentJob;
    private Set<String> showKeyCols;
    private Set<String> showQtyCols;
    private Set<String> sumKeyCols;
    private QFilter commonFs;
    private List<QFilter> fixedFs;
    private GroupPlan[] groupPlans;

    ReportDataCtx(ReportConf reportConf, ReportQueryParam queryParam, JobSession currentJob) {
        this.reportConf = reportConf;
        this.queryParam = queryParam;
        this.currentJob = currentJob;
        FilterInfo filter = queryParam.getFilter();
        showKeyCols = cols(filter.getString("showkeycols"));
        sumKeyCols = cols(filter.getString("sumkeycols"));
        showQtyCols = cols(filter.getString("showqtycols"));
        if (showQtyCols.isEmpty()) {
            showQtyCols = ReportUtil.filterBigtableCols(reportConf, c -> "B".equals(c.getCalType()));
        }
        for (QFilter head : filter.getHeadFilters()) {
            commonFs = commonFs == null ? head.copy() : commonFs.and(head.copy());
        }
    }

    private static Set<String> cols(String list) {
        Set<String> cols = new LinkedHashSet<>();
        for (String col : list == null ? new String[0] : list.split(",")) {
            if (!col.trim().isEmpty()) {
                cols.add(col.trim());
            }
        }
        return cols;
    }

    /** The user's common filter; the engine applies it to every block unless a handle takes it (sets null). */
    public QFilter getCommonFs() {
        return commonFs;
    }
    public void setCommonFs(QFilter commonFs) {
        this.commonFs = commonFs;
    }
    public JobSession getCurrentJob() {
        return currentJob;
    }
    /** Filters applied to every block (report-column names or source paths); null until a handle sets them. */
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }
    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }
    /** A custom parameter of the query parameter, the same instance; null when absent. */
    public Object getParam(String key) {
        return queryParam.getCustomParam().get(key);
    }
    public ReportConf getReportConf() {
        return reportConf;
    }
    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }
    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }
    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }
    public void setShowQtyCols(Set<String> showQtyCols) {
        this.showQtyCols = showQtyCols;
    }
    /** The user's end-level summary keys; handles build their own summary rows from them. */
    public Set<String> getSumKeyCols() {
        return sumKeyCols;
    }
    public void setSumKeyCols(Set<String> sumKeyCols) {
        this.sumKeyCols = sumKeyCols;
    }
    /** Count summaries are not made; callers only ever clear them. */
    public void setSumKeyCols4Count(Set<String> sumKeyCols4Count) {
    }
    /** The grouping after beforeGroupData; null (the default) keeps every row. */
    public void setGroupPlans(GroupPlan... groupPlans) {
        this.groupPlans = groupPlans;
    }
    GroupPlan[] getGroupPlans() {
        return groupPlans;
    }
    /** Block entities are never shown as an extra level; callers only ever turn it off. */
    public void setShowBlockEntity(boolean showBlockEntity) {
    }
}
