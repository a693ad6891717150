/*
 * Collapses stock-turnover rows that share the same key columns into one row, then passes each
 * grouped row through a map function. The keys are the report's big-table columns whose calc type
 * is "A" plus the context's shown key columns, minus five cost-element, inventory and version
 * columns. Twelve amount columns are summed per group.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockturnoverlrpt.function.CalBalAndBalanceGroupMapFuction;

public class CalBalAndBalanceGroupDataDataXTransform implements IDataXTransform {

	public ReportDataCtx ctx;

	public CalBalAndBalanceGroupDataDataXTransform(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		String groupSelect;
		groupSelect = null;
		// The returned set is extended in place with the shown key columns, and a column listed by
		// both is kept only once.
		Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(colConf.getCalType()));
		if (allKeyCols != null && allKeyCols.size() > 0) {
			allKeyCols.addAll(ctx.getShowKeyCols());
			StringBuilder builder = new StringBuilder();
			for (String keyCol : allKeyCols) {
				if (!"costelement".equals(keyCol) && !"costsubelement".equals(keyCol)
						&& !"invstatus".equals(keyCol) && !"invtype".equals(keyCol) && !"mversion".equals(keyCol)) {
					builder.append(keyCol);
					builder.append(",");
				}
			}
			// Cuts the trailing comma, so "material,currency," becomes "material,currency". At
			// least one key must survive the filter for this cut to work.
			groupSelect = builder.substring(0, builder.length()-1);
			srcData = srcData.groupBy(groupSelect.split(",")).sum("beginstandardcost")
					.sum("periodbegincostdiff").sum("periodbeginamount").sum("periodendamount")
					.sum("periodendstandardcost").sum("periodendcostdiff")
					.sum("avgstock").sum("salecost").sum("turnrate").sum("turndays").sum("actualcost").sum("standardcost");
		}
		// The map function is built from the current row meta, so after grouping it sees only the
		// key and summed columns.
		srcData = srcData.map(new CalBalAndBalanceGroupMapFuction(srcData.getRowMeta()));
		return srcData;
	}

}
