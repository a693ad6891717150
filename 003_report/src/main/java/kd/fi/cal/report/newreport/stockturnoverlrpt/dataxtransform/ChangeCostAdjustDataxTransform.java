/*
 * Maps each cost-adjustment row with a function given the period number, then merges rows that
 * share the key columns. The keys are the big-table columns of calc type "A" plus the shown key
 * columns, excluding cost element, cost subelement, inventory status, inventory type and mversion.
 * Twelve amount columns are summed per group, and the grouping drops every other column.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockturnoverlrpt.function.ChangeCostAdjustMapFuction;

public class ChangeCostAdjustDataxTransform implements IDataXTransform {
	
	private Integer periodnumber;

	public ChangeCostAdjustDataxTransform(Integer periodnumber, ReportDataCtx ctx) {
		this.periodnumber = periodnumber;
		this.ctx = ctx;
	}

	private ReportDataCtx ctx;

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// The map runs before grouping, so it sees the input's full row meta, including columns
		// that the grouping later removes.
		srcData = srcData.map(new ChangeCostAdjustMapFuction(srcData.getRowMeta(), periodnumber));
		String groupSelect;
		groupSelect = null;
		Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(colConf.getCalType()));
		// If there are no such columns, the mapped rows are returned ungrouped.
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
			groupSelect = builder.substring(0, builder.length()-1);
			srcData = srcData.groupBy(groupSelect.split(",")).sum("beginstandardcost")
					.sum("periodbegincostdiff").sum("periodbeginamount").sum("periodendamount")
					.sum("periodendstandardcost").sum("periodendcostdiff")
					.sum("avgstock").sum("salecost").sum("turnrate").sum("turndays").sum("actualcost").sum("standardcost");
		}
		return srcData;
	}

}
