/*
 * Declares a report query that adds nothing to AbstractReportQuery, so it runs entirely on
 * inherited behaviour.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.queryplugin;

import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

public class StockTurnOvSummaryQuery extends AbstractReportQuery {
}
