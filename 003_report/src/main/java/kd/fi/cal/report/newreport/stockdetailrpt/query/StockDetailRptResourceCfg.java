/*
 * Configures a multi-period receive/issue/balance detail report for the report framework, through
 * the hooks of IReportDataHandle. setupCtx reads the StockDetailRptParam from the context,
 * resolves the material range into ids, merges the amount and key column sets and adds the fixed
 * filters. modifyBlocks then rebuilds the source blocks for cost records, cost adjust bills,
 * standard cost difference bills, balance tables and initial bills, giving each block its own
 * filter from commonFilter and a data transform. The later hooks register the union, group and
 * result transforms, mark helper fields for removal, pick sort orders and group the display
 * columns. All of these hooks read the stockDetailParam field, which only setupCtx assigns, so
 * setupCtx must run first.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.query;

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
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.BeginInObjectNameNoinDataxTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.BeginOutObjectNameNoinDataxTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CalBalTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CalBalanceTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CostAdjustTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CostDiffTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CostRecordTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.FinalDataOrderTansform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.FinalDataTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.InitBalanceTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.MaterialGroupCoverTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.PeriodEndHandler;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.PeriodInOutTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.PeriodTotalSumTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.PeriodTotalTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.PeriodTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.StartPeriodTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.TotalShowDataTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.TotalTransform;

/**
 * 账簿查询——收发存明细表
 * 
 * 多期间
 *
 */
public class StockDetailRptResourceCfg implements IReportDataHandle {

	/**
	 * Writes the query start message and the sort branch traces in getCalperiodEndOrderByField and
	 * getOrder.
	 */
	private static final Log logger = LogFactory.getLog(StockDetailRptResourceCfg.class);

	/**
	 * Taken from the context in setupCtx and null until then; modifyBlocks returns without
	 * changing any block when it is null. The other hooks read it, and getBDMaterials stores the
	 * resolved material ids in it.
	 */
	private StockDetailRptParam stockDetailParam;

	/** 成本记录单的查询字段 */
	private static String[] COSTRECORDPARAM = { "entry.material", "storageorgunit", "entry.warehouse",
			"entry.location", "entry.project", "entry.invtype", "entry.invstatus", "entry.warehouse.group", "entry.lot",
			"entry.calrange", "entry.accounttype", "entry.tracknumber" };
	/** 成本调整单的查询字段 */
	private static String[] COSTADJUSTBILLPARAM = { "entryentity.material", "entryentity.storageorgunit",
			"entryentity.warehouse", "entryentity.location", "entryentity.project", "entryentity.invtype",
			"entryentity.invstatus", "entryentity.warehouse.group", "entryentity.lot", "entryentity.calrange",
			"entryentity.accounttype", "entryentity.tracknumber" };
	/** 期初结存的查询字段 */
	private static String[] BALANCEPARAM = { "material", "storageorgunit", "warehouse", "location", "project",
			"invtype", "invstatus", "warehouse.group", "lot", "calrange", "accounttype", "tracknumber" };
	/**
	 * 排顺序查询字段
	 */
	private static String[] top_standardCostOne_TYPE_BizFirst_Print = { "calorg", "costaccount", "material", "year",
			"period", "priorityorder desc", "priorityorder_first", "calbilltype", "bookdate", "audittime", "entryid",
			"cur_index_adjust" };
	/**
	 * Top-sum-row order for a standard-entry-only report: the calorg, costaccount, year, period
	 * and material keys come first, then priorityorder descending, priorityorder_first,
	 * calbilltype, and bookdate before audittime. Each _Print variant differs from its partner
	 * only in putting material before year.
	 */
	private static String[] top_standardCostOne_TYPE_BizFirst = { "calorg", "costaccount", "year", "period", "material",
			"priorityorder desc", "priorityorder_first", "calbilltype", "bookdate", "audittime", "entryid",
			"cur_index_adjust" };

	/**
	 * Same keys as the top-sum-row standard-entry order, but audittime is compared before
	 * bookdate; getOrder takes this family when the order type is not "A".
	 */
	private static String[] top_standardCostOne_TYPE_AuditFirst_Print = { "calorg", "costaccount", "material", "year",
			"period", "priorityorder desc", "priorityorder_first", "calbilltype", "audittime", "bookdate", "entryid",
			"cur_index_adjust" };
	/**
	 * Audit-time-first top-sum-row order with calbilltype, in the year-before-material layout.
	 */
	private static String[] top_standardCostOne_TYPE_AuditFirst = { "calorg", "costaccount", "year", "period",
			"material", "priorityorder desc", "priorityorder_first", "calbilltype", "audittime", "bookdate", "entryid",
			"cur_index_adjust" };

	/**
	 * Top-sum-row orders without calbilltype, for account type sets that are not exactly {"D"};
	 * this pair compares bookdate before audittime.
	 */
	private static String[] top_standardCost_BizFirst_Print = { "calorg", "costaccount", "material", "year", "period",
			"priorityorder desc", "priorityorder_first", "bookdate", "audittime", "entryid", "cur_index_adjust" };
	/**
	 * Year-before-material form of the booking-date-first top-sum-row order without calbilltype.
	 */
	private static String[] top_standardCost_BizFirst = { "calorg", "costaccount", "year", "period", "material",
			"priorityorder desc", "priorityorder_first", "bookdate", "audittime", "entryid", "cur_index_adjust" };

	/**
	 * Top-sum-row order without calbilltype that compares audittime before bookdate.
	 */
	private static String[] top_standardCost_AuditFirst_Print = { "calorg", "costaccount", "material", "year", "period",
			"priorityorder desc", "priorityorder_first", "audittime", "bookdate", "entryid", "cur_index_adjust" };
	/**
	 * Year-before-material form of the audit-time-first top-sum-row order without calbilltype.
	 */
	private static String[] top_standardCost_AuditFirst = { "calorg", "costaccount", "year", "period", "material",
			"priorityorder desc", "priorityorder_first", "audittime", "bookdate", "entryid", "cur_index_adjust" };

	/**
	 * The non-top-sum-row orders repeat the eight arrays above, but sort priorityorder ascending;
	 * getOrder picks from them when isTopsumrow is false.
	 */
	private static String[] standardCostOne_TYPE_BizFirst_Print = { "calorg", "costaccount", "material", "year",
			"period", "priorityorder", "priorityorder_first", "calbilltype", "bookdate", "audittime", "entryid",
			"cur_index_adjust" };
	/**
	 * Ascending priorityorder, calbilltype included, bookdate before audittime, year before
	 * material.
	 */
	private static String[] standardCostOne_TYPE_BizFirst = { "calorg", "costaccount", "year", "period", "material",
			"priorityorder", "priorityorder_first", "calbilltype", "bookdate", "audittime", "entryid",
			"cur_index_adjust" };

	/**
	 * Ascending priorityorder with calbilltype, audittime before bookdate, material before year.
	 */
	private static String[] standardCostOne_TYPE_AuditFirst_Print = { "calorg", "costaccount", "material", "year",
			"period", "priorityorder", "priorityorder_first", "calbilltype", "audittime", "bookdate", "entryid",
			"cur_index_adjust" };
	/**
	 * Ascending priorityorder with calbilltype, audittime before bookdate, year before material.
	 */
	private static String[] standardCostOne_TYPE_AuditFirst = { "calorg", "costaccount", "year", "period", "material",
			"priorityorder", "priorityorder_first", "calbilltype", "audittime", "bookdate", "entryid",
			"cur_index_adjust" };

	/**
	 * Ascending priorityorder without calbilltype, bookdate first, material before year.
	 */
	private static String[] standardCost_BizFirst_Print = { "calorg", "costaccount", "material", "year", "period",
			"priorityorder", "priorityorder_first", "bookdate", "audittime", "entryid", "cur_index_adjust" };
	/**
	 * Ascending priorityorder without calbilltype, bookdate first, year before material.
	 */
	private static String[] standardCost_BizFirst = { "calorg", "costaccount", "year", "period", "material",
			"priorityorder", "priorityorder_first", "bookdate", "audittime", "entryid", "cur_index_adjust" };

	/**
	 * Ascending priorityorder without calbilltype, audittime first, material before year.
	 */
	private static String[] standardCost_AuditFirst_Print = { "calorg", "costaccount", "material", "year", "period",
			"priorityorder", "priorityorder_first", "audittime", "bookdate", "entryid", "cur_index_adjust" };
	/**
	 * Ascending priorityorder without calbilltype, audittime first, year before material.
	 */
	private static String[] standardCost_AuditFirst = { "calorg", "costaccount", "year", "period", "material",
			"priorityorder", "priorityorder_first", "audittime", "bookdate", "entryid", "cur_index_adjust" };

	/** 期末结存计算用排序 */
	private static String[] standardCost_TYPE_BizFirst_OneOrder = { "calorg", "costaccount", "material", "year",
			"period", "priorityorder_first", "calbilltype", "bookdate", "audittime", "entryid", "cur_index_adjust" };
	/**
	 * Period-end order for an {"D"}-only report with audittime ahead of bookdate. Like the array
	 * above, it has no priorityorder key and groups by material before year.
	 */
	private static String[] standardCost_TYPE_AuditFirst_OneOrder = { "calorg", "costaccount", "material", "year",
			"period", "priorityorder_first", "calbilltype", "audittime", "bookdate", "entryid", "cur_index_adjust" };

	/**
	 * Period-end order without calbilltype, bookdate before audittime, for any other account type
	 * set.
	 */
	private static String[] standardCost_BizFirst_OneOrder = { "calorg", "costaccount", "material", "year", "period",
			"priorityorder_first", "bookdate", "audittime", "entryid", "cur_index_adjust" };
	/**
	 * Period-end order without calbilltype, audittime before bookdate.
	 */
	private static String[] standardCost_AuditFirst_OneOrder = { "calorg", "costaccount", "material", "year", "period",
			"priorityorder_first", "audittime", "bookdate", "entryid", "cur_index_adjust" };

	/**
	 * 期末结存，月发生额group计算方式
	 */
	private static final String[] periodEndGroup = { "calorg", "costaccount", "material", "year" };
	/**
	 * Groups per period across materials, because it holds period but not material. periodEndGroup
	 * above instead groups each material over a whole year.
	 */
	private static final String[] periodSumGroup = { "calorg", "costaccount", "year", "period" };

	/**
	 * Groups per material and month; given to StartPeriodTransform, PeriodEndHandler and
	 * PeriodTransform.
	 */
	private static final String[] calBalanceGroup = { "calorg", "costaccount", "material", "year", "month" };
	/** 辅助排序字段 */
	private static final String[] helpOrderField = { "priorityorder", "priorityorder_first", "entryid",
			"cur_index_adjust" };
	/** 后台字段保留数组 */
	private static final String[] backGroundKeepField = { "year", "unitprice", "billid", "bizentityobject", "linetype",
			"invtype", "invtype.name", "invtypecode", "invstatus", "invstatus.name", "invstatuscode", "invtype.number",
			"invstatus.number", "group" };
	/** 参与计算的数据来源标识 */
	private static final String[] copy = { "cal_copy", "period_copy", "balance_copy", "cal_costadjust_subentity_copy",
			"cal_costrecord_subentity_copy", "initbalance", "cal_stdcostdiffbill_copy" };
	/** 后台字段保留数组： gather计算时会用到的字段，最终结果会需要剔除 */
	private static final String[] backGroundField = { "month", "periodendactualcost", "periodbeginqty",
			"periodbeginactualcost", "periodinqtybak", "periodinamountbak", "yearinqty", "yearinactualcost",
			"yearissueqty", "yearissueactualcost", "yearincostdiff", "yearissuecostdiff", "yearissuecost", "yearincost",
			"accounttype", "difftype", "createtype", "adjustamt", "auditdate", "baseqty", "standardcost", "actualcost",
			"unitstandardcost", "unitactualcost" };
	/**
	 * Receive, issue and ending quantity, price and amount fields. setupCtx adds them to the
	 * quantity columns, and buildShowColumn sorts their columns into groups by the periodin,
	 * periodout and periodend substrings.
	 */
	private static final String[] qty = { "periodinqty", "periodinprice", "periodinamount", "periodoutqty",
			"periodoutprice", "periodoutamount", "periodendqty", "periodendprice", "periodendamount" };

	/** 处理过程中收集的临时字段，处理之后需要剔除 */
	private static final String[][] engageFields = { helpOrderField, backGroundKeepField, backGroundField };

	/**
	 * <p>
	 * 期初
	 * </p>
	 */
	private LocaleString locale_periodBegin = new LocaleString(this.getLocale_periodBegin());

	/**
	 * <p>
	 * 本期收入
	 * </p>
	 */
	private LocaleString locale_periodIn = new LocaleString(this.getLocale_periodIn());

	/**
	 * <p>
	 * 本期发出
	 * </p>
	 */
	private LocaleString locale_periodOut = new LocaleString(this.getLocale_periodOut());

	/**
	 * <p>
	 * 期末
	 * </p>
	 */
	private LocaleString locale_periodEnd = new LocaleString(this.getLocale_periodEnd());

	/**
	 * Each getter below loads a caption through ResManager, passing the Chinese text, a resource
	 * key and the fi-cal-report project. The four locale fields call them during construction, and
	 * the others run when the transforms are created.
	 */
	private String getLocale_yearTotal() {
		return ResManager.loadKDString("本年小计", "StockDetailRptQueryPlugin_16", "fi-cal-report", new Object[0]);
	}

	/**
	 * Caption of the opening balance rows; passed to both StartPeriodTransform and
	 * PeriodEndHandler.
	 */
	private String getLocale_startPeriodRest() {
		return ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report", new Object[0]);
	}

	/**
	 * Caption of the per-period subtotal rows; used by PeriodTransform and PeriodTotalTransform.
	 */
	private String getLocale_periodTotal() {
		return ResManager.loadKDString("小计", "StockDetailRptQueryPlugin_15", "fi-cal-report", new Object[0]);
	}

	private String getLocale_periodBegin() {
		return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21", "fi-cal-report", new Object[0]);
	}

	private String getLocale_periodIn() {
		return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22", "fi-cal-report", new Object[0]);
	}

	private String getLocale_periodOut() {
		return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23", "fi-cal-report", new Object[0]);
	}

	private String getLocale_periodEnd() {
		return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24", "fi-cal-report", new Object[0]);
	}

	/**
	 * Bill name given to CostAdjustTransform for rows from cost adjust bills.
	 */
	private String getLocale_costAdjustName() {
		return ResManager.loadKDString("成本调整单", "StockDetailRptQueryPlugin_13", "fi-cal-report", new Object[0]);
	}

	/**
	 * Bill name given to CostDiffTransform for rows from standard cost difference bills.
	 */
	private String getLocale_stdDiffName() {
		return ResManager.loadKDString("标准成本差异单", "StockDetailRptQueryPlugin_23", "fi-cal-report", new Object[0]);
	}

	/**
	 * Caption that PeriodTotalSumTransform receives for the per-period totals.
	 */
	private String getLocale_total() {
		return ResManager.loadKDString("本期合计", "StockDetailRptQueryPlugin_24", "fi-cal-report", new Object[0]);
	}

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		logger.info("stockDetail query start");
		// 取消展开层级汇总显示
		ctx.setShowBlockEntity(false);
		// The existing key and quantity column sets are read before being replaced, so that they
		// can be merged into the newly filtered sets instead of being lost.
		Set<String> showKeyCols = ctx.getShowKeyCols();
		Set<String> showQtyCols = ctx.getShowQtyCols();
		// Big-table columns with calculation type "B" count as amounts. Together with the fixed
		// qty fields and the existing quantity columns they become the context's quantity columns.
		Set<String> amtFields = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> "B".equals((colConf.getCalType())));
		Set<String> qtyFields = new HashSet<>(Arrays.asList(qty));
		amtFields.addAll(qtyFields);
		amtFields.addAll(showQtyCols);

		ctx.setShowQtyCols(amtFields);
		// Columns with calculation type "A", plus the existing key columns, become the key
		// columns.
		Set<String> keyFields = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> "A".equals((colConf.getCalType())));
		keyFields.addAll(showKeyCols);

		ctx.setShowKeyCols(keyFields);
		// The parameter is stored under the form plugin's class name. When it is missing, no fixed
		// filters are added here and the later hooks see null.
		stockDetailParam = (StockDetailRptParam) ctx.getParam(StockDetailNewRptFormPlugin.class.getName());
		List<QFilter> fixed = ctx.getFixedFs();
		// 1 = 1 is a neutral start to which each value filter is ANDed; with no value filters it
		// matches every row.
		QFilter q = QFilter.of("1 = 1");
		if (stockDetailParam != null) {
			// Resolves the material range before any block filter is built, so that getCommonFix
			// in modifyBlocks finds the material id container filled.
			getBDMaterials(stockDetailParam);
			List<QFilter> valueFilter = stockDetailParam.getValueFilter();
			if (valueFilter != null) {
				for (QFilter filter : valueFilter) {
					q.and(filter);
				}
			}

			// Two fixed filters are added: the ANDed value filters, and the category and
			// auxiliary-property filter from getCommonFixFilter.
			List<QFilter> commonFix = new ArrayList<>(16);
			commonFix.add(q);
			commonFix.add(getCommonFixFilter());

			// Installs a new list when the context has none; otherwise the filters are appended to
			// the existing fixed list.
			if (fixed == null) {
				ctx.setFixedFs(commonFix);
			} else {
				fixed.addAll(commonFix);
			}
		}
	}

	/**
	 * Builds the hard filter on material category and auxiliary property. The category condition
	 * applies only when at least one category is chosen, and it takes the materials that the
	 * parameter derives from those categories. The auxiliary property condition applies whenever
	 * the id list is not null.
	 */
	private QFilter getCommonFixFilter() {
		QFilter filter = QFilter.of("1 = 1");
		if (stockDetailParam.getMatcategory() != null && stockDetailParam.getMatcategory().size() > 0) {
			filter.and("material", "in", stockDetailParam.getMaterialByMaterialCategory());
		}

		// 添加辅助属性硬性过滤
		List<Object> auxptyIds = stockDetailParam.getAuxptyIds();
		if (auxptyIds != null) {
			filter.and("assist", "in", auxptyIds);
		}
		return filter;
	}

	/**
	 * Turns the material range into ids. With more than one start material the filter is an id
	 * list. Otherwise the first start material's number is the lower bound, and the end material's
	 * number adds an upper bound. For example, start A001 and end A100 give number >= A001 and
	 * number <= A100, compared as strings.
	 */
	private void getBDMaterials(StockDetailRptParam queryParam) {
		// 拿到物料过滤
		DynamicObjectCollection filter_materialFrom = queryParam.getMaterialFrom();
		DynamicObject filter_materialTo = queryParam.getMaterialTo();

		QFilter q = QFilter.of("1=1");
		if (filter_materialFrom != null) {
			if (filter_materialFrom.size() > 1) {
				Set<Object> set = new HashSet<>(16);
				for (DynamicObject dynamicObject : filter_materialFrom) {
					set.add(dynamicObject.getPkValue());
				}
				q.and("id", "in", set);
			} else {
				q.and("number", ">=", filter_materialFrom.get(0).getString("number"));
			}
		}
		if (filter_materialTo != null) {
			q.and("number", "<=", filter_materialTo.getString("number"));
		}
		// 存物料主键的容器
		DynamicObjectCollection dynamicObjects = null;
		// bd_material is queried only when at least one bound is set. Without a range no query
		// runs and the container is left as it was.
		if (filter_materialFrom != null || filter_materialTo != null) {
			dynamicObjects = QueryServiceHelper.query(this.getClass().getName(), "bd_material", "id as material.id",
					new QFilter[] { q }, null);
		}
		// Ids of 0 are skipped. The container is replaced only when rows come back, so a range
		// matching nothing leaves any earlier container in place.
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			Set<Long> idSet = new HashSet<>(dynamicObjects.size());
			for (DynamicObject balInfo : dynamicObjects) {
				long materialId = balInfo.getLong("material.id");
				if (materialId != 0) {
					idSet.add(materialId);
				}
			}

			stockDetailParam.setMaterialIdContainer(idSet);
		}
	}

	/**
	 * Builds the data filter for one source entity. Selected cost accounts turn the filter into a
	 * costaccount in-list. Each known entity then adds its own date or period window, status and
	 * owner conditions, and chooses the positional field-name array that getCommonFix uses for the
	 * dimension filters.
	 */
	public QFilter commonFilter(String tableName, Set<Long> materialIdContainer, Integer periodNumber) {
		QFilter q = QFilter.of("1 = 1");
		DynamicObjectCollection costAccountObjects = null;
		if (stockDetailParam != null) {
			// 逻辑：如果是多成本核算账簿，会根据成本账户来过滤期初数据，做到一个核算组织+多个成本账簿对应一个账簿
			costAccountObjects = stockDetailParam.getCostAccountObject();
		}
		Set<Long> costAccountIds = new HashSet<>(16);
		if (costAccountObjects != null) {
			for (DynamicObject costAccountObject : costAccountObjects) {
				// A null primary key counts as 0, and zero ids are dropped. If every selected
				// account has such a key, q stays at 1 = 1.
				Long id = costAccountObject.getPkValue() == null ? 0 : Long.parseLong(costAccountObject.getPkValue().toString());
				if (id != 0) {
					costAccountIds.add(id);
				}
			}
			// Replacing q loses nothing, because at this point it still holds only 1 = 1.
			q = !costAccountIds.isEmpty() ? new QFilter("costaccount", "in", costAccountIds) : q;
		}

		Date beginDate = stockDetailParam == null ? null : stockDetailParam.getBeginDate();
		Date endDate = stockDetailParam == null ? null : stockDetailParam.getEndDate();
		String ownerType = stockDetailParam == null ? null : stockDetailParam.getOwnerType();
		DynamicObjectCollection ownerFrom = stockDetailParam == null ? null : stockDetailParam.getOwnerFrom();
		// Without a parameter the dates, owner values and period values are null or 0.
		int startPeriodValue = stockDetailParam == null ? 0 : stockDetailParam.getStartPeriodValue();
		int endPeriodValue = stockDetailParam == null ? 0 : stockDetailParam.getEndPeriodValue();
		String[] commonParamName = null;
		switch (tableName) {
		// 成本记录单
		case "cal_costrecord":
			// Cost records count when booked inside the date range, not split-created, not initial
			// bills, with bill status "C", and not of a business type that the common settings
			// list as not updating balances.
			q.and("bookdate", ">=", beginDate);
			q.and("bookdate", "<=", endDate);
			q.and("issplitcreate", "=", false);
			q.and("isinitbill", "=", false);
			q.and("billstatus", "=", "C");
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costrecord");
			Set<Long> biztypeNotInSet = new HashSet<>(16);
			biztypeNotInSet.addAll(CommonSettingHelper.getNotUpdBalBizType());
			q.and("biztype", "not in", biztypeNotInSet);
			commonParamName = COSTRECORDPARAM;
			break;
		// 成本调整单
		case "cal_costadjustbill":
			q.and("bookdate", ">=", beginDate);
			q.and("bookdate", "<=", endDate);
			q.and("billstatus", "=", "C");
			q.and("isupdatecost", "=", "1");// 更新成本
			// Requires isupdatecost "1" and excludes adjust entries of the standard cost account
			// type.
			q.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());// 不能是标准分录
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
			commonParamName = COSTADJUSTBILLPARAM;
			break;
		case "cal_stdcostdiffbill":
			q.and("bookdate", ">=", beginDate);
			q.and("bookdate", "<=", endDate);
			q.and("billstatus", "=", "C");
			q.and("isupdatecost", "=", "1");// 更新成本
			// The owner prefix depends on the entity name, so passing cal_costadjustbill gives the
			// difference bill the entryentity. prefix too.
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
			commonParamName = COSTADJUSTBILLPARAM;
			break;
		// 查询期初余额表
		case "cal_balance":
			// Takes balance rows whose span covers the period: period is below it and endperiod is
			// at or after it. For period 5, a row with period 3 and endperiod 7 matches, and a row
			// with period 5 does not.
			q.and("period", "<", periodNumber);
			q.and("endperiod", ">=", periodNumber);
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_balance");
			commonParamName = BALANCEPARAM;
			break;
		// 查询结存更新表(新版本)
		case "cal_bal":
			q.and("period", "<", periodNumber);
			q.and("endperiod", ">=", periodNumber);
			// Same covering-span window for the newer balance table; its owner fields have no
			// entry prefix.
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_bal");
			commonParamName = BALANCEPARAM;
			break;
		// 查询初始化期初单据
		case "cal_initbill":
			// Initial bills are filtered by year only, because integer division drops the last two
			// digits. Start 202403 and end 202512 keep the years 2024 to 2025.
			q.and("period.periodyear", ">=", (startPeriodValue / 100));
			q.and("period.periodyear", "<=", (endPeriodValue / 100));
			getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
			commonParamName = COSTADJUSTBILLPARAM;
			break;
		default:
			// Unknown entities get a condition that is never true, so their blocks return no rows.
			q.and("1", "<>", "1");
			break;
		}

		// Only the default case leaves commonParamName null, and so it gets no dimension filters.
		if (commonParamName != null)
			getCommonFix(q, commonParamName);
		return q;
	}

	/**
	 * 通用查询条件
	 * 
	 * @param q
	 *            过滤条件
	 * @param commonParamName
	 *            各过滤字段名
	 * @return
	 */
	private List<QFilter> getCommonFix(QFilter q, String[] commonParamName) {
		// The field-name array is positional. Index 0 is material, then storage org, warehouse,
		// location, project, inventory type, inventory status, warehouse group, lot, calc range
		// and account type, and index 11 is track number. All three name arrays follow this order,
		// so a new dimension needs the same index in each. Conditions are ANDed onto q, and the
		// list returned holds only q.
		List<QFilter> result = new ArrayList<>();
		DynamicObjectCollection storageOrgs = stockDetailParam.getStorageOrgs();
		DynamicObjectCollection warehouses = stockDetailParam.getWarehouses();
		DynamicObjectCollection locations = stockDetailParam.getLocations();
		DynamicObjectCollection projects = stockDetailParam.getProjects();
		DynamicObjectCollection tracknumbers = stockDetailParam.getTracknumbers();
		DynamicObjectCollection invTypes = stockDetailParam.getInvTypes();
		DynamicObjectCollection invStatuss = stockDetailParam.getInvStatuss();
		Set<Long> warehouseGroupIds = stockDetailParam.getWarehouseGroupIds();
		String[] lotIds = stockDetailParam.getLotIds();
		DynamicObjectCollection calRange = stockDetailParam.getCalRange();
		Set<String> accountTypeContainer = stockDetailParam.getAccountTypeContainer();
		Set<Long> materialIdContainer = stockDetailParam.getMaterialIdContainer();

		// Material ids restrict the query only when the container holds at least one id; null or
		// empty means no material condition.
		if (materialIdContainer != null && !materialIdContainer.isEmpty()) {
			q.and(commonParamName[0], "in", materialIdContainer);
		}
		q = setIds(storageOrgs, q, commonParamName[1]); // storageorgunit
		q = setIds(warehouses, q, commonParamName[2]); // warehouse
		q = setIds(locations, q, commonParamName[3]); // location
		q = setIds(projects, q, commonParamName[4]); // project
		q = setIds(invTypes, q, commonParamName[5]); // invtype
		q = setIds(invStatuss, q, commonParamName[6]); // invstatus
		// Warehouse groups, lots and account types come as plain ids or codes, not base-data
		// objects. Each is ANDed directly when non-empty instead of going through setIds.
		q = warehouseGroupIds != null && warehouseGroupIds.size() != 0
				? q.and(commonParamName[7], "in", warehouseGroupIds)
				: q;
		q = lotIds != null && lotIds.length != 0 ? q.and(commonParamName[8], "in", lotIds) : q;
		q = setIds(calRange, q, commonParamName[9]); // calrange
		q = accountTypeContainer != null && accountTypeContainer.size() != 0
				? q.and(commonParamName[10], "in", accountTypeContainer)
				: q;
		// Track numbers use their own helper, which applies the same null-or-empty rule as setIds.
		q = setTracknumberIds(tracknumbers, q, commonParamName[11]); // tracknumbers
		result.add(q);
		return result;
	}
	
	/**
     * 设置跟踪号id容器
     *
     * @param tracknumbers
     * @param q
     * @param multiParamIdName
     * @return
     */
    private QFilter setTracknumberIds(DynamicObjectCollection tracknumbers, QFilter q, String multiParamIdName) {
        // 容器初始化
        Set<Object> idContainer = new HashSet<>(16);
        // Collects the primary keys of the selected track numbers into one in-list. A null or
        // empty selection adds nothing.
        if (tracknumbers != null && tracknumbers.size() != 0) {
            for (DynamicObject tracknumber : tracknumbers) {
                idContainer.add(tracknumber.getPkValue());
            }
            // 如果过滤集合不为空，向过滤条件中拼接
            q = tracknumbers != null ? q.and(multiParamIdName, "in", idContainer) : q;
        }
        return q;
    }

	/**
	 * 设置id容器
	 * 
	 * @param multiParam
	 * @param q
	 * @param multiParamIdName
	 * @return
	 */
	private QFilter setIds(DynamicObjectCollection multiParam, QFilter q, String multiParamIdName) {
		// 容器初始化
		Set<Object> idContainer = new HashSet<>(16);
		// Puts the primary keys of every selected base-data object into one in-list on the given
		// field. Null or empty input leaves q unchanged, which means no restriction on that
		// dimension.
		if (multiParam != null && multiParam.size() != 0) {
			for (DynamicObject storageOrg : multiParam) {
				idContainer.add(storageOrg.getPkValue());
			}
			// 如果过滤集合不为空，向过滤条件中拼接
			q = multiParam != null ? q.and(multiParamIdName, "in", idContainer) : q;
		}
		return q;
	}

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		// Rebuilds the block list from scratch, because result replaces the source block
		// configuration at the end. Entities not named below, and the balance table that does not
		// match isNewBalance, are therefore dropped.
		List<SrcBlockConf> result = new ArrayList<>();
		if (stockDetailParam == null)
			return;
		// Chooses which table supplies opening balances, cal_bal or cal_balance. The other table's
		// block is skipped by continue and never reaches result.
		boolean isNewBalance = stockDetailParam.getIsNewBalance();
		for (SrcBlockConf blockConf : blockCollector) {
			String tableName = blockConf.getSrcEntity();
			Set<Long> materialIdContainer = stockDetailParam.getMaterialIdContainer();
			List<Integer> periodNumber = stockDetailParam.getPeriodNumber();
			switch (tableName) {
				// 成本记录单
			case "cal_costrecord":
				// 复制并添加
				SrcBlockConf costRecordblockConf = new SrcBlockConf();
				// The original block and its copy both get the cost record filter, but only the
				// copy is added to result.
				QFilter costRecord_Filter = this.commonFilter(tableName, materialIdContainer, null);
				costRecordblockConf.setDataFs(costRecord_Filter);
				blockConf.setDataFs(costRecord_Filter);
				costRecordblockConf.setAllowNotMatch(true);
				// 关系字段域
				Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
				// entryid and billid are mapped to the entry and header ids, and entryid is one of
				// the sort keys. transtype, biztype and bizentityobject are exposed again under
				// tar-prefixed names, which handleBigtableCols also adds to the column filter.
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				// 映射字段域
				Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("entryid", "entry.id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("tartranstype", "transtype");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("tartranstype", "transtype");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("tarbiztype", "biztype");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("tarbiztype", "biztype");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("tarbizentityobject", "bizentityobject");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("tarbizentityobject", "bizentityobject");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("billid", "billid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("billid", "id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

				// The copy takes the defaults, column maps, entity and type from the original,
				// then receives CostRecordTransform with the context and parameter.
				costRecordblockConf.setDefVals(blockConf.getDefVals());
				costRecordblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
				costRecordblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
				costRecordblockConf.setSrcEntity(blockConf.getSrcEntity());
				costRecordblockConf.setType(blockConf.getType());
				List<IDataXTransform> costRecordTransform = costRecordblockConf.getDataTransform();
				if (null != costRecordTransform) {
					costRecordTransform.add(new CostRecordTransform(ctx, stockDetailParam));
				}
				costRecordblockConf.setAllowNotMatch(true);
				result.add(costRecordblockConf);

				// 按配置补充提取期初调拨单据的收发数据
				boolean mulbeginconoutnoindata = stockDetailParam.isMulbeginconoutnoindata();
				String mulnojoinsumrange = stockDetailParam.getMulnojoinsumrange();
				if (StringUtils.isNotEmpty(mulnojoinsumrange) && mulbeginconoutnoindata
						&& (mulnojoinsumrange.contains("A") || mulnojoinsumrange.contains("B"))) {
					Set<String> transtypeSet = new HashSet<String>(16);
					if (mulnojoinsumrange.contains("A"))
						transtypeSet.add("A");
					if (mulnojoinsumrange.contains("B"))
						transtypeSet.add("B");
					// 补充业务日期范围之前的调拨入库明细
					SrcBlockConf beginInblockConf = new SrcBlockConf();
					beginInblockConf.setDefVals(blockConf.getDefVals());
					beginInblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
					beginInblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
					beginInblockConf.setSrcEntity(blockConf.getSrcEntity());
					beginInblockConf.setType(blockConf.getType());
					// Transfer receipts booked before the filter's end-start date: status "C", not
					// split-created or initial, from the three transfer bill entities, direction
					// IN. They are limited to the parameter's cost accounts and calc orgs and,
					// when set, to its business types and materials.
					QFilter commonBeginInFilter = new QFilter("bookdate", "<", stockDetailParam.getFilter_endStartDate());
					commonBeginInFilter.and("issplitcreate", "=", false);
					commonBeginInFilter.and("isinitbill", "=", false);
					commonBeginInFilter.and("billstatus", "=", "C");
					Set<String> bizbillstrSet = new HashSet<String>(16);
					bizbillstrSet.add("im_transdirbill");
					bizbillstrSet.add("im_transoutbill");
					bizbillstrSet.add("im_transinbill");
					commonBeginInFilter.and("bizentityobject", "in", bizbillstrSet);
					commonBeginInFilter.and("calbilltype", "=", "IN");
					// 设置业务类型过滤
					Set<Long> mulnosumbiztypeIdSet = stockDetailParam.getMulnosumbiztypeIdSet();
					if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0)
						commonBeginInFilter.and("biztype", "in", mulnosumbiztypeIdSet);

					commonBeginInFilter.and("costaccount", "in", stockDetailParam.getCostaccountIdSet());
					commonBeginInFilter.and("calorg", "in", stockDetailParam.getCalorgIdSet());
					Set<Long> materialIds = stockDetailParam.getMaterialIdContainer();
					if (materialIds != null && materialIds.size() != 0)
						commonBeginInFilter.and("entry.material", "in", stockDetailParam.getMaterialIdContainer());

					if (!transtypeSet.isEmpty())
						commonBeginInFilter.and("transtype", "in", transtypeSet);
					beginInblockConf.setDataFs(commonBeginInFilter);
					List<IDataXTransform> dataXTransformsBeginIn = beginInblockConf.getDataTransform();
					if (null != dataXTransformsBeginIn) {
						dataXTransformsBeginIn.add(new BeginInObjectNameNoinDataxTransform());
					}
					beginInblockConf.setAllowNotMatch(true);
					result.add(beginInblockConf);

					// Matching block for direction OUT, with the same date, status, entity,
					// account, org, business type and material conditions;
					// BeginOutObjectNameNoinDataxTransform is added to its transforms.
					SrcBlockConf beginOutblockConf = new SrcBlockConf();
					beginOutblockConf.setDefVals(blockConf.getDefVals());
					beginOutblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
					beginOutblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
					beginOutblockConf.setSrcEntity(blockConf.getSrcEntity());
					beginOutblockConf.setType(blockConf.getType());
					QFilter commonBeginOutFilter = new QFilter("bookdate", "<", stockDetailParam.getFilter_endStartDate());
					commonBeginOutFilter.and("issplitcreate", "=", false);
					commonBeginOutFilter.and("isinitbill", "=", false);
					commonBeginOutFilter.and("billstatus", "=", "C");
					bizbillstrSet.add("im_transdirbill");
					bizbillstrSet.add("im_transoutbill");
					bizbillstrSet.add("im_transinbill");
					commonBeginOutFilter.and("bizentityobject", "in", bizbillstrSet);
					commonBeginOutFilter.and("calbilltype", "=", "OUT");
					// 过滤业务列表
					if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0)
						commonBeginOutFilter.and("biztype", "in", mulnosumbiztypeIdSet);

					commonBeginOutFilter.and("costaccount", "in", stockDetailParam.getCostaccountIdSet());
					commonBeginOutFilter.and("calorg", "in", stockDetailParam.getCalorgIdSet());

					if (materialIds != null && materialIds.size() != 0)
						commonBeginOutFilter.and("entry.material", "in", stockDetailParam.getMaterialIdContainer());

					if (!transtypeSet.isEmpty())
						commonBeginOutFilter.and("transtype", "in", transtypeSet);
					beginOutblockConf.setDataFs(commonBeginOutFilter);
					List<IDataXTransform> dataXTransformsBeginOut = beginOutblockConf.getDataTransform();
					if (null != dataXTransformsBeginOut) {
						dataXTransformsBeginOut.add(new BeginOutObjectNameNoinDataxTransform());
					}
					beginOutblockConf.setAllowNotMatch(true);
					result.add(beginOutblockConf);
				}

				break;
			// 成本调整单
			case "cal_costadjustbill":
				// Cost adjust bills keep their own block: it gets the filter, the entryentity id
				// and header id mappings, and CostAdjustTransform with the localized bill name.
				QFilter costAdjust_Filter = this.commonFilter(tableName, materialIdContainer, null);
				blockConf.setDataFs(costAdjust_Filter);
				blockConf.setAllowNotMatch(true);

				// 关系字段域
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				// 映射字段域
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
				if (null != costAdjustTransform) {
					costAdjustTransform.add(new CostAdjustTransform(this.getLocale_costAdjustName()));
				}
				result.add(blockConf);
				break;
			case "cal_stdcostdiffbill":
				// Standard cost difference bills are handled like cost adjust bills, but with
				// CostDiffTransform and their own bill name.
				QFilter costDiff_Filter = this.commonFilter(tableName, materialIdContainer, null);
				blockConf.setDataFs(costDiff_Filter);
				blockConf.setAllowNotMatch(true);

				// 关系字段域
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				// 映射字段域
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
				if (null != costDiff) {
					costDiff.add(new CostDiffTransform(this.getLocale_stdDiffName()));
				}
				result.add(blockConf);
				break;
			// 判断期初初始化是那种方式
			case "cal_balance":
				if (isNewBalance)
					continue;
				// Adds one block per period number. Each has its own covering-span filter and a
				// CalBalanceTransform built with that period, so that rows from different periods
				// come from separate blocks.
				for (Integer period : periodNumber) {
					SrcBlockConf curBalance = new SrcBlockConf();
					curBalance.setDefVals(blockConf.getDefVals());
					curBalance.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
					curBalance.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
					curBalance.setSrcEntity(blockConf.getSrcEntity());
					curBalance.setType(blockConf.getType());
					curBalance.setAllowNotMatch(true);
					QFilter calBalance_Filter = this.commonFilter(tableName, materialIdContainer, period);
					curBalance.setDataFs(calBalance_Filter);
					List<IDataXTransform> calBalanceTransform = curBalance.getDataTransform();
					if (calBalanceTransform != null) {
						calBalanceTransform.add(new CalBalanceTransform(period));
					}
					result.add(curBalance);
				}
				break;
			case "cal_bal":
				if (!isNewBalance)
					continue;
				// Same per-period expansion for the newer balance table, using CalBalTransform.
				for (Integer period : periodNumber) {
					SrcBlockConf curBal = new SrcBlockConf();
					curBal.setDefVals(blockConf.getDefVals());
					curBal.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
					curBal.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
					curBal.setSrcEntity(blockConf.getSrcEntity());
					curBal.setType(blockConf.getType());
					curBal.setAllowNotMatch(true);
					QFilter calBal_Filter = this.commonFilter(tableName, materialIdContainer, period);
					curBal.setDataFs(calBal_Filter);
					List<IDataXTransform> calBalTransform = curBal.getDataTransform();
					if (calBalTransform != null) {
						calBalTransform.add(new CalBalTransform(period));
					}
					result.add(curBal);
				}
				break;
			case "cal_initbill":
				// Initial bills keep their own block, filtered by year range, and
				// InitBalanceTransform is added.
				QFilter initbalance_Filter = this.commonFilter(tableName, materialIdContainer, null);
				blockConf.setDataFs(initbalance_Filter);
				blockConf.setAllowNotMatch(true);
				List<IDataXTransform> calBalanceTransform = blockConf.getDataTransform();
				if (calBalanceTransform != null) {
					calBalanceTransform.add(new InitBalanceTransform());
				}
				result.add(blockConf);
				break;
			default:
				break;
			}
		}
		// Replaces the configured blocks with the rebuilt list.
		ctx.getReportConf().setSrcBlockConf(result);
	}

	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// Appends the post-union transforms in this list order: opening balance rows per
		// calBalanceGroup, material group additions and cover, period-end handling sorted by
		// getCalperiodEndOrderByField, per-period subtotals, period totals, totals across
		// materials per periodSumGroup, period receive and issue, year totals, and display rows.
		transCollector.add(new StartPeriodTransform(ctx, stockDetailParam, calBalanceGroup,
				this.getLocale_startPeriodRest()));
		transCollector.add(new AddMaterialGroupTransform(ctx, stockDetailParam));
		transCollector.add(new MaterialGroupCoverTransform(ctx, stockDetailParam));
		transCollector.add(new PeriodEndHandler(stockDetailParam, this.getCalperiodEndOrderByField(), calBalanceGroup,
				this.getLocale_startPeriodRest()));
		// 获取每个期间的本期合计和期末结存
		transCollector.add(new PeriodTransform(stockDetailParam, calBalanceGroup, this.getLocale_periodTotal(), copy, ctx));
		transCollector.add(new PeriodTotalTransform(periodEndGroup, this.getLocale_periodTotal(), this.getLocale_yearTotal()));
		transCollector.add(new PeriodTotalSumTransform(periodSumGroup, this.getLocale_total(), stockDetailParam, ctx));
		transCollector.add(new PeriodInOutTransform(periodEndGroup, stockDetailParam, ctx));
		transCollector.add(new TotalTransform(periodEndGroup, this.getLocale_yearTotal()));
		transCollector.add(new TotalShowDataTransform(periodEndGroup, stockDetailParam, ctx));
	}

	/**
	 * Adds every helper, kept background and removable background field, plus the three
	 * tar-prefixed columns mapped in modifyBlocks, to the big-table column filter.
	 */
	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// 将临时字段加入大表字段过滤
		for (String[] part : engageFields) {
			for (String engageField : part) {
				repoColFilter.add(engageField);
			}
		}
		repoColFilter.add("tartranstype");
		repoColFilter.add("tarbiztype");
		repoColFilter.add("tarbizentityobject");
	}

	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		// Clears the group plans before grouping.
		ctx.setGroupPlans(null);
	}

	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

		// The material category transform is added before FinalDataTransform, which receives the
		// fields to remove.
		transCollector.add(new AddMaterialCategoryDataxTransform(ctx, stockDetailParam));
		// 阶段过程中需要，但是最终结果需要删除的字段
		List<String> waitForDelete = new ArrayList<>(Arrays.asList(engageFields[2]));
		List<String> waitForOrder = new ArrayList<>(Arrays.asList(this.getOrder(stockDetailParam)));
		List<String> waitForCalculate = new ArrayList<>(Arrays.asList(engageFields[1]));
		waitForDelete.removeAll(waitForOrder);
		waitForDelete.removeAll(waitForCalculate);
		// FinalDataTransform gets the parameter and the fields that the final rows must not keep.
		transCollector.add(new FinalDataTransform(stockDetailParam, waitForDelete));
	}

	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		// Sorts the final rows with the same order chosen in transFormAfterGroup.
		transCollector.add(new FinalDataOrderTansform(this.getOrder(stockDetailParam)));
		// Closes the parameter's material category handling once the last transform is registered.
		stockDetailParam.closeMaterialCategory();
	}

	/**
	 * 按期初、本期收入、本期发出、期末结存分组构建显示列
	 */
	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		// Columns whose key contains periodin, periodout or periodend go into captioned groups,
		// with zero display turned off. Kept background fields stay in the result but hidden,
		// helper sort fields are left out, and all other columns keep their original order.
		List<AbstractReportColumn> reslutcols = new ArrayList<>(cols.size());

		List<AbstractReportColumn> periodbegincols = new ArrayList<>();
		List<AbstractReportColumn> periodincols = new ArrayList<>();
		List<AbstractReportColumn> periodOutcols = new ArrayList<>();
		List<AbstractReportColumn> periodEndcols = new ArrayList<>();
		Set<String> shouldDelete = new HashSet<>(16);
		shouldDelete.addAll(Arrays.asList(helpOrderField));
		Set<String> backGroundKeepField = new HashSet<>(Arrays.asList(StockDetailRptResourceCfg.backGroundKeepField));

		for (AbstractReportColumn col : cols) {
			// Every column is cast to ReportColumn, so the list must hold only plain columns, not
			// groups.
			ReportColumn reportCol = (ReportColumn) col;
			String fieldKey = reportCol.getFieldKey();
			// Keys are checked by substring in this order, so periodinqty, periodinprice and the
			// periodinqtybak helper all go to the receive group.
			if (fieldKey.contains("periodin")) {
				((ReportColumn) col).setZeroShow(false);
				((ReportColumn) col).setNoDisplayScaleZero(false);
				periodincols.add(col);
			} else if (fieldKey.contains("periodout")) {
				((ReportColumn) col).setZeroShow(false);
				((ReportColumn) col).setNoDisplayScaleZero(false);
				periodOutcols.add(col);
			} else if (fieldKey.contains("periodend")) {
				((ReportColumn) col).setZeroShow(false);
				((ReportColumn) col).setNoDisplayScaleZero(false);
				periodEndcols.add(col);
			} else {
				// 后台字段不展现出来
				if (backGroundKeepField.contains(fieldKey)) {
					((ReportColumn) col).setHide(true);
					// Hidden columns are still in the result, so their fields remain in the column
					// set.
					reslutcols.add(col);
					continue;
				}
				// 辅助排序字段不进入最终结果
				if (!shouldDelete.contains(fieldKey)) {
					// Helper sort fields such as entryid are dropped; everything else that is not
					// a period column is kept.
					reslutcols.add(col);
				}
			}
		}

		// The four groups are added after the plain columns, in begin, receive, issue, end order.
		// Each group is also appended to the input list cols, and its children come from the
		// matching bucket.
		ReportColumnGroup begingroupCol = new ReportColumnGroup();
		begingroupCol.setCaption(locale_periodBegin);
		begingroupCol.setFieldKey("periodbegin");
		cols.add(begingroupCol);
		for (AbstractReportColumn beginCol : periodbegincols) {
			begingroupCol.getChildren().add(beginCol);
		}
		reslutcols.add(begingroupCol);

		ReportColumnGroup ingroupCol = new ReportColumnGroup();
		ingroupCol.setCaption(locale_periodIn);
		ingroupCol.setFieldKey("periodin");
		cols.add(ingroupCol);
		for (AbstractReportColumn inCol : periodincols) {
			ingroupCol.getChildren().add(inCol);
		}
		reslutcols.add(ingroupCol);

		ReportColumnGroup outgroupCol = new ReportColumnGroup();
		outgroupCol.setCaption(locale_periodOut);
		outgroupCol.setFieldKey("periodout");
		cols.add(outgroupCol);
		for (AbstractReportColumn outCol : periodOutcols) {
			outgroupCol.getChildren().add(outCol);
		}
		reslutcols.add(outgroupCol);

		ReportColumnGroup endgroupCol = new ReportColumnGroup();
		endgroupCol.setCaption(locale_periodEnd);
		endgroupCol.setFieldKey("periodend");
		cols.add(endgroupCol);
		for (AbstractReportColumn endCol : periodEndcols) {
			endgroupCol.getChildren().add(endCol);
		}
		reslutcols.add(endgroupCol);

		return reslutcols;

	}

	/**
	 * 获取“所有者”的硬过滤条件-基于单据table
	 */
	public static void getOwnerFilterNew(QFilter q, String filter_ownertype, DynamicObjectCollection filter_owner,
			String entityName) {
		// Without an owner type, no owner condition is added at all.
		if (StringUtils.isEmpty(filter_ownertype)) {
			return;
		}

		// Cost records use the entry. prefix and cost adjust bills use entryentity.; any other
		// entity name, such as cal_balance or cal_bal, uses the field names bare.
		String entry = "";
		if ("cal_costrecord".equals(entityName)) {
			entry = "entry.";
		} else if ("cal_costadjustbill".equals(entityName)) {
			entry = "entryentity.";
		}

		q.and(entry + "ownertype", "=", filter_ownertype);
		// A non-null owner collection adds an owner in-list of its primary keys.
		if (filter_owner != null) {
			Set<Object> set = new HashSet<>(8);
			for (DynamicObject info : filter_owner) {
				set.add(info.getPkValue());
			}
			q.and(entry + "owner", "in", set);
		}
	}

	private String[] getCalperiodEndOrderByField() {
		// 获取成本核算类型，构建是否为标准分录
		Set<String> accountTypeContainer = stockDetailParam.getAccountTypeContainer();
		// Chooses the period-end sort for PeriodEndHandler. When the account type set is exactly
		// {"D"}, calbilltype is part of the key. Order type "A" compares bookdate before
		// audittime, and any other value, null included, does the reverse. For example, {"D"} with
		// "B" gives standardCost_TYPE_AuditFirst_OneOrder. The account type set must not be null.
		String orderType = stockDetailParam.getOrderType();

		// 标准分录，走不区分单据的
		if (accountTypeContainer.size() == 1 && (accountTypeContainer.contains("D"))) {
			if ("A".equals(orderType)) {
				logger.info(orderType + "--------------------bookdate+audittime+" + accountTypeContainer);
				return standardCost_TYPE_BizFirst_OneOrder;
			} else {
				logger.info(orderType + "--------------------audittime+bookdate+" + accountTypeContainer);
				return standardCost_TYPE_AuditFirst_OneOrder;
			}
		} else {
			// 非标准分录
			if ("A".equals(orderType)) {
				logger.info(orderType + "--------------------bookdate+audittime");
				return standardCost_BizFirst_OneOrder;
			} else {
				logger.info(orderType + "--------------------audittime+bookdate");
				return standardCost_AuditFirst_OneOrder;
			}
		}
	}

	/**
	 * 获取排序字段
	 * 
	 * @return
	 */
	private String[] getOrder(StockDetailRptParam param) {
		// Chooses the final sort order. isTopsumrow gives descending priorityorder, a set of
		// exactly {"D"} adds calbilltype, and "A" puts bookdate before audittime. For example,
		// isTopsumrow false, types {"A","D"} and order "A" give standardCost_BizFirst.
		String[] orderFields = null;
		// 获取成本核算类型，构建是否为标准分录
		Set<String> accountTypeContainer = param.getAccountTypeContainer();
		String orderType = param.getOrderType();

		boolean printAll = false;
		boolean topSumRow = param.isTopsumrow();

		if (topSumRow) {
			if (accountTypeContainer.size() == 1
					&& (accountTypeContainer.contains("D"))) {
				if ("A".equals(orderType)) {
					logger.info("------------------" + orderType + "--bookdate-audittime");
					if (printAll) {
						orderFields = top_standardCostOne_TYPE_BizFirst_Print;
					} else {
						orderFields = top_standardCostOne_TYPE_BizFirst;
					}
				} else {
					logger.info("------------------" + orderType + "--audittime-bookdate");
					if (printAll) {
						orderFields = top_standardCostOne_TYPE_AuditFirst_Print;
					} else {
						orderFields = top_standardCostOne_TYPE_AuditFirst;
					}
				}
			} else {
				// 非标准分录
				if ("A".equals(orderType)) {
					logger.info("------------------" + orderType + "--bookdate-audittime");
					if (printAll) {
						orderFields = top_standardCost_BizFirst_Print;
					} else {
						orderFields = top_standardCost_BizFirst;
					}
				} else {
					logger.info("------------------" + orderType + "--audittime-bookdate");
					if (printAll) {
						orderFields = top_standardCost_AuditFirst_Print;
					} else {
						orderFields = top_standardCost_AuditFirst;
					}
				}
			}

		} else {
			// 标准分录，走不区分单据的
			if (accountTypeContainer.size() == 1
					&& (accountTypeContainer.contains("D"))) {
				if ("A".equals(orderType)) {
					logger.info("------------------" + orderType + "--bookdate-audittime");
					if (printAll) {
						orderFields = standardCostOne_TYPE_BizFirst_Print;
					} else {
						orderFields = standardCostOne_TYPE_BizFirst;
					}
				} else {
					logger.info("------------------" + orderType + "--audittime-bookdate");
					if (printAll) {
						orderFields = standardCostOne_TYPE_AuditFirst_Print;
					} else {
						orderFields = standardCostOne_TYPE_AuditFirst;
					}
				}
			} else {
				// 非标准分录
				if ("A".equals(orderType)) {
					logger.info("------------------" + orderType + "--bookdate-audittime");
					if (printAll) {
						orderFields = standardCost_BizFirst_Print;
					} else {
						orderFields = standardCost_BizFirst;
					}
				} else {
					logger.info("------------------" + orderType + "--audittime-bookdate");
					if (printAll) {
						orderFields = standardCost_AuditFirst_Print;
					} else {
						orderFields = standardCost_AuditFirst;
					}
				}
			}
		}
		// Every branch assigns an array, so the result is never null.
		return orderFields;
	}
}
