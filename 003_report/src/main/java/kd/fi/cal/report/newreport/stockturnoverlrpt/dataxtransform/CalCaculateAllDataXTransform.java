/*
 * Applies one per-row calculation to every row, giving the map function the current row meta and
 * the configured turnover day count. No grouping or filtering happens here.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.function.CalCaculateAllDataMapFuction;

public class CalCaculateAllDataXTransform implements IDataXTransform {
	
	public ReportDataCtx ctx;
	
	private int turnOverDays;

	public CalCaculateAllDataXTransform(ReportDataCtx ctx, int turnOverDays) {
		this.ctx = ctx;
		this.turnOverDays = turnOverDays;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = srcData.map(new CalCaculateAllDataMapFuction(srcData.getRowMeta(), turnOverDays));
		return srcData;
	}
}
