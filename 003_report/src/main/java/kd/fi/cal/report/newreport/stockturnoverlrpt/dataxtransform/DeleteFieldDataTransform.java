/*
 * Shapes the final turnover rows. It drops year, month, actualcost and both period amount columns,
 * then sorts by period, material, base unit and currency, followed by the remaining shown key
 * columns. It keeps only rows with a non-zero sale cost or average stock, and merges duplicate
 * rows.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class DeleteFieldDataTransform implements IDataTransform {

	private ReportDataCtx ctx;

	public DeleteFieldDataTransform(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSet doTransform(DataSet srcData) {
		StringBuilder selectsBuilder = new StringBuilder();
		String[] selects = srcData.getRowMeta().getFieldNames();
		for(String fieldName : selects) {
			if(!"year".equals(fieldName) && !"month".equals(fieldName) && !"actualcost".equals(fieldName)
					&& !"periodbeginamount".equals(fieldName) && !"periodendamount".equals(fieldName)) {
				selectsBuilder.append(fieldName);
				selectsBuilder.append(",");
			}
		}
		String selectStr = selectsBuilder.substring(0,selectsBuilder.length()-1);
		srcData = srcData.select(selectStr.split(","));

		StringBuilder orderFilelds = new StringBuilder("periodnumber,material,baseunit,currency");
		Set<String> showkeycols = ctx.getShowKeyCols();
		// Skips shown keys that are already in the leading sort list, as well as the dropped year
		// and month. For example, shown keys material, warehouse and year give the order
		// periodnumber,material,baseunit,currency,warehouse.
		for(String keycol : showkeycols) {
			if(!"year".equals(keycol) && !"month".equals(keycol) && !"periodnumber".equals(keycol)
					&& !"material".equals(keycol) && !"baseunit".equals(keycol) && !"currency".equals(keycol)) {
				orderFilelds.append(",");
				orderFilelds.append(keycol);
			}
		}
		srcData = srcData.orderBy(orderFilelds.toString().split(","));

		StringBuilder select = new StringBuilder();
		// Removes any row whose sale cost and average stock are both zero.
		select.append("salecost <> 0 or avgstock <> 0 ");
		srcData = srcData.filter(select.toString());
		// Grouping on every field with no aggregates collapses fully identical rows into one; it
		// keeps no order, so the rows are sorted again.
		srcData = srcData.groupBy(srcData.getRowMeta().getFieldNames()).finish().orderBy(orderFilelds.toString().split(","));
		return srcData;
	}

}
