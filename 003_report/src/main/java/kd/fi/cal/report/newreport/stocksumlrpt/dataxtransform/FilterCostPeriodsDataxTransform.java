package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * The cost accounts of a multi-account query may start in different periods: rows of a period before the start
 * period of their cost account (which would otherwise show the initial balance as an opening) are dropped. Accounts
 * without a start period keep their rows.
 */
public class FilterCostPeriodsDataxTransform implements IDataXTransform {

    private final StockGatherSumReportParam reportParam;

    public FilterCostPeriodsDataxTransform(StockGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Map<Long, DynamicObject> startPeriods = reportParam.getCostAccountStartPeriodMap();
        // Without start periods nothing is filtered.
        if (startPeriods == null || startPeriods.isEmpty()) {
            return srcData;
        }
        QFilter keep = null;
        for (Map.Entry<Long, DynamicObject> entry : startPeriods.entrySet()) {
            DynamicObject start = entry.getValue();
            QFilter accountFilter = new QFilter("costaccount", "=", entry.getKey());
            // The start is compared in the periodnumber form year*100+period; e.g. a start of 2024
            // period 3 keeps periodnumber >= 202403.
            accountFilter.and("periodnumber", ">=", start.getInt("periodyear") * 100 + start.getInt("periodnumber"));
            keep = keep == null ? accountFilter : keep.or(accountFilter);
        }
        // Copied so the param's set stays untouched; accounts queried without a start period keep
        // all their rows.
        Set<Long> noStart = new HashSet<>(reportParam.getCostaccountIdSet());
        noStart.removeAll(startPeriods.keySet());
        if (!noStart.isEmpty()) {
            keep.or(new QFilter("costaccount", "in", noStart));
        }
        return srcData.filter(keep.toString());
    }
}
