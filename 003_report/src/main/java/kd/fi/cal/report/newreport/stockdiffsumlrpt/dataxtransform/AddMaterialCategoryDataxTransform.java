/*
 * Attaches a material category to each row by left-joining the source rows with a category data
 * set taken from the report parameter. Rows are matched on material and calorg, and also on owner
 * when owner is a shown key column. Nothing changes unless materialcategory is among the shown key
 * columns.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

/**
 * @description 增加物料分类字段,按物料和核算组织关联取每个物料对应的分类
 */
public class AddMaterialCategoryDataxTransform implements IDataXTransform {
	private ReportDataCtx ctx;
	private StockDiffGatherSumReportParam reportParam;

	public AddMaterialCategoryDataxTransform(ReportDataCtx ctx, StockDiffGatherSumReportParam param) {
		this.ctx = ctx;
		this.reportParam = param;
	}

	public DataSetX doTransform(DataSetX srcData) {
		// 物料分类
		if (!StockDiffBplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "materialcategory")) {
			return srcData;
		}

		// Any existing materialcategory column is removed from the left side, so the output
		// carries only the one taken from the category data; unmatched source rows still appear
		// because the join is a left join.
		List<String> list = Arrays.asList(srcData.getRowMeta().getFieldNames());
		list = new ArrayList<>(list);
		list.remove("materialcategory");
		DataSet dataSet = reportParam.getMaterialCategoryDataSet();

		// The plain DataSet is wrapped as input of the current job so it can be joined with the
		// DataSetX.
		DataSetX groupData = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));
		JoinDataSetX joinDataSetX = srcData.leftJoin(groupData).on("material", "material")
				.on("calorg", "calorg");
		if (StockDiffBplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "owner")) {
			joinDataSetX.on("owner", "owner");
		}
		srcData = joinDataSetX.select(list.toArray(new String[0]), new String[]{"materialcategory"});

		return srcData;
	}
}
