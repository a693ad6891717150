/*
 * Adds a materialgroup column by left-joining each row's material to the material group detail
 * entries of one fixed grouping standard.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class TurnOverAddMaterialGroupDataxTransform implements IDataXTransform {

	private ReportDataCtx ctx;

	public TurnOverAddMaterialGroupDataxTransform(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// 关联物料分组
		QFilter filter = new QFilter("standard", "=", 730148448254487552L);
		OrmInput input = new OrmInput("handleMaterialGroup", "bd_materialgroupdetail",
				"group as materialgroup,material", filter.toArray());
		DataSetX materialGroupDataSet = ctx.getCurrentJob().fromInput(input);
		// Rows with no match keep a null group. A material listed in several groups under that
		// standard yields one row per group.
		srcData = srcData.leftJoin(materialGroupDataSet).on("material", "material").select(srcData.getRowMeta().getFieldNames(), new String[]{"materialgroup"});
		return srcData;
	}

}
