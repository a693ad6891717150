package kd.fi.cal.report.newreport.stockdiffdetaillrpt.queryplugin;

import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * 库存差异明细表报表取数
 */
public class StockDiffDetailQuery extends AbstractReportQuery {

}
