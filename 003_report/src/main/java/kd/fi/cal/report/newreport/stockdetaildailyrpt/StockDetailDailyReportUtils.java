package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * Row access, head-filter and form helpers of the daily detail report: the same helpers as the
 * multi-period detail report, reached under this report's name.
 */
public class StockDetailDailyReportUtils extends StockDetailUtils {
}
