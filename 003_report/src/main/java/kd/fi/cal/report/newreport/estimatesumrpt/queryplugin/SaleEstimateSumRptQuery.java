/*
 * Adds no members, so all query behaviour comes from AbstractReportQuery.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.queryplugin;

import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

public class SaleEstimateSumRptQuery extends AbstractReportQuery {

}
