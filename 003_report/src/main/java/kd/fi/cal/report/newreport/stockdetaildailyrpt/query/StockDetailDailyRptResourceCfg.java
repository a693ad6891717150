/*
 * Configures the stock detail daily report as a set of hooks that the report framework calls on
 * one instance. The hooks set up shown columns and fixed filters, rewrite the source blocks (cost
 * records, cost adjustment bills, standard cost difference bills and one of two balance tables),
 * queue transforms before and after grouping, set the final sort, and build grouped display
 * columns. Each hook after setupCtx reads the parameter object that setupCtx stores, and
 * modifyBlocks fills a shared set of special bill types that commonFilter reads when it builds the
 * second cost record block.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.report.newreport.base.AddMaterialCategoryDataxTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherQueryHelper;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CalBalTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CalBalanceTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CostAdjustTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CostDiffTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CostRecordTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FilterTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FinalDataAmtTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FinalDataOrderTansform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.PeriodEndTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.RealStartPeriodTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.StartPeriodTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.AddMaterialGroupTransform;

public class StockDetailDailyRptResourceCfg implements IReportDataHandle {
	// 特殊单据
	private static final List<String> SPBILLS = Arrays.asList("im_adjustbill", "im_assembbill", "im_locationtransfer",
			"im_disassemblebill");
	private static final Log logger = LogFactory.getLog(StockDetailDailyRptResourceCfg.class);
	/**
	 * Assigned only in setupCtx from the context parameters; it stays null when the context holds
	 * no StockDetailDailyRptParam, and modifyBlocks then returns early.
	 */
	private StockDetailDailyRptParam stockDetailDailyParam;
	/**
	 * These nine period in, out and end quantity, price and amount fields are always added to the
	 * shown quantity columns in setupCtx, whatever the report configuration marks.
	 */
	private static final String[] qty = { "periodinqty", "periodinprice", "periodinamount", "periodoutqty",
			"periodoutprice", "periodoutamount", "periodendqty", "periodendprice", "periodendamount" };
	// 物料 库存组织 仓库 仓位 项目 库存类型 库存状态 仓库组 批号 核算范围 核算类型 跟踪号
	private static String[] COSTRECORDPARAM = { "entry.material", "storageorgunit", "entry.warehouse", "entry.location",
			"entry.project", "entry.invtype", "entry.invstatus", "entry.warehouse.group", "entry.lot", "entry.calrange",
			"entry.accounttype", "entry.tracknumber" };
	// 物料 库存组织 仓库 仓位 项目 库存类型 库存状态 仓库组 批号 核算范围 核算类型 跟踪号
	private static String[] COSTADJUSTBILLPARAM = { "entryentity.material", "entryentity.storageorgunit",
			"entryentity.warehouse", "entryentity.location", "entryentity.project", "entryentity.invtype",
			"entryentity.invstatus", "entryentity.warehouse.group", "entryentity.lot", "entryentity.calrange",
			"entryentity.accounttype", "entryentity.tracknumber" };
	/**
	 * Balance-table field names in the same positional order as the two entry-prefixed arrays
	 * above; getCommonFix reads all three by index, so an entry added or moved in one must be
	 * matched in the others.
	 */
	private static String[] BALANCEPARAM = { "material", "storageorgunit", "warehouse", "location", "project",
			"invtype", "invstatus", "warehouse.group", "lot", "calrange", "accounttype", "tracknumber" };

	/**
	 * Fields carried through the data set but shown as hidden columns in buildShowColumn;
	 * transFormAfterGroup also keeps any backGroundField entry that appears here out of its delete
	 * list.
	 */
	private static final String[] backGroundKeepField = { "year", "month", "unitprice", "billid", "bizentityobject",
			"linetype", "invtype", "invtype.name", "invtypecode", "invstatus", "invstatus.name", "invstatuscode",
			"invtype.number", "invstatus.number" };
	/**
	 * Grouping keys passed to the opening, period-end and filter transforms, so balances and
	 * totals are worked out per accounting org, cost account and material.
	 */
	private static final String[] calBalanceGroup = { "calorg", "costaccount", "material" };
	private static final String[] billNoDataLegalFilterGroup = { "calorg", "costaccount", "material", "year", "month" };
	// 帮助排序字段
	private static final String[] helpOrderField = { "priorityorder", "priorityorder_first", "entryid",
			"cur_index_adjust" };
	// 排序字段
	private static final String[] periodOrder = { "calorg", "costaccount", "material", "priorityorder_first",
			"priorityorder", "year", "month", "bizdate", "bookdate", "audittime" };
	/**
	 * Used instead of periodOrder when the top sum row option is on: priorityorder sorts
	 * descending and moves ahead of priorityorder_first; the other keys keep the same order.
	 */
	private static final String[] periodOrderSumTop = { "calorg", "costaccount", "material", "priorityorder desc",
			"priorityorder_first", "year", "month", "bizdate", "bookdate", "audittime" };
	// 需要计算 但是不需要在数据集中展示
	private static final String[] backGroundField = { "month", "periodendactualcost", "periodbeginqty",
			"periodbeginactualcost", "periodinqtybak", "periodinamountbak", "yearinqty", "yearinactualcost",
			"yearissueqty", "yearissueactualcost", "yearincostdiff", "yearissuecostdiff", "yearissuecost", "yearincost",
			"accounttype", "difftype", "createtype", "adjustamt", "auditdate", "baseqty", "standardcost", "actualcost",
			"unitstandardcost", "unitactualcost" };
	/**
	 * Read by position: transFormAfterGroup uses index 1 as the keep list and index 2 as the
	 * candidate delete list, so the order of the three arrays must not change.
	 */
	private static final String[][] engageFields = { helpOrderField, backGroundKeepField, backGroundField };

	/**
	 * Built up in modifyBlocks from the sender and receiver special bill sets before commonFilter
	 * runs, then used by commonFilter to limit the extra cost record block to those bill entities;
	 * it lives as long as the instance.
	 */
	private Set<String> spBills = new HashSet<>();

	private LocaleString locale_periodBegin, locale_periodIn, locale_periodOut, locale_periodEnd;

	{
		// Caption texts for the four column groups are loaded once when the instance is created,
		// in the resource language of that moment.
		locale_periodBegin = new LocaleString(getLocale_periodBegin());
		locale_periodIn = new LocaleString(getLocale_periodIn());
		locale_periodOut = new LocaleString(getLocale_periodOut());
		locale_periodEnd = new LocaleString(getLocale_periodEnd());
	}

	private String getLocale_startPeriodRest() {
		return ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report");
	}

	private String getLocale_periodTotal() {
		return ResManager.loadKDString("小计", "StockCostDetailRptQueryPlugin_11", "fi-cal-report");
	}

	private String getLocale_periodBegin() {
		return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21", "fi-cal-report");
	}

	private String getLocale_periodIn() {
		return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22", "fi-cal-report");
	}

	private String getLocale_periodOut() {
		return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23", "fi-cal-report");
	}

	private String getLocale_periodEnd() {
		return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24", "fi-cal-report");
	}

	private String getLocale_costAdjustName() {
		return ResManager.loadKDString("成本调整单", "StockDetailRptQueryPlugin_13", "fi-cal-report");
	}

	private String getLocale_stdDiffName() {
		return ResManager.loadKDString("标准成本差异单", "StockDetailRptQueryPlugin_23", "fi-cal-report");
	}

	/**
	 * 初始化上下文：显示列、查询参数和固定过滤条件
	 */
	@Override
	public void setupCtx(ReportDataCtx ctx) {
		logger.info("stockDetailDaily query start");
		ctx.setShowBlockEntity(false);
		// The caller's current key and quantity columns are merged into the configured sets below,
		// so columns already chosen are not lost.
		Set<String> showKeyCols = ctx.getShowKeyCols();
		Set<String> showQtyCols = ctx.getShowQtyCols();
		// 母表的数量和金额
		Set<String> amtFields = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "B".equals(colConf.getCalType()));
		Set<String> qtyFields = new HashSet<>(Arrays.asList(qty));
		amtFields.addAll(qtyFields);
		amtFields.addAll(showQtyCols);
		ctx.setShowQtyCols(amtFields);
		// 母表维度属性
		Set<String> keyFields = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "A".equals(colConf.getCalType()));
		// 选择的维度 + 自由组合的key
		keyFields.addAll(showKeyCols);
		ctx.setShowKeyCols(keyFields);
		// The parameter is looked up under the class name of StockDetailDailyRptParam; when it is
		// missing, no material or category filters are added here.
		stockDetailDailyParam = (StockDetailDailyRptParam) ctx.getParam(StockDetailDailyRptParam.class.getName());
		List<QFilter> fixed = ctx.getFixedFs();
		QFilter q = QFilter.of("1 = 1");
		if (stockDetailDailyParam != null) {
			List<QFilter> valueFilter = stockDetailDailyParam.getValueFilter();
			if (valueFilter != null) {
				for (QFilter filter : valueFilter) {
					q.and(filter);
				}
			}
			// Must run here, before modifyBlocks: it fills the material id set that getCommonFix
			// later turns into a material filter on every source block.
			getBDMaterials(stockDetailDailyParam);
			List<QFilter> commonFix = new ArrayList<>(16);
			// The category filter always has the 1 = 1 base, so with no categories chosen it adds
			// a condition that matches every row.
			commonFix.add(getMatCategories());
			// When the context has no fixed filter list yet, the new list becomes it; otherwise
			// the category filter is appended to the existing list.
			if (fixed == null) {
				ctx.setFixedFs(commonFix);
			} else {
				fixed.addAll(commonFix);
			}
		}
	}

	/**
	 * 修改表关系
	 */
	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		List<SrcBlockConf> result = new ArrayList<>();
		// Without parameters the block list is left as the framework built it, because
		// setSrcBlockConf at the end is never reached.
		if (stockDetailDailyParam == null) {
			return;
		}
		// Chooses which balance table feeds the opening balance: cal_bal when true, cal_balance
		// otherwise; the block for the other table is dropped.
		boolean isNewBalance = stockDetailDailyParam.isNewBalance();
		for (SrcBlockConf blockConf : blockCollector) {
			String tableName = blockConf.getSrcEntity();// 表名
			Set<Long> recSedTypes = stockDetailDailyParam.getRecSedTypes();// 收发货方类型
			Set<String> sedSpBills = stockDetailDailyParam.getSedSpBills();// 发货方
			Set<String> recSpBills = stockDetailDailyParam.getRecSpBills();// 收货方
			// Merges the receiver bill set into the sender set the parameter returns, then copies
			// the union into spBills, so spBills holds both before any commonFilter call in this
			// loop.
			sedSpBills.addAll(recSpBills);
			spBills.addAll(sedSpBills);// 合并sSB和rSb
			// True when any receiver/sender type or special bill is chosen; this switches the main
			// cost record block to the transceiver-type filter and adds a second block for special
			// bills.
			boolean showRecSedTypeOrSpBills = recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0;
			// With receiver/sender filtering on, the adjustment and difference bill blocks are
			// kept only when one of those two bill entities is among the chosen receiver bills.
			boolean showCostAdjBillRecSp = showRecSedTypeOrSpBills
					&& (recSpBills.contains("cal_costadjustbill") || recSpBills.contains("cal_stdcostdiffbill"));
			Set<Long> costAccountIds = stockDetailDailyParam.getCostAccountIds();
			// The period is looked up for the first selected cost account only, with 0 used when
			// none is selected.
			long costaccountId = costAccountIds.stream().findFirst().orElse(0L);
			DynamicObject periodDyc = StockCostGatherQueryHelper.getYearPeriodByDate(costaccountId,
					stockDetailDailyParam.getBeginDate());
			// The period is packed as year * 100 + number, so periodyear 10 with periodnumber 7
			// gives 1007; without a matching period it falls back to 1 and the minimum begin date
			// is null.
			int yearPeriod = periodDyc == (null) ? 1
					: periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
			Date minBeginDate = periodDyc == (null) ? null : periodDyc.getDate("begindate");
			List<Integer> periodNumber = stockDetailDailyParam.getPeriodNumber();
			// Makes sure the start period is in the parameter's period list; the contains check
			// keeps it from being added twice as the loop repeats per block.
			if (periodNumber == null) {
				List<Integer> list = new ArrayList<>();
				list.add(yearPeriod);
				stockDetailDailyParam.setPeriodNumber(list);
			} else if (!periodNumber.contains(yearPeriod)) {
				stockDetailDailyParam.getPeriodNumber().add(yearPeriod);
			}
			// Only these five entity names reach result; a block for any other source entity is
			// not copied over and so drops out of the report.
			switch (tableName) {
			case "cal_costrecord":
				// Uses the period begin date rather than the report begin date, so rows from the
				// start of the period are loaded; the opening transforms can then work out the
				// balance before the chosen day.
				QFilter costRecord_Filter = this.commonFilter(tableName, null, minBeginDate, false);
				blockConf.setDataFs(costRecord_Filter);
				blockConf.setAllowNotMatch(true);
				// Adds entry and header ids to the short and full column maps so later transforms
				// can tell rows apart and order them by entry.
				Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("entryid", "entry.id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("billid", "billid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("billid", "id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				List<IDataXTransform> costRecordTransform = blockConf.getDataTransform();
				if (costRecordTransform != null) {
					// The transform is added only when the block already has a transform list; a
					// null list leaves the block without it.
					costRecordTransform.add(new CostRecordTransform(ctx, stockDetailDailyParam));
				}
				result.add(blockConf);
				// The second block reads the same entity with the special bill filter
				// (spCostRecord true), while the first block excludes the fixed special bill list,
				// so the two sets of rows do not overlap on those bill entities.
				if (recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0) {
					SrcBlockConf spCostRecord = new SrcBlockConf();
					spCostRecord.setDefVals(blockConf.getDefVals());
					spCostRecord.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
					spCostRecord.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
					spCostRecord.setSrcEntity(blockConf.getSrcEntity());
					spCostRecord.setType(blockConf.getType());
					spCostRecord.setAllowNotMatch(true);
					srcColMap = blockConf.getRepoColSrcColMap();
					srcColMap.put("entryid", "entryid");
					spCostRecord.setRepoColSrcColMap(srcColMap);
					repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
					repoColFullSrcColMap.put("entryid", "entry.id");
					spCostRecord.setRepoColFullSrcColMap(repoColFullSrcColMap);
					srcColMap = blockConf.getRepoColSrcColMap();
					srcColMap.put("billid", "billid");
					spCostRecord.setRepoColSrcColMap(srcColMap);
					repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
					repoColFullSrcColMap.put("billid", "id");
					spCostRecord.setRepoColFullSrcColMap(repoColFullSrcColMap);
					// Built with spCostRecord set, so commonFilter skips the transceiver-type rule
					// and limits rows to the entities collected in spBills.
					QFilter costRecord_Filter_otherGroup = this.commonFilter(tableName, null, minBeginDate, true);
					spCostRecord.setDataFs(costRecord_Filter_otherGroup);
					List<IDataXTransform> costRecordTransform_otherGroup = spCostRecord.getDataTransform();
					if (costRecordTransform_otherGroup != null) {
						costRecordTransform_otherGroup.add(new CostRecordTransform(ctx, stockDetailDailyParam));
					}
					result.add(spCostRecord);
				}
				break;
			case "cal_costadjustbill":
				// Same skip rule as the difference bill case below: the block is dropped when
				// receiver/sender filtering is on and no adjustment or difference bill was chosen
				// as receiver.
				if (showRecSedTypeOrSpBills && !showCostAdjBillRecSp) {
					continue;
				}
				QFilter costAdjust_Filter = this.commonFilter(tableName, null, minBeginDate, false);
				blockConf.setDataFs(costAdjust_Filter);
				blockConf.setAllowNotMatch(true);
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("entryid", "entryentity.id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("billid", "billid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("billid", "id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				List<IDataXTransform> costAdjustTransform = blockConf.getDataTransform();
				if (costAdjustTransform != null) {
					// The localized bill name is handed to the transform, which takes it together
					// with the parameters.
					costAdjustTransform.add(new CostAdjustTransform(this.getLocale_costAdjustName(), stockDetailDailyParam));
				}
				result.add(blockConf);
				break;
			case "cal_stdcostdiffbill":
				if (showRecSedTypeOrSpBills && !showCostAdjBillRecSp) {
					continue;
				}
				QFilter costDiff_Filter = this.commonFilter(tableName, null, minBeginDate, false);
				blockConf.setDataFs(costDiff_Filter);
				blockConf.setAllowNotMatch(true);
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("entryid", "entryentity.id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("billid", "billid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("billid", "id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				List<IDataXTransform> costDiff = blockConf.getDataTransform();
				if (costDiff != null) {
					costDiff.add(new CostDiffTransform(this.getLocale_stdDiffName(), stockDetailDailyParam));
				}
				result.add(blockConf);
				break;
			case "cal_balance":
				// Skipped under the new balance model; cal_bal below handles that case.
				if (isNewBalance) {
					continue;
				}
				// A fresh block is built from the configured one's defaults, column maps, entity
				// and type, with its own filter and transform, and the original block is not
				// added.
				SrcBlockConf curBalance = new SrcBlockConf();
				curBalance.setDefVals(blockConf.getDefVals());
				curBalance.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
				curBalance.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
				curBalance.setSrcEntity(blockConf.getSrcEntity());
				curBalance.setType(blockConf.getType());
				curBalance.setAllowNotMatch(true);
				// Balance rows are selected by the packed start period: with yearPeriod 1007, a
				// row with period 1006 and endperiod 1099 matches, while a row starting at 1007
				// does not.
				QFilter calBalance_Filter = this.commonFilter(tableName, yearPeriod, null, false);
				curBalance.setDataFs(calBalance_Filter);
				List<IDataXTransform> calBalanceTransform = curBalance.getDataTransform();
				if (calBalanceTransform != null) {
					calBalanceTransform.add(new CalBalanceTransform(yearPeriod));
				}
				result.add(curBalance);
				break;
			case "cal_bal":
				// Runs only under the new balance model; it mirrors the cal_balance case with
				// CalBalTransform.
				if (!isNewBalance) {
					continue;
				}
				SrcBlockConf curBal = new SrcBlockConf();
				curBal.setDefVals(blockConf.getDefVals());
				curBal.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
				curBal.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
				curBal.setSrcEntity(blockConf.getSrcEntity());
				curBal.setType(blockConf.getType());
				curBal.setAllowNotMatch(true);
				QFilter calBal_Filter = this.commonFilter(tableName, yearPeriod, null, false);
				curBal.setDataFs(calBal_Filter);
				List<IDataXTransform> calBalTransform = curBal.getDataTransform();
				if (calBalTransform != null) {
					calBalTransform.add(new CalBalTransform(yearPeriod));
				}
				result.add(curBal);
				break;
			}
		}
		// Replaces the whole block list with the blocks kept or built in the loop.
		ctx.getReportConf().setSrcBlockConf(result);
	}

	/**
	 * 二维分析，数据transform前
	 */
	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

		// 虚拟期初计算
		transCollector.add(
				new StartPeriodTransform(stockDetailDailyParam, calBalanceGroup, getLocale_startPeriodRest(), ctx));
		// 添加物料分类
		transCollector.add(new AddMaterialGroupTransform(stockDetailDailyParam, ctx));
		// 添加真实期初
		transCollector.add(new RealStartPeriodTransform(stockDetailDailyParam, periodOrder, calBalanceGroup, ctx));
		// 生成合计行和虚拟期初行
		transCollector.add(new PeriodEndTransform(stockDetailDailyParam, periodOrder, calBalanceGroup,
				getLocale_periodTotal(), ctx));
		// 筛选
		transCollector.add(new FilterTransform(stockDetailDailyParam, calBalanceGroup, billNoDataLegalFilterGroup, ctx));
	}

	/**
	 * 需要在母表增加的辅助字段
	 */
	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Adds every helper field from the three groups to the parent-table columns so they
		// survive into the later transforms even if the user did not pick them.
		for (String[] part : engageFields) {
			for (String engageField : part) {
				repoColFilter.add(engageField);
			}
		}
	}

	/**
	 * 分录表单间数据pivot前
	 */
	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		// Clearing the group plans leaves rows ungrouped, so each detail line reaches the
		// transforms after grouping.
		ctx.setGroupPlans(null);
	}

	/**
	 * pivot分组，二维分析，数据transform后
	 */
	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// Adds the material category columns before the amount transform runs.
		transCollector.add(new AddMaterialCategoryDataxTransform(ctx, stockDetailDailyParam));
		// Candidate fields for removal are the background-only fields, minus any that are needed
		// for sorting or kept as hidden columns.
		List<String> waitForDelete = new ArrayList<>(Arrays.asList(engageFields[2]));
		List<String> waitForOrder = new ArrayList<>(Arrays.asList(periodOrder));
		List<String> waitForCalculate = new ArrayList<>(Arrays.asList(engageFields[1]));
		// For example, month is in both the sort and keep lists and so stays, while accounttype is
		// in neither and is removed after the amounts are computed.
		waitForDelete.removeAll(waitForOrder);
		waitForDelete.removeAll(waitForCalculate);
		// 计算金额
		transCollector.add(new FinalDataAmtTransform(stockDetailDailyParam, ctx, waitForDelete));
	}

	/**
	 * 整单基本排序字段
	 */
	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		// Read here without a null check, so this hook relies on setupCtx having found the
		// parameters.
		boolean topsumrow = stockDetailDailyParam.isTopsumrow();
		String[] order = null;
		if (topsumrow) {
			order = periodOrderSumTop;
		} else {
			order = periodOrder;
		}
		// The sort transform is the last one queued by this class.
		transCollector.add(new FinalDataOrderTansform(order));
		// Called once the final sort has been queued, at the end of the result stage.
		stockDetailDailyParam.closeMaterialCategory();
	}

	/**
	 * 添加动态列
	 */
	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		// Ordinary columns come first in the result, followed by the four column groups for begin,
		// in, out and end, in that order.
		List<AbstractReportColumn> reslutcols = new ArrayList<>(cols.size());
		List<AbstractReportColumn> periodbegincols = new ArrayList<>();
		List<AbstractReportColumn> periodincols = new ArrayList<>();
		List<AbstractReportColumn> periodOutcols = new ArrayList<>();
		List<AbstractReportColumn> periodEndcols = new ArrayList<>();
		// 数据集中不需要展示的字段
		Set<String> shouldDelete = new HashSet<>(16);
		// Sort helper fields are dropped from the display; they are needed only to order the data.
		shouldDelete.addAll(Arrays.asList(helpOrderField));
		// 需要保留但隐藏的字段
		Set<String> backGroundKeepField = new HashSet<>(Arrays.asList(StockDetailDailyRptResourceCfg.backGroundKeepField));
		// Every column is cast to ReportColumn; matching is by substring in this order, so a key
		// such as periodinqtybak goes to the income group because it contains periodin.
		for (AbstractReportColumn col : cols) {
			ReportColumn reportCol = (ReportColumn) col;
			String fieldKey = reportCol.getFieldKey();
			if (fieldKey.contains("periodin")) {
				reportCol.setZeroShow(false);
				reportCol.setNoDisplayScaleZero(false);
				periodincols.add(col);
			} else if (fieldKey.contains("periodout")) {
				reportCol.setZeroShow(false);
				reportCol.setNoDisplayScaleZero(false);
				periodOutcols.add(col);
			} else if (fieldKey.contains("periodend")) {
				reportCol.setZeroShow(false);
				reportCol.setNoDisplayScaleZero(false);
				periodEndcols.add(col);
			} else if (backGroundKeepField.contains(fieldKey)) {
				((ReportColumn) col).setHide(true);
				// Hidden columns stay in the result, keeping their values for the rows while not
				// being shown.
				reslutcols.add(col);
			} else if (!shouldDelete.contains(fieldKey)) {
				// Any column that matches no period pattern and is not a helper sort field is kept
				// as shown.
				reslutcols.add(col);
			}
		}
		// 期初结存分组
		ReportColumnGroup begingroupCol = new ReportColumnGroup();
		// Each group takes its caption from the instance initializer and a fixed field key; the
		// group is also added to the caller's list, as well as to the returned one.
		begingroupCol.setCaption(locale_periodBegin);
		begingroupCol.setFieldKey("periodbegin");
		cols.add(begingroupCol);
		for (AbstractReportColumn beginCol : periodbegincols) {
			begingroupCol.getChildren().add(beginCol);
		}
		// The group is added even when it has no child columns.
		reslutcols.add(begingroupCol);
		// 本期收入分组
		ReportColumnGroup ingroupCol = new ReportColumnGroup();
		ingroupCol.setCaption(locale_periodIn);
		ingroupCol.setFieldKey("periodin");
		cols.add(ingroupCol);
		for (AbstractReportColumn inCol : periodincols) {
			ingroupCol.getChildren().add(inCol);
		}
		reslutcols.add(ingroupCol);
		// 本期发出分组
		ReportColumnGroup outgroupCol = new ReportColumnGroup();
		outgroupCol.setCaption(locale_periodOut);
		outgroupCol.setFieldKey("periodout");
		cols.add(outgroupCol);
		for (AbstractReportColumn outCol : periodOutcols) {
			outgroupCol.getChildren().add(outCol);
		}
		reslutcols.add(outgroupCol);
		// 期末结存分组
		ReportColumnGroup endgroupCol = new ReportColumnGroup();
		endgroupCol.setCaption(locale_periodEnd);
		endgroupCol.setFieldKey("periodend");
		cols.add(endgroupCol);
		for (AbstractReportColumn endCol : periodEndcols) {
			endgroupCol.getChildren().add(endCol);
		}
		reslutcols.add(endgroupCol);
		// Period columns appear only inside their group, never as top-level columns.
		return reslutcols;
	}

	/**
	 * 按物料分类过滤物料
	 */
	private QFilter getMatCategories() {
		// Without selected categories the filter stays 1 = 1 and matches every material.
		QFilter filter = QFilter.of("1 = 1");
		if (this.stockDetailDailyParam.getMatcategory() != null
				&& this.stockDetailDailyParam.getMatcategory().size() > 0) {
			// The material ids come from the parameter's category lookup, not from the range set
			// by getBDMaterials.
			filter.and("material", "in", this.stockDetailDailyParam.getMaterialByMaterialCategory());
		}
		return filter;
	}

	/**
	 * Builds the row filter for one source entity: cost account, then per-entity date, status,
	 * bill number, bill type and owner rules, then the shared dimension filters from getCommonFix.
	 * periodNumber is used only by the balance tables and beginDate only by the bill tables;
	 * spCostRecord picks the special bill variant for cal_costrecord.
	 */
	public QFilter commonFilter(String tableName, Integer periodNumber, Date beginDate, boolean spCostRecord) {
		QFilter q = QFilter.of("1 = 1");
		Set<Long> costAccountIds = null;
		if (stockDetailDailyParam != null) {
			costAccountIds = stockDetailDailyParam.getCostAccountIds();// 所选成本账簿
		}
		if (costAccountIds != null) {
			// A non-empty cost account set replaces the base 1 = 1 filter; an empty or null set
			// leaves it.
			q = costAccountIds.isEmpty() ? q : new QFilter("costaccount", "in", costAccountIds);
		}
		Date endDate = stockDetailDailyParam == null ? null : stockDetailDailyParam.getEndDate();
		String ownerType = stockDetailDailyParam == null ? null : stockDetailDailyParam.getOwnerType();
		DynamicObjectCollection ownerFrom = stockDetailDailyParam == null ? null : stockDetailDailyParam.getOwnerFrom();
		// Bill numbers are given as one comma-separated string, trimmed as a whole.
		String billNo = stockDetailDailyParam == null ? "" : stockDetailDailyParam.getBillno().trim();
		DynamicObjectCollection billtypes = stockDetailDailyParam == null ? null
				: stockDetailDailyParam.getBilltypes();
		String[] commonParamName = null;
		switch (tableName) {
		case "cal_costrecord":
			// Rows are bounded by bookdate from beginDate through the report end date, both ends
			// included.
			q.and("bookdate", ">=", beginDate);
			q.and("bookdate", "<=", endDate);
			q.and("issplitcreate", "=", false);
			q.and("isinitbill", "=", false);
			q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
			q.and("billstatus", "=", "C");
			if (!StringUtils.isEmpty(billNo)) {
				// For example, "A1,B2" becomes billno in (A1, B2).
				q.and("billno", "in", billNo.split(","));
			}
			// Filters by the primary keys of the selected bill types; a null selection adds no
			// condition.
			if (billtypes != null) {
				Set<Object> set = new HashSet<>(billtypes.size());
				for (DynamicObject info : billtypes) {
					set.add(info.getPkValue());
				}
				q.and("billtype", "in", set);
			}
			Set<String> sedSpBills = stockDetailDailyParam.getSedSpBills() == null ? new HashSet<>()
					: stockDetailDailyParam.getSedSpBills();
			Set<String> recSpBills = stockDetailDailyParam.getRecSpBills() == null ? new HashSet<>()
					: stockDetailDailyParam.getRecSpBills();
			Set<Long> recSedTypes = stockDetailDailyParam.getRecSedTypes() == null ? new HashSet<>()
					: stockDetailDailyParam.getRecSedTypes();
			// With any receiver/sender selection, the main block keeps only the chosen transceiver
			// types and leaves out the fixed special bill entities, which are handled by the
			// second block.
			if (!spCostRecord
					&& (recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0)) {
				q.and(new QFilter("invscheme.transceivertype", "in", recSedTypes));
				q.and(new QFilter("bizentityobject.id", "not in", SPBILLS));
			}
			// With an empty spBills no entity filter is added, so the special block is limited
			// only by the shared conditions.
			if (spCostRecord && !spBills.isEmpty()) {
				q.and(new QFilter("bizentityobject.id", "in", spBills));
			}
			// The entity name decides the field prefix used for owner type and owner inside
			// getOwnerFilterNew.
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costrecord");
			commonParamName = COSTRECORDPARAM;
			break;
		case "cal_costadjustbill":
			q.and("bookdate", ">=", beginDate);
			q.and("bookdate", "<=", endDate);
			q.and("billstatus", "=", "C");
			if (!StringUtils.isEmpty(billNo)) {
				q.and("billno", "in", billNo.split(","));
			}
			q.and("isupdatecost", "=", "1");
			if (billtypes != null) {
				Set<Object> set = new HashSet<>(billtypes.size());
				for (DynamicObject info : billtypes) {
					set.add(info.getPkValue());
				}
				q.and("billtype", "in", set);
			}
			// Standard-cost account types are left out of the adjustment bill rows.
			q.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
			commonParamName = COSTADJUSTBILLPARAM;
			break;
		case "cal_stdcostdiffbill":
			q.and("bookdate", ">=", beginDate);
			q.and("bookdate", "<=", endDate);
			q.and("billstatus", "=", "C");
			if (!StringUtils.isEmpty(billNo)) {
				q.and("billno", "in", billNo.split(","));
			}
			q.and("isupdatecost", "=", "1");
			if (billtypes != null) {
				Set<Object> set = new HashSet<>(billtypes.size());
				for (DynamicObject info : billtypes) {
					set.add(info.getPkValue());
				}
				q.and("billtype", "in", set);
			}
			// Uses the cal_costadjustbill name so the owner fields get the same entryentity.
			// prefix as adjustment bills.
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
			commonParamName = COSTADJUSTBILLPARAM;
			break;
		case "cal_balance":
			// Selects balance rows whose period starts before the given packed period and whose
			// end period reaches it.
			q.and("period", "<", periodNumber);
			q.and("endperiod", ">=", periodNumber);
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_balance");
			commonParamName = BALANCEPARAM;
			break;
		case "cal_bal":
			q.and("period", "<", periodNumber);
			q.and("endperiod", ">=", periodNumber);
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_bal");
			commonParamName = BALANCEPARAM;
			break;
		default:
			// An unknown entity gets a condition that can never hold, so it yields no rows, and no
			// dimension filters are added.
			q.and("1", "<>", "1");
			break;
		}
		// Shared dimension filters are added for every known entity, using that entity's field
		// names.
		if (commonParamName != null) {
			getCommonFix(q, commonParamName);
		}
		return q;
	}

	/**
	 * Adds the user's dimension selections to q by fixed index into the given name array; a
	 * selection that is null or empty adds nothing.
	 */
	private List<QFilter> getCommonFix(QFilter q, String[] commonParamName) {
		List<QFilter> result = new ArrayList<>();
		DynamicObjectCollection storageOrgs = stockDetailDailyParam.getStorageOrgs(); // 库存组织
		DynamicObjectCollection warehouses = stockDetailDailyParam.getWarehouses(); // 仓库
		DynamicObjectCollection locations = stockDetailDailyParam.getLocations();
		DynamicObjectCollection projects = stockDetailDailyParam.getProjects(); // 项目
		DynamicObjectCollection tracknumbers = stockDetailDailyParam.getTracknumbers();// 序列号
		DynamicObjectCollection invTypes = stockDetailDailyParam.getInvTypes();// 库存类型
		DynamicObjectCollection invStatuss = stockDetailDailyParam.getInvStatuss();// 库存状态
		Set<Long> warehouseGroupIds = stockDetailDailyParam.getWarehouseGroupIds();// 仓库组
		String[] lotIds = stockDetailDailyParam.getLotIds();// 批号
		DynamicObjectCollection calRange = stockDetailDailyParam.getCalRange();// 核算范围
		Set<Long> materialIdContainer = stockDetailDailyParam.getMaterialIdContainer();
		// Material ids come from the range query in getBDMaterials; when it found nothing, no
		// material condition is added.
		if (materialIdContainer != null && !materialIdContainer.isEmpty()) {
			q.and(commonParamName[0], "in", materialIdContainer);
		}
		q = setIds(storageOrgs, q, commonParamName[1]);
		q = setIds(warehouses, q, commonParamName[2]);
		q = setIds(locations, q, commonParamName[3]);
		q = setIds(projects, q, commonParamName[4]);
		q = setIds(invTypes, q, commonParamName[5]);
		q = setIds(invStatuss, q, commonParamName[6]);
		// Warehouse groups and lots are given as plain id sets and arrays rather than objects, so
		// they are added directly instead of through setIds.
		q = (warehouseGroupIds == null || warehouseGroupIds.size() == 0) ? q
				: q.and(commonParamName[7], "in", warehouseGroupIds);
		q = (lotIds == null || lotIds.length == 0) ? q : q.and(commonParamName[8], "in", lotIds);
		q = setIds(calRange, q, commonParamName[9]);
		q = setTracknumberIds(tracknumbers, q, commonParamName[10]);
		result.add(q);
		return result;
	}

	/**
	 * Works like setIds: it collects the primary keys of the selected track numbers and adds an in
	 * condition, leaving q as is for a null or empty selection.
	 */
	private QFilter setTracknumberIds(DynamicObjectCollection tracknumbers, QFilter q, String multiParamIdName) {
		Set<Object> idContainer = new HashSet<>(16);
		if (tracknumbers != null && tracknumbers.size() != 0) {
			for (DynamicObject tracknumber : tracknumbers) {
				idContainer.add(tracknumber.getPkValue());
			}
			q = (tracknumbers != null) ? q.and(multiParamIdName, "in", idContainer) : q;
		}
		return q;
	}

	/**
	 * Collects the primary keys of the selected objects into a set, so duplicates are removed, and
	 * adds field in (ids); a null or empty selection returns q without a condition.
	 */
	private QFilter setIds(DynamicObjectCollection multiParam, QFilter q, String multiParamIdName) {
		Set<Object> idContainer = new HashSet<>(16);
		if (multiParam != null && multiParam.size() != 0) {
			for (DynamicObject storageOrg : multiParam) {
				idContainer.add(storageOrg.getPkValue());
			}
			q = (multiParam != null) ? q.and(multiParamIdName, "in", idContainer) : q;
		}
		return q;
	}

	/**
	 * 按货主类型和货主过滤
	 */
	public static void getOwnerFilterNew(QFilter q, String filter_ownertype, DynamicObjectCollection filter_owner,
			String entityName) {
		// With no owner type chosen, no owner condition is added at all, even when owners are
		// given.
		if (StringUtils.isEmpty(filter_ownertype)) {
			return;
		}
		// Cost records keep owner fields on entry, adjustment bills on entryentity; any other
		// entity name, such as the balance tables, uses header fields with no prefix.
		String entry = "";
		if ("cal_costrecord".equals(entityName)) {
			entry = "entry.";
		} else if ("cal_costadjustbill".equals(entityName)) {
			entry = "entryentity.";
		}
		q.and(entry + "ownertype", "=", filter_ownertype);
		// A non-null owner collection adds an owner in condition; an empty one yields an empty id
		// set.
		if (filter_owner != null) {
			Set<Object> set = new HashSet<>(8);
			for (DynamicObject info : filter_owner) {
				set.add(info.getPkValue());
			}
			q.and(entry + "owner", "in", set);
		}
	}

	/**
	 * Turns the material range into ids: more than one from material is treated as a list of ids,
	 * a single one sets the lower number bound, and the to material sets the upper bound.
	 */
	private void getBDMaterials(StockDetailDailyRptParam queryParam) {
		// 按照物料区间过滤所有满足条件的物料
		DynamicObjectCollection filter_materialFrom = queryParam.getMaterialFrom(); // 物料范围从
		DynamicObject filter_materialTo = queryParam.getMaterialTo(); // 物料范围至
		QFilter q = QFilter.of("1=1");
		if (filter_materialFrom != null) {
			// With several from materials the number range is not used for them; only ids are
			// matched, though a to material still adds its upper bound.
			if (filter_materialFrom.size() > 1) {
				Set<Object> set = new HashSet<>(16);
				for (DynamicObject dynamicObject : filter_materialFrom) {
					set.add(dynamicObject.getPkValue());
				}
				q.and("id", "in", set);
			} else {
				// For example, from number M100 and to number M200 select materials numbered M100
				// through M200 by string order.
				q.and("number", ">=", filter_materialFrom.get(0).getString("number"));
			}
		}
		if (filter_materialTo != null) {
			q.and("number", "<=", filter_materialTo.getString("number"));
		}
		DynamicObjectCollection dynamicObjects = null;
		// The material table is queried only when a range end is given, so with no range the
		// container is left untouched.
		if (filter_materialFrom != null || filter_materialTo != null) {
			dynamicObjects = QueryServiceHelper.query(this.getClass().getName(), "bd_material", "id as material.id",
					new QFilter[] { q }, null);
		}
		// When the query returns no rows the container is not set here.
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			Set<Long> idSet = new HashSet<>(dynamicObjects.size());
			for (DynamicObject balInfo : dynamicObjects) {
				long materialId = balInfo.getLong("material.id");
				// Zero ids are skipped, so only real material ids reach the container.
				if (materialId != 0) {
					idSet.add(materialId);
				}
			}
			// Stored on the parameter object, where getCommonFix reads it for every source block.
			stockDetailDailyParam.setMaterialIdContainer(idSet);
		}
	}

}
