/*
 * Extends the base report query so that the head filters are turned into balance head filters by
 * StockDetailDailyReportUtils and stored on the daily report's custom param as its value filter.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.query;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

public class StockDetailDailyRptQuery extends AbstractReportQuery {

    @Override
    public ReportQueryParam getQueryParam() {
        ReportQueryParam reportQueryParam = super.getQueryParam();
        StockDetailDailyRptParam StockDetailRptParam = (StockDetailDailyRptParam)reportQueryParam.getCustomParam()
                .get(StockDetailDailyRptParam.class.getName());
        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        List<QFilter> balanceHeadFilters = StockDetailDailyReportUtils.getBalanceHeadFilters(headFilters);
        // Left untouched when the custom param is absent or no balance filter results; the same
        // ReportQueryParam is returned either way.
        if (StockDetailRptParam != null && balanceHeadFilters.size() != 0){
            StockDetailRptParam.setValueFilter(balanceHeadFilters);
        }
        return reportQueryParam;
    }
}
