/*
 * Report query plugin that inherits all behaviour from AbstractReportQuery unchanged.
 */
package kd.fi.cal.report.newreport.transdtlrpt.queryplugin;

import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

public class TransDtlRptQueryPlugin extends AbstractReportQuery {

}
