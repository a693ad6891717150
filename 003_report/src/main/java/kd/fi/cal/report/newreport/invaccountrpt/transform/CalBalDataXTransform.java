/*
 * Regroups balance rows by the report's big-table columns whose calculation type is "A", together
 * with the extra balance dimensions given at construction. Each group is reduced by
 * CalBalGroupFunction using the source row layout.
 */
package kd.fi.cal.report.newreport.invaccountrpt.transform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.invaccountrpt.function.CalBalGroupFunction;

public class CalBalDataXTransform implements IDataXTransform {

	private ReportDataCtx ctx;
	private Set<String> otherBalDims;

	public CalBalDataXTransform(ReportDataCtx ctx, Set<String> otherBalDims) {
		this.ctx = ctx;
		this.otherBalDims = otherBalDims;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// 计算类型为 A 的列与其他余额维度作为分组字段
		Set<String> allKeyCols =
				ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "A".equals(colConf.getCalType()));
		// The dimensions are added into the set returned by filterBigtableCols; a name already
		// present is kept once.
		for (String dim : otherBalDims) {
			allKeyCols.add(dim);
		}
		srcData = srcData.groupBy(allKeyCols.toArray(new String[0])).reduceGroup(new CalBalGroupFunction(srcData.getRowMeta()));

		return srcData;
	}
}
