/*
 * Sets up an estimate detail report by filling in the callbacks of IReportDataHandle. setupCtx
 * reads the parameter object and builds the final group field list. It also adds a
 * material-category filter to the fixed filters. modifyBlocks turns each cost-record source block
 * into nine filtered copies, and each adjust or standard-cost-difference block into one copy. Each
 * copy carries a flag string and an AllBolckDataXTransform. The remaining callbacks register
 * union-level transforms and a final ordering, turn off group plans and adjust the displayed
 * columns. The rptParam field is shared state set in setupCtx, so the callbacks that read it fail
 * if setupCtx has not run first.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.report.newreport.base.AddMaterialCategoryDataxTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FinalDataOrderTansform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AddSumRowDataxTransfrom;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AllBolckDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.BeforePeriodAndInitDataxTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.CalPriceDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.PeriodNotWFDataxTransform;

/**
 * 预估明细表处理 
 */
public class StockEstimateDtlRptHandle implements IReportDataHandle {

	/**
	 * Assigned only in setupCtx and passed to every transform built here, so it must be set before
	 * modifyBlocks or any transform registration.
	 */
	private EstimateDtlRptParam rptParam;

	/**
	 * Sort keys handed to FinalDataOrderTansform; "beginrow desc" is the only descending key and
	 * the rest sort in their listed order.
	 */
	private static final String[] order = { "calorg", "costaccount", "material", "sumrow", "period", "beginrow desc", "periodsumrow",
			"bookdate", "auditdate", "billno", "entryid" };

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		ctx.setSumKeyCols(null);
		ctx.setSumKeyCols(null);
		ctx.setSumKeyCols4Count(null);
		// The cast assumes the context stores an EstimateDtlRptParam under its class name; any
		// other type there throws ClassCastException.
		this.rptParam = (EstimateDtlRptParam) ctx.getParam(EstimateDtlRptParam.class.getName());
		
		//设置分组字段
		Set<String> dimFieldSet = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "A".equals(colConf.getCalType()));
		// Joins the A-type column names with commas, then appends ",group" unless the material
		// group is hidden, and always appends ",entryid" last.
		StringBuilder fieldBuild = new StringBuilder();
		for (String dimField : dimFieldSet) {
			fieldBuild.append(dimField).append(',');
		}
		String finalGroupFields = CommonUtils.trimComma(fieldBuild.toString());
		if(!rptParam.isNotShowMaterialGroup()) {
			finalGroupFields += (",group");
		}
		finalGroupFields += (",entryid");
		rptParam.setFinalGroupFields(finalGroupFields);
		
		// 物料分类数据过滤
		List<QFilter> fixedFs = ctx.getFixedFs();
		// The framework's list may be null; then a new list holding only the category filter is
		// installed, otherwise the filter is appended to the existing list in place.
		if (fixedFs == null) {
			List<QFilter> list = new ArrayList<>();
			list.add(this.getMatCategories());
			ctx.setFixedFs(list);
		} else {
			fixedFs.add(this.getMatCategories());
		}
	}
	
	/**
	 * 物料分类过滤 
	 */
	private QFilter getMatCategories() {
		// 物料分类过滤
		QFilter filter = QFilter.of("1 = 1");
		// With no categories selected the filter stays the always-true 1 = 1, so no rows are
		// removed; otherwise material must be one of the ids derived from the selected categories.
		if (this.rptParam.getMatcategory() != null && this.rptParam.getMatcategory().size() > 0) {
			Set<Long> matCategorySet = this.rptParam.getMaterialByMaterialCategory();
			filter.and("material", "in", matCategorySet);
		}
		return filter;
	}

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

		String srcEntity = null;
		List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
		for (SrcBlockConf blockConf : blockCollector) {
			
			srcEntity = blockConf.getSrcEntity();
			// Runs for every block before the entity check, so an adjust block already has its
			// supplier mapping when it is copied.
			this.setMoreBlockField(srcEntity, blockConf);
			
			if ("cal_costrecord_subentity".equals(srcEntity)) { // 核算单数据
				
				// Each derived filter starts from its own copy of baseQ because addBlockConf ANDs
				// further conditions into the filter it receives; a shared instance would carry
				// one block's conditions into the next.
				QFilter baseQ = EstimateDtlRptHelper.getBaseFilter(rptParam, true, false);
				QFilter periodInQ = EstimateDtlRptHelper.getPeriodInFilter(baseQ.copy(), rptParam);
				QFilter periodWFQ = EstimateDtlRptHelper.getPeriodWFFilter(baseQ.copy(), rptParam);
				QFilter periodNotWFQ = EstimateDtlRptHelper.getPeriodNotWFFilter(baseQ.copy(), rptParam);
				QFilter periodSonWFWFQ = EstimateDtlRptHelper.getPeriodSonWFFilter(baseQ.copy(), rptParam);
				QFilter beforePeriodInAQ = EstimateDtlRptHelper.getBeforePeriodInAFilter(baseQ.copy(), rptParam);
				QFilter beforePeriodInBQ = EstimateDtlRptHelper.getBeforePeriodInBFilter(baseQ.copy(), rptParam);
				QFilter beforePeriodWFAQ = EstimateDtlRptHelper.getBeforePeriodWFAFilter(baseQ.copy(), rptParam);
				QFilter beforePeriodWFBQ = EstimateDtlRptHelper.getBeforePeriodWFBFilter(baseQ.copy(), rptParam);
				QFilter initQ = EstimateDtlRptHelper.getInitFilter(baseQ.copy(), rptParam);
				 
				// 设置分录映射
				Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
				// Both mappings are written into the template's maps before any copy is made, so
				// all nine copies built below get entryid and billid.
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("entryid", "entry.id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

				// 单据映射
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("billid", "billid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("billid", "id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				// Nine blocks come from one template. The period-in filter is flagged "periodOut".
				// The A and B before-period filters share "beforePDOut", and the two before-period
				// WF filters share "beforePDWF", so those pairs carry the same flag.
				this.addBlockConf(periodInQ, "periodOut", blockConf, resultBlocks, ctx);
				this.addBlockConf(periodWFQ, "periodWF", blockConf, resultBlocks, ctx);
				this.addBlockConf(periodNotWFQ, "periodNotWF", blockConf, resultBlocks, ctx);
				this.addBlockConf(periodSonWFWFQ, "periodSonWF", blockConf, resultBlocks, ctx);
				this.addBlockConf(beforePeriodInAQ, "beforePDOut", blockConf, resultBlocks, ctx);
				this.addBlockConf(beforePeriodInBQ, "beforePDOut", blockConf, resultBlocks, ctx);
				this.addBlockConf(beforePeriodWFAQ, "beforePDWF", blockConf, resultBlocks, ctx);
				this.addBlockConf(beforePeriodWFBQ, "beforePDWF", blockConf, resultBlocks, ctx);
				this.addBlockConf(initQ, "periodInit", blockConf, resultBlocks, ctx);

			} else if ("cal_costadjust_subentity".equals(srcEntity) || ("cal_stdcostdiffbill".equals(srcEntity) && rptParam.iscontainadjustbill())) { // 调整单数据
				
				// The second argument is false here, unlike the true passed for cost records;
				// standard-cost-diff bills reach this branch only when iscontainadjustbill is set.
				QFilter adjustQ = EstimateDtlRptHelper.getBaseFilter(rptParam, false, false);
				if("cal_costadjust_subentity".equals(srcEntity))
					adjustQ.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
				this.addBlockConf(adjustQ, "adjustbill", blockConf, resultBlocks, ctx);
			} 
		}
		// Replaces the whole source block list with the generated copies.
		ctx.getReportConf().setSrcBlockConf(resultBlocks);
	}
	
	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		
		// Columns of calc types A, B and C are all added to the filter; A-type columns are the
		// same set used for the group fields in setupCtx.
		Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "A".equals(colConf.getCalType()));
		Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "B".equals(colConf.getCalType()));
		Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "C".equals(colConf.getCalType()));

		repoColFilter.addAll(allKeyColsA);
		repoColFilter.addAll(allKeyColsB);
		repoColFilter.addAll(allKeyColsC);
	}
	
	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// The six transforms are registered in this order: material group and category first, then
		// period summaries, the sum rows, and price calculation last.
		transCollector.add(new AddMaterialGroupTransform(rptParam, ctx)); //增加物料分组
		transCollector.add(new AddMaterialCategoryDataxTransform(ctx, rptParam)); //增加物料分类
		transCollector.add(new PeriodNotWFDataxTransform(rptParam, ctx)); //本期未完工数据汇总
		transCollector.add(new BeforePeriodAndInitDataxTransform(rptParam, ctx)); //拼接上期数据，初始化数据和上期未完工的数据
		transCollector.add(new AddSumRowDataxTransfrom(rptParam, ctx)); //添加合计行
		transCollector.add(new CalPriceDataXTransform(rptParam, ctx)); //计算单价和库存平均价
	}
	
	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new FinalDataOrderTansform(order)); //指定排序
		// Runs when the ordering transform is registered, not after it executes.
		this.rptParam.closeMaterialCategory();
	}
	
	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		// 关闭后面的汇总
		ctx.setGroupPlans(null);
	}
	
	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		
		for(AbstractReportColumn col: cols) //设置超链接
		{
			// Only ReportColumn instances are checked, and only the billno column becomes a
			// hyperlink.
			if(col instanceof ReportColumn)
			{
				ReportColumn rptCol = (ReportColumn) col;
				if(rptCol.getFieldKey().equals("billno"))
					rptCol.setHyperlink(true);
			}
		}
		// 设置保留位数
		EstimateDtlRptHelper.createDecimalColumns(cols, false);
		// 设置隐藏列
		EstimateDtlRptHelper.createHideColumns(cols);
		
		return cols;
	}
	
	/**
	 * 构建blockConf
	 * 
	 * @param q
	 * @param blockFlag
	 * @param blockConf
	 * @param resultBlocks
	 * @param ctx
	 */
	private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks, ReportDataCtx ctx) {

		SrcBlockConf srcBlockConf = new SrcBlockConf();

		// The copy takes the template's default values, column maps, entity and type; only the
		// filter and the transform tagged with blockFlag differ per copy.
		srcBlockConf.setDefVals(blockConf.getDefVals());
		srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
		srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
		srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
		srcBlockConf.setType(blockConf.getType());

		// The template block's own data filter, if any, is ANDed into q. srcBlockConf is freshly
		// created, so the transform list it returns is its own default and does not come from
		// blockConf.
		QFilter uniondataFs = blockConf.getDataFs();
		if (uniondataFs != null)
			q.and(uniondataFs);
		srcBlockConf.setDataFs(q);

		List<IDataXTransform> periodOutTransForm = srcBlockConf.getDataTransform();
		// If the new block has no transform list, the AllBolckDataXTransform is not attached and
		// the block's flag is never used.
		if (periodOutTransForm != null)
			periodOutTransForm.add(new AllBolckDataXTransform(rptParam, blockFlag, ctx));

		// Set on every generated block.
		srcBlockConf.setAllowNotMatch(true);
		resultBlocks.add(srcBlockConf);
	}
	
	private void setMoreBlockField(String entityNum, SrcBlockConf blockConf) {
		// For cost-adjust blocks the report's supplier column is read from custsupplier; blocks of
		// other entities are left unchanged.
		String adjustSupplierName = "custsupplier";
		
		if("cal_costadjust_subentity".equals(entityNum))
		{
			Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
			srcColMap.put("supplier", "supplier");
			blockConf.setRepoColSrcColMap(srcColMap);
			Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
			repoColFullSrcColMap.put("supplier", adjustSupplierName);
			blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
		}
	}


}
