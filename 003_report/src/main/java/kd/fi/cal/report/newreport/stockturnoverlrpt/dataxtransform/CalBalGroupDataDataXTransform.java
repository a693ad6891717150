/*
 * Groups stock-turnover rows on the big-table columns of calc type "A" together with the shown key
 * columns, summing twelve amount columns per group. No key column is excluded here, so the cost
 * element, inventory status and inventory type columns stay in the grouping.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockturnoverlrpt.StockTurnOverReportUtil;

public class CalBalGroupDataDataXTransform implements IDataXTransform {

	public ReportDataCtx ctx;

	public CalBalGroupDataDataXTransform(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		String groupSelect;
		groupSelect = null;
		Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(colConf.getCalType()));
		// With no such columns the data is returned ungrouped.
		if (allKeyCols != null && allKeyCols.size() > 0) {
			allKeyCols.addAll(ctx.getShowKeyCols());
			StringBuilder builder = new StringBuilder();
			for (String keyCol : allKeyCols) {
				builder.append(keyCol);
				builder.append(",");
			}
			// Joins the keys with commas and drops the last comma, so the string can be split back
			// into the groupBy column list.
			groupSelect = builder.substring(0, builder.length()-1);
			srcData = srcData.groupBy(groupSelect.split(",")).sum("beginstandardcost")
					.sum("periodbegincostdiff").sum("periodbeginamount").sum("periodendamount")
					.sum("periodendstandardcost").sum("periodendcostdiff")
					.sum("avgstock").sum("salecost").sum("turnrate").sum("turndays").sum("actualcost").sum("standardcost");
		}

		DataSet dataset = StockTurnOverReportUtil.createDataSet(ctx, srcData);
		System.out.print(dataset);

		return srcData;
	}

}
