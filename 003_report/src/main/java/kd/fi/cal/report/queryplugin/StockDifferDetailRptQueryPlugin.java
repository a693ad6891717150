/*
 * Builds the rows of a standard cost difference detail report for one material. The rows come from
 * posted cost record entries and standard cost difference bill entries in the chosen cost account.
 * Each row has a quantity plus standard, difference and actual amounts for receipts, issues and
 * the running balance. query calls init first, and every filter builder and select helper then
 * reads the fields init fills, so no helper may run before it. After that, query adds one opening
 * row per period, computes running balances from the cost account's earliest period, drops rows
 * before the chosen start period, appends period and year totals, optionally adds per-cost-element
 * rows, sorts, and projects the display columns whose names getColumns must match.
 */
package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.DiffJsonEntryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 标准成本差异明细报表插件
 */
public class StockDifferDetailRptQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(StockDifferDetailRptQueryPlugin.class);
	/**
	 * Read once when the plugin object is created. When true, opening balances come from cal_bal,
	 * grouped over the CalBalanceModelHelper dimension fields, and the yearly opening receipts and
	 * issues come from cal_initbill. When false, both come from cal_balance.
	 */
	private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	
	// 界面参数
	private FilterInfo filterInfo;
	/**
	 * Cost account chosen in the filter. Its primary key starts every query condition, its id
	 * locates the earliest period, and its calpolicy decides whether element details may be shown.
	 */
	private DynamicObject filter_costAccount;
	private DynamicObjectCollection filter_calrange;
	/**
	 * Earliest period of the cost account, not the period the user picked. Its begin date is the
	 * lower bound on book dates, so the running balance includes all earlier activity. The user's
	 * start period is applied only later, in filterStartPeriod.
	 */
	private DynamicObject filter_startPeriod;
	private DynamicObject filter_endPeriod;
	// 计算本次查询总例系统中所有会期的期初结存数据
	private int filter_startPeriodNumber;
	/**
	 * Both numbers are periodyear * 100 + periodnumber, so they compare as plain integers:
	 * periodyear 10 and periodnumber 3 give 1003, which is below 1101 for the first period of the
	 * next year. The start number comes from the earliest period, the end number from the chosen
	 * end period.
	 */
	private int filter_endPeriodNumber;
	/**
	 * Period numbers in the same encoding, filled by getPeriodBeginDataSet in ascending order with
	 * duplicates skipped. Each entry yields one zero opening row. Being an instance field, it
	 * keeps entries added by any earlier call on the same object.
	 */
	private List<Integer> periodNumberList = new ArrayList<>();

	/**
	 * Display flags set by init. onlyShowSumRow keeps only total rows, topSumRow puts totals
	 * before entries, noShowZeroInOut allows an early return when no movement remains, and
	 * showdetail adds cost element rows. Until init runs, all four are false.
	 */
	private boolean onlyShowSumRow;
	private boolean topSumRow;
	private boolean noShowZeroInOut;
	private boolean showdetail;
	// 物料默认基本单位
	private long baseUnitId;
	// 本位币
	private long currencyId;
	// 货主
	private String filter_ownertype;
	/**
	 * Owner collection picked by owner type: mulowner for bos_org, mulsupplierownerfrom for
	 * bd_supplier, mulcustomerownerfrom for bd_customer. Any other or empty type leaves it null.
	 * Each filter builder passes it with the type to ReportUtil.getOwnerFilter.
	 */
	private DynamicObjectCollection filter_ownerFrom;
	// 库存组织
	private DynamicObjectCollection filter_storageOrg;
	// 仓库
	private DynamicObjectCollection filter_warehouse;
	// 库位
	private DynamicObjectCollection filter_location;
	// 批次号
	private String[] filter_lot;
	// 项目
	private DynamicObjectCollection filter_project;
	// 库存类型
	private DynamicObjectCollection filter_invType;
	// 库存状态
	private DynamicObjectCollection filter_invStatus;
	// 单据类型
	private DynamicObjectCollection filter_billType;
	// 跟踪号
	private DynamicObjectCollection filter_trackNumber;
	// 单据号
	private String billno;
	// 开始日期
	private Date filter_startDate;
	// 结束日期
	private Date filter_endDate;

	/**
	 * The single material the report covers, parsed from the currentMateiralId filter item. It is
	 * also written as a constant materialid column into every output row. The value -1 makes query
	 * return the raw cost record rows.
	 */
	private long materialId;
	/**
	 * Warehouse group ids from ReportUtil.getWarehsGroupSet. An empty set adds no group condition,
	 * unlike the collection filters, which are tested for null instead.
	 */
	private Set<Long> warehsGroupSet = new HashSet<>(8);

	/**
	 * Each getter and field pair below loads a localized text through ResManager and wraps it in a
	 * LocaleString when the plugin is constructed. The column builders use these texts as
	 * captions.
	 */
	private String getLocale_costelementNum() {
		return ResManager.loadKDString("成本要素编码", "StockDetailRptQueryPlugin_0", "fi-cal-report");
	}
	private LocaleString locale_costelementNum = new LocaleString(getLocale_costelementNum());
	private String getLocale_costelementName() {
		return ResManager.loadKDString("成本要素名称", "StockDetailRptQueryPlugin_1", "fi-cal-report");
	}
	private LocaleString locale_costelementName = new LocaleString(getLocale_costelementName());
	private String getLocale_costsubelementNum() { 
		return ResManager.loadKDString("成本子要素编码", "StockDetailRptQueryPlugin_2", "fi-cal-report");
	}
	private LocaleString locale_costsubelementNum = new LocaleString(getLocale_costsubelementNum());
	private String getLocale_costsubelementName() {
		return ResManager.loadKDString("成本子要素名称", "StockDetailRptQueryPlugin_3", "fi-cal-report");
	}
	private LocaleString locale_costsubelementName = new LocaleString(getLocale_costsubelementName());
	private String getLocale_baseUnit() {
		return ResManager.loadKDString("基本单位", "StockDetailRptQueryPlugin_4", "fi-cal-report");
	}
	private LocaleString locale_baseUnit = new LocaleString(getLocale_baseUnit());
	private String getLocale_periodIn() {
		return ResManager.loadKDString("本期收入", "StockDetailRptQueryPlugin_5", "fi-cal-report");
	}
	private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());
	private String getLocale_periodOut() {
		return ResManager.loadKDString("本期发出", "StockDetailRptQueryPlugin_6", "fi-cal-report");
	}
	private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
	private String getLocale_periodEnd() {
		return ResManager.loadKDString("期末结存", "StockDetailRptQueryPlugin_7", "fi-cal-report");
	}
	private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());
	
	private String getLocale_qty() {
		return ResManager.loadKDString("数量", "StockDetailRptQueryPlugin_8", "fi-cal-report");
	}
	private LocaleString locale_qty = new LocaleString(getLocale_qty());
	private String getLocale_price() {
		return ResManager.loadKDString("单价", "StockDetailRptQueryPlugin_9", "fi-cal-report");
	}
	private LocaleString locale_price = new LocaleString(getLocale_price());
	
	private String getLocale_standardAmount() {
        return ResManager.loadKDString("标准成本", "StockDifferGroupRptQueryPlugin_1", "fi-cal-report");
    }
    private LocaleString locale_standardAmount = new LocaleString(getLocale_standardAmount());
    private String getLocale_actualAmount() {
        return ResManager.loadKDString("实际成本", "StockDifferGroupRptQueryPlugin_2", "fi-cal-report");
    }
    private LocaleString locale_actualAmount = new LocaleString(getLocale_actualAmount());
    
    private String getLocale_differAmount() {
        return ResManager.loadKDString("差异", "StockDifferGroupRptQueryPlugin_3", "fi-cal-report");
    }
    private LocaleString locale_differAmount = new LocaleString(getLocale_differAmount());
	
	private String getLocale_currency() {
		return ResManager.loadKDString("币别", "StockDetailRptQueryPlugin_11", "fi-cal-report");
	}
	private LocaleString locale_currency = new LocaleString(getLocale_currency());
	
	/**
	 * One width shared by every column this class creates, hidden ones included.
	 */
	private static final LocaleString width = new LocaleString("100px"); //列宽
	/**
	 * Maximum number of entry ids placed in one IN condition by getBatchIdList. For example,
	 * 250000 ids become three queries of 100000, 100000 and 50000.
	 */
	private static final int BATCH_SIZE = 100000;
	
	/**
	 * Report entry point, and the steps run in a fixed order. Amounts are recomputed before the
	 * zero filter, and opening rows are unioned before the running balance. The start-period
	 * filter follows the running balance, so earlier periods still feed it. Totals are built from
	 * the already trimmed rows. Any exception is logged and rethrown unchanged.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {

		try {
			// init must come first because every later helper reads the values it stores. A
			// non-numeric currentMateiralId makes Long.parseLong throw here, and the catch below
			// logs it.
			init(param);
			// 获取期间发生的成本记录
			DataSet dataSet = getCostRecordDataSet();
			// With materialId -1 the cost record rows go back exactly as queried, without
			// difference bills, balances, totals or the final display columns.
			if (this.materialId == -1) {
				return dataSet;
			}
			// 标准成本差异单
			DataSet costDiffbillDataSet = getCalStdcostDiffbillDataSet();
			// Both select lists name the same columns in the same order, from year through
			// billsrctype. Keep them aligned when adding a column to either one.
			dataSet = dataSet.union(costDiffbillDataSet);
			// From here on, every actual amount equals the standard amount plus the difference
			// amount, including the receipt carry columns used by the running balance.
			dataSet = dealActualCost(dataSet);
			// 过滤所有值为0的数据
			dataSet = filterByAllZeroCondition(dataSet);

			// 不显示出入库金额为0且无数据时,直接返回
			if (this.noShowZeroInOut && dataSet.copy().isEmpty()) {
				// Emptiness is tested on a copy, so dataSet itself is not iterated before it is
				// returned. When the flag is off, an empty set still gets opening rows and totals.
				return dataSet;
			}

			// 合并期初余额数据
			dataSet = unionPeriodBeginDataSet(dataSet);

			// 计算期末结存（从期初开始计算，保证期末结存正确）
			dataSet = calPeriodEndDataSet(dataSet);

			// 将时间范围之外的数据过滤掉
			dataSet = filterStartPeriod(dataSet);

			// 合并本期合计和本年合计数据行
			dataSet = unionTotalDataSet(dataSet);

			// 合并明细数据
			dataSet = unionDetailDataSet(dataSet);

			// 合计行显示在分录前
			dataSet = topSumRow(dataSet);

			// 只显示合计数
			dataSet = onlyShowSumRow(dataSet);

			// 获取最终要显示的字段
			dataSet = dataSet.select(getFinalSelects().split(",")).addField("owner", "ownernumber");

			// Besides the columns of getFinalSelects, the result carries ownernumber, filled from
			// owner after the final select.
			return dataSet;
		} catch (Exception e) {
			// The log text starts with a fixed tag. Business exceptions add only their message,
			// and any other exception adds its message plus one line per stack frame.
			StringBuilder sBuilder = new StringBuilder("stockDifferDetailRpt=?");
			if (e instanceof KDBizException) {
				if (e.getMessage() != null) {
					sBuilder.append(e.getMessage());
				}
			} else {
				if (e.getMessage() != null) {
					sBuilder.append(e.getMessage()).append("\n");
				}
				StackTraceElement[] errs = e.getStackTrace();
				for (StackTraceElement err : errs) {
					sBuilder.append(err.toString()).append("\n");
				}
			}
			logger.info(sBuilder.toString());
			// The exception is rethrown, so the report framework still sees the failure after it
			// has been logged.
			throw e;
		}
	}

	/**
	 * 计算实际成本
	 * 
	 * @param dataSet 期间发生的数据
	 * @return 计算实际成本后的DataSet
	 */
	private DataSet dealActualCost(DataSet dataSet) {
		// Keeps the columns listed in getAliasSelects and derives each actual amount from the
		// other two. For example, periodinstandardamount 100 and periodindifferamount -5 give
		// periodinamount 95. Issue, balance and receipt carry columns are derived the same way.
		return dataSet.select(getAliasSelects().split(","));
	}

	/**
	 * 所有的值为0的话就过滤数据
	 * 
	 * @param calDataSet
	 * @return
	 */
	private DataSet filterByAllZeroCondition(DataSet calDataSet) {
		// A row survives when any receipt or issue quantity, standard amount or difference amount
		// is non-zero. Actual amounts are not tested because they are the sum of the other two.
		// This filter removes all-zero rows whether or not noShowZeroInOut is set.
		StringBuilder select = new StringBuilder();
		select.append("periodinqty <> 0 or periodinstandardamount <> 0 or periodindifferamount <> 0 or ");
		select.append("periodoutqty <> 0 or periodoutstandardamount <> 0 or periodoutdifferamount <> 0 ");
		calDataSet = calDataSet.filter(select.toString());
		return calDataSet;
	}
	
	
	/**
	 * 处理子要素明细
	 * 
	 * @param dataSet
	 *            合并合计行后的数据
	 * @return
	 */
	private DataSet unionDetailDataSet(DataSet dataSet) {

		// Element rows are added only when details are on and totals-only mode is off. Otherwise
		// the else branch still adds an empty orderval column, because every sort in topSumRow
		// names it.
		if (showdetail && !onlyShowSumRow) {
			// Ids are read from a copy, so dataSet can still be copied for the three per-source
			// subsets below.
			DataSet tempDataSet = dataSet.copy();
			// 获取所有成本记录单分录IDS
			Set<Object> costRecordEntryIds = new HashSet<>();
			// 获取所有成本调整单分录IDS
			Set<Object> costAdjustEntryIds = new HashSet<>();
			// 获取所有标准成本差异单分录IDS
			Set<Object> costDiffbillIEntryIds = new HashSet<>();
			
			// Each entry id goes into the set matching its srcObject. Rows with another or null
			// source, such as opening and total rows, and rows without an entry id are skipped.
			for (Row row : tempDataSet) {
				Object entryId = row.get("entryid");
				String srcObject = row.getString("srcObject");
				if ("costadjustbill".equals(srcObject) && entryId != null) {
					costAdjustEntryIds.add(entryId);
				} else if ("costrecord".equals(srcObject) && entryId != null) {
					costRecordEntryIds.add(entryId);
				}else if("stdcostdiffbill".equals(srcObject) && entryId != null) {
					costDiffbillIEntryIds.add(entryId);
				}
			}
			
			// Parent rows are split by source, so each joins only with its own kind of detail line
			// below.
			DataSet costRecordDataset = dataSet.copy().filter("srcObject = 'costrecord'");
			DataSet adjustDataset = dataSet.copy().filter("srcObject = 'costadjustbill'");
			DataSet costdiffbillDataset = dataSet.copy().filter("srcObject = 'stdcostdiffbill'");

			// 报表只会拉取相关成本记录单的成本要素明细和调整单的明细信息
			// 批量查询成本记录单明细数据
			DataSet costRecordDetailDataSet = getDetailByBatch(costRecordEntryIds, "cal_costrecord_detail",
					getCostRecordDetailSelects());
			// 批量查询成本调整单明细数据
			DataSet adjustDetailDataSet = getDetailByBatch(costAdjustEntryIds, "cal_costadjust_detail",
					getCostAdjustDetailSelects()).filter("differ != 0");
			
			
			// Difference bill detail lines are read from entryentity.subentryentity through
			// DiffJsonEntryServiceHelper, limited to the collected entry ids. Lines with a zero
			// sub_adjustamt are dropped. They carry only element and subelement ids, so numbers
			// and names are joined in next.
			QFilter filter = new QFilter("entryentity.id", QCP.in, costDiffbillIEntryIds);
			DataSet costdiffbillDetailDataSet = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(),"cal_stdcostdiffbill", getCostDiffbillDetailSelects(), "entryentity.subentryentity",
					filter.toArray(), null).filter("sub_adjustamt != 0");
			// 成本要素
			DataSet cadelementdataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_element", "id,number,name", null, null);
			// A left join keeps detail lines whose element id has no cad_element row; such lines
			// get a null name and number.
			costdiffbillDetailDataSet = costdiffbillDetailDataSet.leftJoin(cadelementdataset).on("costelement", "id")
					.select(costdiffbillDetailDataSet.getRowMeta().getFieldNames(),
							new String[] { "name as costelementname", "number as costelementnumber" })
					.finish();
			// 子要素
			DataSet cadsubelementdataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id,number,name", null,
					null);
			// Same lookup for subelements against cad_subelement; all columns already on the
			// detail lines are kept.
			costdiffbillDetailDataSet = costdiffbillDetailDataSet.leftJoin(cadsubelementdataset)
					.on("costsubelement", "id").select(costdiffbillDetailDataSet.getRowMeta().getFieldNames(), new String[] {
							"name as costsubelementname", "number as costsubelementnumber" }).finish();
			// 关联查询出成本记录单的明细数据
			DataSet extCostRecordDetailDataSet = costRecordDataset.join(costRecordDetailDataSet, JoinType.LEFT)
					.on("entryid", "entryid").on("srcobject", "srcobject").select(getLeftSelects(), getRightSelects())
					.finish().filter("standardcost != 0").select(getExtCostRecordDetailSelects());
			// 关联查询出调整单的的明细数据
			DataSet extAdjustDetailDataSet = adjustDataset.join(adjustDetailDataSet, JoinType.LEFT)
					.on("entryid", "entryid").on("srcobject", "srcobject").select(getLeftSelects(), getRightSelects())
					.finish().filter("differ != 0").select(getExtAdjustDetailSelects());
			
			// Same join for difference bill parents. It keeps lines with a non-zero sub_adjustamt
			// and derives their amounts in getExtCostdiffbillDetailSelects.
			DataSet extDiffbillDetailDataSet = costdiffbillDataset.join(costdiffbillDetailDataSet, JoinType.LEFT)
					.on("entryid", "entryid").on("srcobject", "srcobject").select(getLeftSelects(), getDiffRightSelects())
					.finish().filter("sub_adjustamt != 0").select(getExtCostdiffbillDetailSelects());
			
			// 关联明细数据
			DataSet detailDataSet = extCostRecordDetailDataSet.union(extAdjustDetailDataSet).union(extDiffbillDetailDataSet)
					.where("ordercol_first=0 and ordercol_second=2 and bookdate != null")
					.addField("0", "orderval");

			// Element rows are first limited to ordercol_first 0, ordercol_second 2 and a non-null
			// bookdate, then given orderval 0. Parent rows become subtotal rows: the localized
			// subtotal text goes in costelementname, and orderval is 1. The union depends on both
			// sides listing the same columns in the same order.
			dataSet = dataSet.addNullField("costelementnumber")
					.addField(ResManager.loadKDString("'小计'", "StockDetailRptQueryPlugin_12", "fi-cal-report"),
							"costelementname")
					.addNullField("costsubelementnumber").addNullField("costsubelementname")
					.addField("1", "orderval").union(detailDataSet);
		} else {
			dataSet = dataSet.addNullField("orderval");
		}
		return dataSet;
	}

	/**
	 * Projection for cost record element lines, in getLeftSelects order plus the four element
	 * columns. Quantities and differences are zero. The element's standard cost fills both the
	 * actual and standard amounts on the IN or OUT side. ordercol_second 2 and ordercol_first 0
	 * mark detail lines.
	 */
	private String[] getExtCostRecordDetailSelects() {

		StringBuilder select = new StringBuilder();
		select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
		select.append("billno,calbilltype,billtype,storageorgnumber,storageorgname,ownertype,owner,");
		select.append("warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,lot,tracknumber,");
		select.append("assist,projectname,entryid,srcobject,difftype,createtype,billsrctype,");
		select.append("0 as periodinqty,case when calbilltype = 'IN' then actualcost else 0 end as periodinamount,");
		select.append("0 as periodindifferamount,case when calbilltype = 'IN' then standardcost else 0 end as periodinstandardamount,");
		select.append("0 as periodoutqty,case when calbilltype = 'OUT' then actualcost else 0 end as periodoutamount,");
		select.append("0 as periodoutdifferamount,case when calbilltype = 'OUT' then standardcost else 0 end as periodoutstandardamount,");
		select.append("0 as periodendqty,0 as periodendamount,0 as periodenddifferamount,0 as periodendstandardamount,");
		select.append("unitprice,");
		select.append("billid,bizentityobject,");
		select.append("2 as ordercol_second, 0 as ordercol_first,");
		select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname");
		return select.toString().split(",");
	}

	/**
	 * Projection for adjustment element lines, splitting differ by calbilltype, difftype and
	 * createtype. For difftype neither B nor M, differ is actual and difference. For B, it is
	 * actual and standard. For M, it is difference, and also actual unless createtype is C1, when
	 * standard takes its negative. Example: IN, M, C1, differ 8 gives actual 0, difference 8,
	 * standard -8.
	 */
	private String[] getExtAdjustDetailSelects() {
		
		StringBuilder select = new StringBuilder();
		select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
		select.append("billno,calbilltype,billtype,storageorgnumber,storageorgname,ownertype,owner,");
		select.append("warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,lot,tracknumber,");
		select.append("assist,projectname,entryid,srcobject,difftype,createtype,billsrctype,");
		select.append("0 as periodinqty,case when calbilltype = 'IN' AND difftype != 'M' then differ ");
		select.append("when calbilltype = 'IN' AND difftype = 'M' and createtype != 'C1' then differ else 0 end as periodinamount,");
		select.append("case when calbilltype = 'IN' and difftype <> 'B' AND difftype != 'M' then differ ");
		select.append(" when calbilltype = 'IN' AND difftype = 'M' then differ else 0 end as periodindifferamount,");
		select.append("case when calbilltype = 'IN' and difftype = 'B' AND difftype != 'M' then differ ");
		select.append(" when calbilltype = 'IN' and difftype = 'M' and createtype = 'C1' then (0-differ)  else 0 end as periodinstandardamount,");
		select.append("0 as periodoutqty, case when calbilltype = 'OUT' AND difftype != 'M' then differ ");
		select.append("when calbilltype = 'OUT' AND difftype = 'M' and createtype != 'C1' then differ else 0 end as periodoutamount,");
		select.append("case when calbilltype = 'OUT' and difftype <> 'B' AND difftype != 'M' then differ ");
		select.append(" when calbilltype = 'OUT' AND difftype = 'M' then differ else 0 end as periodoutdifferamount,");
		select.append("case when calbilltype = 'OUT' and difftype = 'B' AND difftype != 'M' then differ ");
		select.append(" when calbilltype = 'OUT' and difftype = 'M' and createtype = 'C1' then (0-differ)  else 0 end as periodoutstandardamount,");
		select.append("0 as periodendqty,0 as periodendamount,0 as periodenddifferamount,0 as periodendstandardamount,");
		select.append("unitprice,");
		select.append("billid,bizentityobject,");
		select.append("2 as ordercol_second, 0 as ordercol_first,");
		select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname");
		return select.toString().split(",");
	}

	/**
	 * Projection for difference bill element lines, with the same rule on the IN or OUT side. The
	 * difference is sub_adjustamt. With createtype C1, actual is sub_adjustamt - ddiff_m and
	 * standard is -ddiff_m; otherwise actual is ddiff_m and standard is 0. Example: IN, C1,
	 * sub_adjustamt 10, ddiff_m 4 gives actual 6, difference 10, standard -4.
	 */
	private String[] getExtCostdiffbillDetailSelects() {
		StringBuilder select = new StringBuilder();
		select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
		select.append("billno,calbilltype,billtype,storageorgnumber,storageorgname,ownertype,owner,");
		select.append("warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,lot,tracknumber,");
		select.append("assist,projectname,entryid,srcobject,difftype,createtype,billsrctype,");
		select.append("0 as periodinqty,case when calbilltype = 'IN' AND createtype != 'C1' then ddiff_m ");
		select.append("when calbilltype = 'IN' then (sub_adjustamt-ddiff_m) else 0 end as periodinamount,");
		select.append("case when calbilltype = 'IN' then sub_adjustamt else 0 end as periodindifferamount,");
		select.append("case when calbilltype = 'IN' and createtype = 'C1' then (0-ddiff_m)  else 0 end as periodinstandardamount,");
		select.append("0 as periodoutqty, case when calbilltype = 'OUT' AND createtype != 'C1' then ddiff_m ");
		select.append("when calbilltype = 'OUT' then (sub_adjustamt-ddiff_m) else 0 end as periodoutamount,");
		select.append("case when calbilltype = 'OUT' then sub_adjustamt else 0 end as periodoutdifferamount,");
		select.append("case when calbilltype = 'OUT' and createtype = 'C1' then (0-ddiff_m)  else 0 end as periodoutstandardamount,");
		select.append("0 as periodendqty,0 as periodendamount,0 as periodenddifferamount,0 as periodendstandardamount,");
		select.append("unitprice,");
		select.append("billid,bizentityobject,");
		select.append("2 as ordercol_second, 0 as ordercol_first,");
		select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname");
		return select.toString().split(",");
	}
	
	
	/**
	 * Columns taken from the detail side of the cost record and adjustment joins. Both
	 * getCostRecordDetailSelects and getCostAdjustDetailSelects produce all seven names.
	 */
	private String[] getRightSelects() {
		StringBuilder select = new StringBuilder();
		select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
		select.append("actualcost,differ,standardcost"); 
		return select.toString().split(",");
	}

	/**
	 * Detail-side columns for the difference bill join. The element numbers and names come from
	 * the cad_element and cad_subelement joins, and the amounts from getCostDiffbillDetailSelects.
	 */
	private String[] getDiffRightSelects() {
		StringBuilder select = new StringBuilder();
		select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
		select.append("actualcost,sub_adjustamt,ddiff_m,standardcost"); 
		return select.toString().split(",");
	}
	
	/**
	 * Parent-side columns kept through all three joins. Their order matches the main rows up to
	 * ordercol_first, which the union in unionDetailDataSet depends on.
	 */
	private String[] getLeftSelects() {
		StringBuilder select = new StringBuilder();
		select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
		select.append("billno,calbilltype,billtype,storageorgnumber,storageorgname,ownertype,owner,");
		select.append("warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,lot,tracknumber,");
		select.append("assist,projectname,entryid,srcobject,difftype,createtype,billsrctype,");
		select.append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
		select.append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,");
		select.append("periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,");
		select.append("unitprice,");
		select.append("billid,bizentityobject,");
		select.append("ordercol_second,ordercol_first");
		return select.toString().split(",");
	}

	/**
	 * 获取成本调整单的明细查询字段列表
	 * 
	 * @return
	 */
	private String getCostAdjustDetailSelects() {
		// Adjustment detail columns read from cal_costadjust_detail. A null adjustamt becomes 0,
		// and actual and standard are fixed at 0. The constant srcobject costadjustbill makes
		// these lines match only adjustment parents in the join.
		StringBuilder select = new StringBuilder();
		select.append(
				"entryid,costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,");
		select.append("0 as actualcost,");
		select.append("case when adjustamt = null then 0 else adjustamt end as differ,0 as standardcost,");
		select.append("'costadjustbill' as srcobject");
		return select.toString();
	}

	/**
	 * 获取标准成本差异单的明细查询字段列表
	 * 
	 * @return
	 */
	private String getCostDiffbillDetailSelects() {
		// Subentry columns of the difference bill, with the parent entry id aliased as entryid for
		// the join. The constant srcobject stdcostdiffbill ties the lines to difference bill
		// parents.
		StringBuilder select = new StringBuilder();
		select.append(
				"entryentity.id as entryid,entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,");
		select.append("0 as actualcost,");
		select.append("entryentity.subentryentity.sub_adjustamt as sub_adjustamt,0 as standardcost,entryentity.subentryentity.ddiff_m as ddiff_m,");
		select.append("'stdcostdiffbill' as srcobject");
		return select.toString();
	}
	
	
	/**
	 * 获取成本记录单的明细查询字段列表
	 * 
	 * @return
	 */
	private String getCostRecordDetailSelects() {
		// Cost record detail columns read from cal_costrecord_detail. The element's standard cost,
		// with null read as 0, is used as both actualcost and standardcost, and differ is null.
		StringBuilder select = new StringBuilder();
		select.append(
				"entryid,costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,");
		select.append("case when standardcost = null then 0 else standardcost end as actualcost,null as differ,");
		select.append("case when standardcost = null then 0 else standardcost end as standardcost,");
		select.append("'costrecord' as srcobject");
		return select.toString();
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> cols) throws Throwable {
		// Appends, in this order, element text columns, the receipt, issue and balance groups, and
		// the hidden columns. The element columns depend on showdetail and onlyShowSumRow, which
		// only init sets, so they are skipped on an instance where init has not run.
		cols = super.getColumns(cols);
		createCostElementColumns(cols);
		createDecimalColumns(cols);
		createHideColumns(cols);
		return cols;
	}

	/**
	 * 初始化
	 * 
	 * @param param
	 */
	private void init(ReportQueryParam param) {

		// 报表查询参数
		this.filterInfo = param.getFilter();
		// 核算体系
		this.filter_costAccount = filterInfo.getDynamicObject("costaccount");
		// 存货核算维度
		this.filter_calrange = filterInfo.getDynamicObjectCollection("mulcalrange");
		// 获取核算体系下最初期间
		this.filter_startPeriod = PeriodHelper.getStartPeriod(this.filter_costAccount.getLong("id"));		
		// 结束期间
		this.filter_endPeriod = filterInfo.getDynamicObject("endperiod");
		
		this.filter_startPeriodNumber = filter_startPeriod.getInt("periodyear") * 100
				+ filter_startPeriod.getInt("periodnumber");
		// The date bounds set next use these same two periods. The earliest period's begindate and
		// the chosen end period's enddate bound the book dates in every document filter.
		this.filter_endPeriodNumber = filter_endPeriod.getInt("periodyear") * 100
				+ filter_endPeriod.getInt("periodnumber");

		// 开始日期，取期间的开始日期
		this.filter_startDate = filter_startPeriod.getDate("begindate");

		// 结束日期，取期间的结束日期
		this.filter_endDate = filter_endPeriod.getDate("enddate");

		// 只显示合计行
		this.onlyShowSumRow = this.filterInfo.getBoolean("onlyshowsumrow");
		// 合计行显示在分录前
		this.topSumRow = this.filterInfo.getBoolean("topsumrow");
		// 单据号
		this.billno = this.filterInfo.getString("fbillno");
		// 显示成本明细，且核算政策按成本要素核算时才显示
		this.showdetail = filterInfo.getBoolean("showdetail");
		Object calPolicyId = filter_costAccount.getDynamicObject("calpolicy").getPkValue();
		DynamicObject calPolicy= BusinessDataServiceHelper.loadSingleFromCache(calPolicyId, "cal_bd_calpolicy");
		// showdetail stays true only when both the requested flag and calbycostelement on the cost
		// account's cached policy are true.
		this.showdetail = this.showdetail && calPolicy.getBoolean("calbycostelement");
		// 不显示出入库金额为0
		this.noShowZeroInOut = this.filterInfo.getBoolean("noshowzeroinout");
		// 当前物料id
		Object filterInfoValue = this.filterInfo.getFilterItem("currentMateiralId").getValue();
		// The filter item's value is cast to String and parsed, so a non-numeric value throws
		// NumberFormatException. The value -1 triggers the early return in query.
		this.materialId = Long.parseLong((String) filterInfoValue);
		
		// baseUnitId stays 0 when no bd_material row matches. It is written into each output row
		// as baseunitid, the unit used by the quantity columns.
		DynamicObjectCollection materialColl = QueryServiceHelper.query("bd_material", "baseunit.id",
				new QFilter[]{new QFilter("id","=",materialId)});
		if (materialColl.size() > 0) {
			this.baseUnitId = materialColl.get(0).getLong("baseunit.id");
		}
		// 本位币
		this.currencyId = this.filterInfo.getDynamicObject("localcurrency").getLong("id");
		// 货主
		this.filter_ownertype = (String) this.filterInfo.getValue("ownertypehead");
		// A null or empty owner type leaves filter_ownerFrom null; the type and collection are
		// still passed to ReportUtil.getOwnerFilter.
		if (StringUtils.isNotEmpty(this.filter_ownertype)) {
			if ("bos_org".equals(this.filter_ownertype)) {
				this.filter_ownerFrom = this.filterInfo.getDynamicObjectCollection("mulowner");
			} else if ("bd_supplier".equals(this.filter_ownertype)) {
				this.filter_ownerFrom = this.filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
			} else if ("bd_customer".equals(this.filter_ownertype)) {
				this.filter_ownerFrom = this.filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
			}
		}
		// 库存组织
		this.filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
		// 仓库组
		this.warehsGroupSet = ReportUtil.getWarehsGroupSet(this.filterInfo);
		// 仓库
		this.filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
		// 库位
		this.filter_location = filterInfo.getDynamicObjectCollection("mullocation");
		// 批次号
		if (StringUtils.isNotEmpty(this.filterInfo.getString("lotnumber"))) {
			// lotnumber holds several lots separated by ';', so "L1;L2" becomes {"L1", "L2"} for
			// an IN condition. An empty value leaves filter_lot null, and no lot condition is
			// added.
			this.filter_lot = this.filterInfo.getString("lotnumber").split(";");
		}
		// 项目
		this.filter_project = filterInfo.getDynamicObjectCollection("mulproject");
		// 库存类型
		this.filter_invType = filterInfo.getDynamicObjectCollection("mulinvtype");
		// 库存状态
		this.filter_invStatus = filterInfo.getDynamicObjectCollection("mulinvstatus");
		// 单据类型
		this.filter_billType = filterInfo.getDynamicObjectCollection("mulbilltype");
		// 跟踪号
		this.filter_trackNumber = filterInfo.getDynamicObjectCollection("multracknum");

	}

	/**
	 * 过滤条件
	 * 
	 * @return
	 */
	private QFilter getCostRecordFilter() {

		// Builds the cost record condition from the cost account, optional ranges, an exact
		// document number, inclusive book dates, the report's material, issplitcreate and
		// isinitbill both false, accounttype D or standard cost enabled, and participating
		// inventory types. It also requires billstatus C and a biztype outside
		// CommonSettingHelper.getNotUpdBalBizType. Each optional collection adds an IN condition
		// only when it is non-null.
		QFilter q = new QFilter("costaccount", "=", this.filter_costAccount.getPkValue());
		if (this.filter_calrange != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_calrange) {
				set.add(info.getPkValue());
			}
			q.and("entry.calrange", "in", set);
		}

		// A null, blank or whitespace-only document number adds no condition.
		if (this.billno != null && !this.billno.trim().isEmpty()) {
			q.and("billno", "=", this.billno);
		}

		q.and("bookdate", QCP.greater_equals, this.filter_startDate);
		q.and("bookdate", QCP.less_equals, this.filter_endDate);

		q.and("entry.material", "=", this.materialId);

		// 未拆分数据
		q.and("issplitcreate", "=", false);
		// 非期初数据
		q.and("isinitbill", "=", false);

		// This is the same test as the CASE expressions in getCostRecordSelects, so for every row
		// passing this filter those expressions take entry.standardcost.
		q.and(QFilter.of("entry.accounttype = 'D' or costaccount.enablestandardcost = '1'"));
		//存货属性为参与核算
		q.and("entry.invtype.isforwardamount", "=",true);

		// 货主类型和货主赋值
		ReportUtil.getOwnerFilter(q, this.filter_ownertype, this.filter_ownerFrom, "cal_costrecord");
		if (this.filter_storageOrg != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_storageOrg) {
				set.add(info.getPkValue());
			}
			q.and("storageorgunit", "in", set);
		}
		// Unlike the collections below, the group set is tested for emptiness, not null.
		if (!this.warehsGroupSet.isEmpty()) {
			q.and("entry.warehouse.group", "in", this.warehsGroupSet);
		}
		if (this.filter_warehouse != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_warehouse) {
				set.add(info.getPkValue());
			}
			q.and("entry.warehouse", "in", set);
		}

		if (this.filter_location != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_location) {
				set.add(info.getPkValue());
			}
			q.and("entry.location", "in", set);
		}

		if (this.filter_lot != null) {
			q.and("entry.lot", "in", this.filter_lot);
		}

		if (this.filter_project != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_project) {
				set.add(info.getPkValue());
			}
			q.and("entry.project", "in", set);
		}
		if (this.filter_invType != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_invType) {
				set.add(info.getPkValue());
			}
			q.and("entry.invtype", "in", set);
		}
		if (this.filter_invStatus != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_invStatus) {
				set.add(info.getPkValue());
			}
			q.and("entry.invstatus", "in", set);
		}
		if (this.filter_billType != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_billType) {
				set.add(info.getPkValue());
			}
			q.and("billtype", "in", set);
		}
		if (this.filter_trackNumber != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_trackNumber) {
				set.add(info.getPkValue());
			}
			q.and("entry.tracknumber", "in", set);
		}

		// Document business types listed by CommonSettingHelper.getNotUpdBalBizType are left out
		// of the report.
		q.and("biztype", QCP.not_in, CommonSettingHelper.getNotUpdBalBizType());

		// 单据状态
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		q.and(billStatusf);
		
		return q;
	}

	private DataSet getCostRecordDataSet() {
		
		QFilter q = getCostRecordFilter();
		// Runs a single query on cal_costrecord with the condition above and the column list
		// below.
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", getCostRecordSelects(), new QFilter[] { q }, null);
	}

	/**
	 * Column list for cost record entries. IN rows fill the receipt quantity and standard amount,
	 * and OUT rows the issue side. Actual and difference amounts start at 0, and dealActualCost
	 * recomputes the actual amount. The four *bak columns repeat the receipt values for the
	 * running balance in calPeriodEndDataSet.
	 */
	private String getCostRecordSelects() {

		StringBuilder select = new StringBuilder();
		select.append(
				"period.periodyear as year,period.periodnumber as period,bizdate as bizdate,bookdate,auditdate as audittime,case when isvoucher = '1' then '1' else '0' end  as isvoucher,");
		select.append(
				"billno as billno,calbilltype as calbilltype,billtype.name as billtype,entry.ownertype as ownertype,entry.owner as owner,storageorgunit.number as storageorgnumber,storageorgunit.name as storageorgname,");
		select.append(
				"entry.warehouse.group.number as warehsgroupnumber,entry.warehouse.group.name as warehsgroupname,");
		select.append(
				"entry.warehouse.number as warehousenumber,entry.warehouse.name as warehousename,entry.location.number as locationnumber,entry.location.name as locationname,entry.lot as lot,entry.tracknumber.number as tracknumber,");
		select.append("entry.assist as assist,entry.project.name as projectname,");
		select.append(
				"case when calbilltype = 'IN' then entry.baseqty else 0 end as periodinqty,");
		select.append("0  as periodinamount,0 as periodindifferamount,");
		select.append(
				"case when calbilltype = 'IN' and (entry.accounttype = 'D' or costaccount.enablestandardcost = '1') then entry.standardcost else 0 end as periodinstandardamount,");
		select.append("case when calbilltype = 'OUT' then entry.baseqty else 0 end as periodoutqty,");
		select.append("0  as periodoutamount,0 as periodoutdifferamount,");
		select.append(
				"case when calbilltype = 'OUT' and (entry.accounttype = 'D' or costaccount.enablestandardcost = '1') then entry.standardcost else 0 end as periodoutstandardamount,");
		select.append("0 as periodendqty,0 as periodendamount,0 as periodenddifferamount,0 as periodendstandardamount,");
		// 单价：标准成本核算取单位标准成本，否则取单位实际成本
		select.append(
				"case when entry.accounttype = 'D' then entry.unitstandardcost else entry.unitactualcost end as unitprice,");
		// Only receipts have carry columns, because calPeriodEndDataSet subtracts the issue
		// columns directly.
		select.append(
				"case when calbilltype = 'IN' then entry.baseqty else 0 end as periodinqtybak,0 as periodinamountbak,0 as periodindifferamountbak,");
		select.append(
				"case when calbilltype = 'IN' and (entry.accounttype = 'D' or costaccount.enablestandardcost = '1') then entry.standardcost else 0 end as periodinstandardamountbak,");
		// srcobject costrecord routes these rows to cost record details in unionDetailDataSet.
		// difftype, createtype and billsrctype are empty strings, so the union with difference
		// bill rows has the same columns.
		select.append(
				"id as billid,'cal_costrecord_subentity' as bizentityobject,entry.id as entryid,'costrecord' as srcobject,'' as difftype,'' as createtype,'' as billsrctype");

		return select.toString();
	}

	/**
	 * 查询标准成本差异单
	 * 
	 * @return DataSet
	 */
	private DataSet getCalStdcostDiffbillDataSet() {
		
		// 标准成本差异单
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", getCalStdcostDiffbillSelects(), new QFilter[] { getCostAdjustFilter(true) },
				null);

	}
	/**
	 * Condition on difference bill header and entryentity fields, with inclusive book dates and
	 * only documents with billstatus C and isupdatecost 1. The only caller here passes true.
	 * Passing false adds difftype <> 'B' and switches the owner filter to cal_costadjustbill.
	 */
	private QFilter getCostAdjustFilter(boolean isStdcostdiffbill) {

		QFilter q = new QFilter("costaccount", "=", this.filter_costAccount.getPkValue());

		if (this.filter_calrange != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_calrange) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.calrange", "in", set);
		}

		if (this.billno != null && !this.billno.trim().isEmpty()) {
			q.and("billno", "=", this.billno);
		}

		// 查询期间为选择的开期至结束期间的单据
		q.and("bookdate", QCP.greater_equals, this.filter_startDate);
		q.and("bookdate", QCP.less_equals, this.filter_endDate);
		q.and("entryentity.material", "=", this.materialId);

		q.and("billstatus",QCP.equals,"C");
		// 只统计更新成本的单据
		q.and("isupdatecost",QCP.equals,"1");
		// 过滤成本调整单的差异单据类型
		if (!isStdcostdiffbill) {
			q.and(QFilter.of("difftype <> 'B'"));
		}
		// 标准成本核算的分录或启用标准成本的核算体系
		q.and(QFilter.of("entryentity.accounttype = 'D' or costaccount.enablestandardcost = '1'"));

		// 存货属性为参与核算的
		q.and("entryentity.invtype.isforwardamount", "=",true);
		// 货主类型和货主赋值
		if (isStdcostdiffbill) {
			ReportUtil.getOwnerFilter(q, this.filter_ownertype, this.filter_ownerFrom, "cal_stdcostdiffbill");
		} else {
			ReportUtil.getOwnerFilter(q, this.filter_ownertype, this.filter_ownerFrom, "cal_costadjustbill");
		}

		if (this.filter_storageOrg != null) {

			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_storageOrg) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.storageorgunit", "in", set);
		}
		if (!this.warehsGroupSet.isEmpty()) {
			q.and("entryentity.warehouse.group", "in", this.warehsGroupSet);
		}
		if (this.filter_warehouse != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_warehouse) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.warehouse", "in", set);
		}

		if (this.filter_location != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_location) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.location", "in", set);
		}

		if (this.filter_lot != null) {
			q.and("entryentity.lot", "in", this.filter_lot);
		}

		if (this.filter_project != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_project) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.project", "in", set);
		}
		if (this.filter_invType != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_invType) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.invtype", "in", set);
		}
		if (this.filter_invStatus != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_invStatus) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.invstatus", "in", set);
		}
		if (this.filter_billType != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_billType) {
				set.add(info.getPkValue());
			}
			q.and("billtype", "in", set);
		}
		if (this.filter_trackNumber != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_trackNumber) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.tracknumber", "in", set);
		}

		return q;
	}

	/**
	 * Condition for cal_initbill, used only for new-model year totals. It covers the cost account,
	 * ranges, billstatus C, material, owner, organization, warehouse, location, lot, project,
	 * inventory type and status, and tracking number.
	 */
	private QFilter getInitBillFilter() {
		QFilter q = new QFilter("costaccount", QCP.equals, this.filter_costAccount.getPkValue());
		if (this.filter_calrange != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_calrange) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.calrange", "in", set);
		}
		q.and("billstatus", QCP.equals, "C");
		q.and("entryentity.material", "=", this.materialId);

		ReportUtil.getOwnerFilter(q, this.filter_ownertype, this.filter_ownerFrom, "cal_costadjustbill");

		if (this.filter_storageOrg != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_storageOrg) {
				set.add(info.getPkValue());
			}
			// 库存组织
			q.and("entryentity.storageorgunit", "in", set);
		}
		if (!this.warehsGroupSet.isEmpty()) {
			q.and("entryentity.warehouse.group", QCP.in, this.warehsGroupSet);
		}
		if (this.filter_warehouse != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_warehouse) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.warehouse", "in", set);
		}

		if (this.filter_location != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_location) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.location", "in", set);
		}

		if (this.filter_lot != null) {
			q.and("entryentity.lot", "in", this.filter_lot);
		}

		if (this.filter_project != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_project) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.project", "in", set);
		}
		if (this.filter_invType != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_invType) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.invtype", "in", set);
		}
		if (this.filter_invStatus != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_invStatus) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.invstatus", "in", set);
		}
		if (this.filter_trackNumber != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_trackNumber) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.tracknumber", "in", set);
		}

		return q;
	}

	/**
	 * Column list for difference bill entries, in exactly the order of getCostRecordSelects for
	 * the union in query. biztype A becomes IN and any other value OUT. Quantities and actual
	 * amounts are 0, and the difference is entryentity.adjustamt. For createtype C1 the standard
	 * amount is adjustamt - 2 * diff_m; for example, adjustamt 10 and diff_m 4 give standard 2,
	 * then actual 12 after dealActualCost.
	 */
	private String getCalStdcostDiffbillSelects() {


		// The createtype combo items from metadata drive a CASE with one branch per item, so each
		// value shows its own localized name.
		MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
		ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
		List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();

		StringBuilder select = new StringBuilder();
		select.append(
				"period.periodyear as year,period.periodnumber as period,bizdate as bizdate,bookdate,auditdate as audittime,case when isvoucher = '1' then '1' else '0' end  as isvoucher,");
		select.append(
				"billno as billno,case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,");
		// 按创建类型展示单据类型
		select.append("case ");
		for (ValueMapItem valueMapItem : propComboItems) {
			String value = valueMapItem.getValue();
			select.append(" when createtype = '").append(value).append("' then ").append(getStdcostdiffbillCreateTypeStr(value));
		}
		// "#" is looked up like any item value. When no item has that value, the else branch shows
		// the unknown creation type text.
		select.append(" else ").append(getStdcostdiffbillCreateTypeStr("#"));
		select.append(" end as billtype,entryentity.ownertype as ownertype,entryentity.owner as owner,");
		select.append(
				"entryentity.storageorgunit.number as storageorgnumber,entryentity.storageorgunit.name as storageorgname,");
		select.append(
				"entryentity.warehouse.group.number as warehsgroupnumber,entryentity.warehouse.group.name as warehsgroupname,");
		select.append(
				"entryentity.warehouse.number as warehousenumber,entryentity.warehouse.name as warehousename,entryentity.location.number as locationnumber,entryentity.location.name as locationname,entryentity.lot as lot,entryentity.tracknumber.number as tracknumber,");
		select.append("entryentity.assist as assist,entryentity.project.name as projectname,");
		// 本期收入
		select.append(
				"0 as periodinqty,0 as periodinamount,");
		select.append("case when biztype = 'A' then  entryentity.adjustamt else 0 end as periodindifferamount,");
		select.append(
				"case when biztype = 'A' and createtype= 'C1' then (entryentity.adjustamt - 2*entryentity.diff_m)  else 0 end as periodinstandardamount,");
		// 本期发出
		select.append(" 0 as periodoutqty,0 as periodoutamount,");
		select.append("case when biztype = 'B' then  entryentity.adjustamt else 0 end as periodoutdifferamount,");
		select.append(
				"case when biztype = 'B' and createtype= 'C1' then (entryentity.adjustamt - 2*entryentity.diff_m)  else 0 end as periodoutstandardamount,");
		// 期末结存
		select.append("0 as periodendqty,0 as periodendamount,0 as periodenddifferamount,0 as periodendstandardamount,");
		// 单价
		select.append(
				"0 as unitprice,");
		// 计算期末结存用的收入数据
		select.append("0 as periodinqtybak,0 as periodinamountbak,");
		// The receipt carry columns mirror the receipt difference and standard columns, so
		// difference bills move the running balance like other receipts.
		select.append("case when biztype = 'A' then  entryentity.adjustamt else 0 end as periodindifferamountbak,");
		select.append(
				"case when biztype = 'A' and createtype= 'C1'  then (entryentity.adjustamt - 2*entryentity.diff_m)  else 0 end as periodinstandardamountbak,");
		// Here difftype is a single space, while cost record and opening rows use an empty string.
		select.append("id as billid,'cal_stdcostdiffbill' as bizentityobject,entryentity.id as entryid,'stdcostdiffbill' as srcobject,' ' as difftype,createtype,billsrctype");

		return select.toString();
	}
	
	/**
	 * Returns a quoted literal for the CASE: the localized pattern filled with the name of the
	 * combo item whose value equals type, or with the unknown-type text when none does. If several
	 * items share the value, the last one wins. Metadata is read again on every call.
	 */
	private String getStdcostdiffbillCreateTypeStr(String type) {
		MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
		ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
		List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
		String title = ResManager.loadKDString("未知的创建类型", "StockDifferDetailRptQueryPlugin_2", "fi-cal-report");
		for (ValueMapItem valueMapItem : propComboItems) {
			String value =valueMapItem.getValue();
			if(type.equals(value)){
				title = valueMapItem.getName().toString();
			}
		}
		String createTypeName = ResManager.loadKDString("标准成本差异单(%1$s)", "StockDifferDetailRptQueryPlugin_4", "fi-cal-report");
        // The pattern is wrapped in single quotes before formatting, so the result is a string
        // literal inside the select expression.
        return String.format("'" + createTypeName + "'", title);
	}
	
	/**
	 * 合并期初余额数据
	 * 
	 * @param dataSet
	 *            期间发生的数据
	 * @return
	 */
	private DataSet unionPeriodBeginDataSet(DataSet dataSet) {

		// Transaction rows get ordercol_second 1 and opening rows 0. In calPeriodEndDataSet's
		// sort, each period's opening row therefore comes first and starts that period's running
		// total.
		return dataSet.addField("1", "ordercol_second").union(getPeriodBeginDataSet().addField("0", "ordercol_second"));
	}

	/**
	 * 获取期初余额数据
	 * 
	 * @return
	 */
	private DataSet getPeriodBeginDataSet() {
		// 从核算体系最初开始日期积累到期初 
		QFilter q=new QFilter("periodyear*100+periodnumber", ">=", this.filter_startPeriodNumber);
		// Lists periods from the cost account's earliest period through the chosen end period,
		// compared as year*100+number.
		q.and("periodyear*100+periodnumber", "<=", this.filter_endPeriodNumber);

		// 期间类型要跟核算体系一致
		DynamicObject costAccountInfo=QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype",
				new QFilter[]{new QFilter("id","=", this.filter_costAccount.get("id"))});
		// The cost account's policy period type restricts bd_period to periods of that type.
		q.and("periodtype", QCP.equals, costAccountInfo.get("calpolicy.periodtype"));
		
		// 期间均为非调整期间，不需要调整期间余额的累计
		q.and("isadjustperiod", "=", false);
		
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
				new QFilter[] { q }, "periodyear asc,periodnumber asc");

		for (DynamicObject info : coll) {
			// indexOf scans the list, so a period already present is not added a second time.
			if (this.periodNumberList.indexOf((info.getInt("periodyear") * 100 + info.getInt("periodnumber"))) < 0) {
				this.periodNumberList.add((info.getInt("periodyear") * 100 + info.getInt("periodnumber")));
			}
		}

		// 先保证月份下有一条记录，防止右关联数据为空
		DataSet zeroPeriodBeginDataSet = null;
		// A one-row set with a single long column acts as a template. Copying it and selecting
		// constants gives exactly one row per period.
		RowMeta rowMeta = new RowMeta(new Field[] { new Field("id", DateType.LongType) });
		DataSetBuilder billMatCostDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
		billMatCostDataSetBuilder.append(new Object[] { (long) 0 });
		try (DataSet singleDataSet = billMatCostDataSetBuilder.build()) {
			// The first period's row starts the set, and each later row is unioned on.
			for (int i = 0; i < this.periodNumberList.size(); i++) {
				int periodNumber = this.periodNumberList.get(i);
				// The encoding is reversed here: 1003 gives year 10 and month 3.
				int year = periodNumber / 100;
				int month = periodNumber % 100;
				DataSet dataSet = singleDataSet.copy().select(new String[] { year + " as year", month + " as month",
						"0 as periodbeginqty", "0 as periodbeginactualcost", "0 as periodbegincostdiff",
						"0 as beginstandardcost" });
				if (i == 0) {
					zeroPeriodBeginDataSet = dataSet;
				} else if (zeroPeriodBeginDataSet != null) {
					zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.union(dataSet);
				} else {
					zeroPeriodBeginDataSet = dataSet;
				}

			}
		}
		DataSet dataSet=null;
	   String selectfields="year,month,periodbeginqty,periodbeginactualcost,periodbegincostdiff,beginstandardcost";
		// 计算所有期间的期初结存加到期间数据中
		if(isNewBalance){
			String moreFields =",year,month,baseqty as periodbeginqty,actualcost as periodbeginactualcost,costdiff as periodbegincostdiff,standardcost as beginstandardcost";
		   String select =CalBalanceModelHelper.getDimFields(true)+moreFields;
		   String [] groupSelect=(CalBalanceModelHelper.getDimFields(false)+",year,month").split(",");
		   dataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", select,new QFilter[] {getPeriodBeginBalFilter()}, null);
         dataSet = dataSet.groupBy(groupSelect).max("periodbeginqty")
				.sum("periodbeginactualcost").sum("periodbegincostdiff").sum("beginstandardcost").finish();
         dataSet=dataSet.select(selectfields);
		}else{
			// The old model reads cal_balance directly with the shared filter; both branches are
			// then summed per year and month.
			dataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", selectfields,new QFilter[] {getPeriodBeginBalFilter()}, null);
		}
		// 按年月汇总期初数据
		dataSet = dataSet.groupBy(new String[] { "year", "month" }).sum("periodbeginqty").sum("periodbeginactualcost")
				.sum("periodbegincostdiff").sum("beginstandardcost").finish();

		// zeroPeriodBeginDataSet is null only when bd_period returned no period; the balance rows
		// are then used as they are.
		if (zeroPeriodBeginDataSet != null) {

			// Left joining from the zero rows keeps one row per listed period even when it has no
			// balance; the balance columns come from the right side.
			zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.join(dataSet, JoinType.LEFT).on("year", "year")
					.on("month", "month").select(new String[] { "year", "month" },
							new String[] { "periodbeginqty", "periodbeginactualcost", "periodbegincostdiff",
									"beginstandardcost" })
					.finish();
			// getPeriodBeginFinalSelects moves the balances into the *bak columns, so they enter
			// the running balance without showing as receipts.
			return zeroPeriodBeginDataSet.select(getPeriodBeginFinalSelects().split(","));

		} else {
			return dataSet.select(getPeriodBeginFinalSelects().split(","));
		}
	}

	/**
	 * 计算期末结存
	 * 
	 * @param dataSet
	 *            合并后的数据
	 * @return
	 */
	private DataSet calPeriodEndDataSet(DataSet dataSet) {

		// Sorts by year, period, ordercol_second, book date, audit time, document number
		// descending and entry id. PreRowValue then refers to the previous row's balance, so each
		// balance equals the previous one plus the receipt carry minus the issue. Example: an
		// opening carry of 10, a receipt of 5 and an issue of 3 give balances 10, 15 and 12. The
		// carry columns are dropped, while ordercol_second is kept for the totals.
		return dataSet
				.orderBy(
						new String[] { "year", "period", "ordercol_second", "bookdate", "audittime", "billno desc",
								"entryid asc" })
				.select((getTempSelects()
						+ ",PreRowValue(periodendqty) + periodinqtybak - periodoutqty as periodendqty,"
						+ "PreRowValue(periodendamount) + periodinamountbak - periodoutamount as periodendamount,"
						+ "PreRowValue(periodenddifferamount) + periodindifferamountbak - periodoutdifferamount as periodenddifferamount,"
						+ "PreRowValue(periodendstandardamount) + periodinstandardamountbak - periodoutstandardamount as periodendstandardamount,"
						+ "unitprice,"
						+ "billid,bizentityobject,ordercol_second").split(","));
	}

	/**
	 * 根据设定的会计期为开始条件判断是否显示期初数据
	 * 
	 * @param dataSet
	 * @return
	 */
	private DataSet filterStartPeriod(DataSet dataSet) {
		// Reads the user's start period. Rows before it are dropped only now, after their amounts
		// have already flowed into later balances.
		DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		QFilter q=new QFilter("year*100+period", ">=", startPeriodNumber);
		// QFilter.toString supplies the expression text that DataSet.filter evaluates on
		// year*100+period.
		dataSet = dataSet.filter(q.toString());
		return dataSet;
	}

	/**
	 * 合并本期合计和本年合计数据行
	 * 
	 * @param dataSet
	 *            计算期末结存后的数据
	 * @return
	 */
	private DataSet unionTotalDataSet(DataSet dataSet) {

		// Period totals sum receipts and issues per year and period. minP takes each balance from
		// the row with the smallest ordercol_second, which is the opening row when the period has
		// one, then adds receipts and subtracts issues. Example: opening balance 10, receipts 5
		// and issues 3 give a period balance of 12.
		DataSet periodTotalDataSet = dataSet.copy().groupBy(new String[] { "year", "period" }).sum("periodinqty")
				.sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount").sum("periodoutqty")
				.sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
				.minP("ordercol_second","periodendqty").minP("ordercol_second","periodendamount")
				.minP("ordercol_second","periodenddifferamount").minP("ordercol_second","periodendstandardamount")
				.finish().select(new String[] { "year", "period", "periodinqty", "periodinamount",
						"periodindifferamount", "periodinstandardamount", "periodoutqty", "periodoutamount",
						"periodoutdifferamount", "periodoutstandardamount",
						"periodendqty+periodinqty-periodoutqty as periodendqty",
						"periodendamount+periodinamount-periodoutamount as periodendamount",
						"periodenddifferamount+periodindifferamount-periodoutdifferamount as periodenddifferamount",
						"periodendstandardamount+periodinstandardamount-periodoutstandardamount as periodendstandardamount", })
				.select(getPeriodTotalFinalSelects().split(","));
		//过滤掉不是选中的会计期数据
		String validPeriod=null;
		// Collects year*100+period of each period total into a comma list. Periods 1003 and 1004
		// give "1003,1004", and only rows whose period is in the list are kept.
		StringBuilder sBuilder=new StringBuilder(16);
		for(Row row:periodTotalDataSet.copy()) {
			int year=row.getInteger("year");
			int period=row.getInteger("period");
			int periodNumber=year*100+period;
			sBuilder.append(periodNumber).append(",");
		}
		validPeriod=sBuilder.toString();
		if(!StringUtils.isEmpty(validPeriod)) {
			validPeriod=validPeriod.substring(0,validPeriod.length()-1);
			dataSet=dataSet.filter("year*100+period in ("+validPeriod+")");
		}else {
			// With no period total at all, the always-false condition empties the rows.
			dataSet=dataSet.filter("1 <> 1");
		}
		
		// Year totals sum the period totals of each year; the yearly opening receipts and issues
		// are added after the join below.
		DataSet yearTotalDataSet = periodTotalDataSet.copy().groupBy(new String[] { "year" }).sum("periodinqty")
				.sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount").sum("periodoutqty")
				.sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount").finish();

		DataSet yearInOutDataSet;
		if(isNewBalance){
			 // New model: from cal_initbill entries, the actual amount is cost plus cost
			 // difference. The standard amount is kept only when the cost account enables standard
			 // cost or the entry's accounttype is D.
			 yearInOutDataSet = QueryServiceHelper
						.queryDataSet(this.getClass().getName(), "cal_initbill",
								"period.periodyear as year,entryentity.yearinqty as yearinqty," 
										+ "entryentity.yearincost + entryentity.yearincostdiff as yearinactualcost,entryentity.yearincostdiff as yearincostdiff,"
										+ "case when costaccount.enablestandardcost = '1' or  entryentity.accounttype = 'D' then entryentity.yearincost else 0 end as yearinstandradcost,"
										+ "entryentity.yearissueqty as yearissueqty,entryentity.yearissuecost + entryentity.yearissuecostdiff as yearissueactualcost,entryentity.yearissuecostdiff as yearissuecostdiff,"
										+ "case when costaccount.enablestandardcost = '1' or  entryentity.accounttype = 'D' then entryentity.yearissuecost else 0 end as yearissuestandradcost",
								new QFilter[] { getInitBillFilter() }, null);
			 yearInOutDataSet = yearInOutDataSet.groupBy(new String[] { "year" }).sum("yearinqty")
						.sum("yearinactualcost").sum("yearincostdiff").sum("yearinstandradcost").sum("yearissueqty")
						.sum("yearissueactualcost").sum("yearissuecostdiff").sum("yearissuestandradcost").finish();
		}else{
			 // Old model: yearly receipt and issue columns come from cal_balance rows that pass
			 // getPeriodBeginBalFilter, summed per year.
			 yearInOutDataSet = QueryServiceHelper
						.queryDataSet(this.getClass().getName(), "cal_balance",
								"year,yearinqty,yearinactualcost,yearincostdiff,yearinstandradcost,yearissueqty,yearissueactualcost,yearissuecostdiff,yearissuestandradcost",
								new QFilter[] { getPeriodBeginBalFilter() }, null);
				yearInOutDataSet = yearInOutDataSet.groupBy(new String[] { "year" }).sum("yearinqty")
						.sum("yearinactualcost").sum("yearincostdiff").sum("yearinstandradcost").sum("yearissueqty")
						.sum("yearissueactualcost").sum("yearissuecostdiff").sum("yearissuestandradcost").finish();
		}
		
		// The year total's balance columns are set to 0. getYearTotalFinalSelects then assigns
		// period 99, or 0 with topSumRow, so the row sorts after or before every period of its
		// year.
		yearTotalDataSet = yearTotalDataSet.join(yearInOutDataSet, JoinType.LEFT).on("year", "year")
				.select(new String[] { 
						"year",
						"0 as periodendqty", "0 as periodendamount", "0 as periodenddifferamount",
						"0 as periodendstandardamount","periodinqty+yearinqty as periodinqty", 
						"periodinamount+yearinactualcost as periodinamount",
						"periodindifferamount+yearincostdiff as periodindifferamount",
					    "periodinstandardamount+yearinstandradcost as periodinstandardamount",
					    "periodoutqty+yearissueqty as periodoutqty",
					    "periodoutamount+yearissueactualcost as periodoutamount",
					    "periodoutdifferamount+yearissuecostdiff as periodoutdifferamount",
						"periodoutstandardamount+yearissuestandradcost as periodoutstandardamount" }).finish()
				.select(getYearTotalFinalSelects().split(","));

		// ordercol_first separates entry and opening rows (0), period totals (1) and year totals
		// (2), and both totals get ordercol_second 1. All three parts share the column order of
		// calPeriodEndDataSet's output, which the unions depend on.
		return dataSet.addField("0", "ordercol_first")
					.union(periodTotalDataSet.addField("1", "ordercol_second").addField("1", "ordercol_first"))
					.union(yearTotalDataSet.addField("1", "ordercol_second").addField("2", "ordercol_first"));
	}

	/**
	 * 合计行显示在分录前,包含期初
	 * 
	 * @param dataSet
	 *            合并明细数据后的DataSet
	 * @return
	 */
	private DataSet topSumRow(DataSet dataSet) {

		// Ascending ordercol_first puts entries before the period total, and descending puts the
		// total first. With topSumRow, the year total has period 0 and so comes before period 1 of
		// its year. orderval places a subtotal before its element lines when descending and after
		// them when ascending. Element lines are then ordered by element and subelement number.
		if (topSumRow) {
			if (showdetail && !onlyShowSumRow) {
				return dataSet.orderBy(new String[] { "year", "period", "ordercol_first desc", "bookdate", "audittime",
						"billno desc", "entryid asc", "orderval desc", "costelementnumber", "costsubelementnumber" });
			} else {
				return dataSet.orderBy(new String[] { "year", "period", "ordercol_first desc", "bookdate", "audittime",
						"billno desc", "entryid asc", "orderval desc" });
			}
		} else {
			if (showdetail && !onlyShowSumRow) {
				return dataSet.orderBy(new String[] { "year", "period", "ordercol_first",
						"bookdate", "audittime", "billno desc", "entryid asc", "orderval asc", "costelementnumber", "costsubelementnumber" });
			} else {
				return dataSet.orderBy(new String[] { "year", "period", "ordercol_first",
						"bookdate", "audittime", "billno desc", "entryid asc", "orderval asc" });
			}
		}
	}

	/**
	 * 只显示合计数
	 * 
	 * @param dataSet
	 * @return
	 */
	private DataSet onlyShowSumRow(DataSet dataSet) {
		// Drops every row with ordercol_first 0, meaning opening and entry rows, and leaves the
		// period and year totals.
		if (onlyShowSumRow) {
			return dataSet.filter("ordercol_first <> 0");
		}
		return dataSet;
	}

	/**
	 * Balance condition shared by the opening rows and the old-model year totals. It covers the
	 * cost account, material, period 0, year*100+month within the two init period numbers,
	 * participating inventory types, owner and the optional ranges.
	 */
	private QFilter getPeriodBeginBalFilter() {
		QFilter q = new QFilter("costaccount", "=", this.filter_costAccount.getPkValue());
		if (this.filter_calrange != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_calrange) {
				set.add(info.getPkValue());
			}
			q.and("calrange", "in", set);
		}
		q.and("material", "=", this.materialId);
		q.and("period", "=", 0);
		// 查询期间为选择的开期至结束期间的期初数据
		q.and("year*100+month", ">=", this.filter_startPeriodNumber);
		q.and("year*100+month", "<=", this.filter_endPeriodNumber);
		q.and("invtype.isforwardamount", "=", true);
		ReportUtil.getOwnerFilter(q, this.filter_ownertype, this.filter_ownerFrom, "cal_balance");

		if (this.filter_storageOrg != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_storageOrg) {
				set.add(info.getPkValue());
			}
			q.and("storageorgunit", "in", set);
		}
		if (!warehsGroupSet.isEmpty()) {
			q.and("warehouse.group", "in", this.warehsGroupSet);
		}
		if (this.filter_warehouse != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_warehouse) {
				set.add(info.getPkValue());
			}
			q.and("warehouse", "in", set);
		}

		if (this.filter_location != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_location) {
				set.add(info.getPkValue());
			}
			q.and("location", "in", set);
		}

		if (this.filter_lot != null) {
			q.and("lot", "in", this.filter_lot);
		}

		if (this.filter_project != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_project) {
				set.add(info.getPkValue());
			}
			q.and("project", "in", set);
		}
		if (this.filter_invType != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_invType) {
				set.add(info.getPkValue());
			}
			q.and("invtype", "in", set);
		}
		if (this.filter_invStatus != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_invStatus) {
				set.add(info.getPkValue());
			}
			q.and("invstatus", "in", set);
		}
		if (this.filter_trackNumber != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_trackNumber) {
				set.add(info.getPkValue());
			}
			q.and("tracknumber", "in", set);
		}

		// 核算体系未启用标准成本时，只统计标准成本核算的数据
		QFilter qFilter1 = new QFilter("id", "=", this.filter_costAccount.getPkValue());
		// Reads the cost account's enablestandardcost again on every call. When it is off, only
		// balance rows with accounttype D count.
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablestandardcost",
				new QFilter[] { qFilter1 });
		// 核算体系实体是否启用标准成本核算
		boolean enableStandardCost = costAccount.getBoolean("enablestandardcost");
		if (!enableStandardCost) {
			q.and(QFilter.of("accounttype = 'D'"));
		}

		return q;
	}

	/**
	 * 获取期初余额最终要计算的字段
	 * 
	 * @return
	 */
	private String getPeriodBeginFinalSelects() {
		// Opening rows carry the localized opening-balance text and zeros in every visible amount
		// column, with the balances moved into the carry columns. The column order matches
		// getAliasSelects, so the union in unionPeriodBeginDataSet lines up.
		String s = ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report");
		StringBuilder select = new StringBuilder();
		select.append(
				"year as year,month as period,null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
		select.append("null as billno,null as calbilltype,'");
		select.append(s);
		select
				.append("' as billtype,null as ownertype,0 as owner,null as storageorgnumber,null as storageorgname,");
		select.append("null as warehsgroupnumber,null as warehsgroupname,");
		select.append(
				"null as warehousenumber,null as warehousename,null as locationnumber,null as locationname,null as lot,null as tracknumber,");
		select.append("null as assist,null as projectname,");
		select.append(
				"0 as periodinqty,0 as periodinamount,0 as periodindifferamount,0 as periodinstandardamount,");
		select.append("0 as periodoutqty,0 as periodoutamount,0 as periodoutdifferamount,0 as periodoutstandardamount,");
		select.append("0 as periodendqty,0 as periodendamount,0 as periodenddifferamount,0 as periodendstandardamount,");
		select.append("0 as unitprice,");
		// Each balance column becomes the carry column of the same kind, so the quantity balance
		// enters the running total through periodinqtybak.
		select.append(
				"periodbeginqty as periodinqtybak,periodbeginactualcost as periodinamountbak,periodbegincostdiff as periodindifferamountbak,beginstandardcost as periodinstandardamountbak,");
		select.append(
				"0 as billid,null as bizentityobject,null as entryid,null as srcobject,'' as difftype,'' as createtype,'' as billsrctype");
		return select.toString();
	}

	/**
	 * 获取本期合计最终要计算的字段
	 * 
	 * @return
	 */
	private String getPeriodTotalFinalSelects() {
		// Period total rows carry a localized label, null descriptive fields, billid 0 and
		// unitprice 0. Their prices therefore fall back to amount divided by quantity in
		// getFinalSelects.
		String s = ResManager.loadKDString("本期合计", "StockDetailRptQueryPlugin_15", "fi-cal-report");
		StringBuilder select = new StringBuilder();
		select.append(
				"year as year,period as period,null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
		select.append("null as billno,null as calbilltype,'");
		select.append(s);
		select.append(
				"' as billtype,null as storageorgnumber,null as storageorgname,null as ownertype,0 as owner,");
		select.append("null as warehsgroupnumber,null as warehsgroupname,");
		select.append(
				"null as warehousenumber,null as warehousename,null as locationnumber,null as locationname,null as lot,null as tracknumber,");
		select.append(
				"null as assist,null as projectname,null as entryid,null as srcobject,'' as difftype,'' as createtype,'' as billsrctype,");
		select.append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
		select.append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,");
		select.append("periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,");
		select.append("0 as unitprice,");
		select.append("0 as billid,null as bizentityobject");
		return select.toString();
	}

	/**
	 * 获取本年合计最终要计算的字段
	 * 
	 * @return
	 */
	private String getYearTotalFinalSelects() {
		String s = ResManager.loadKDString("本年合计", "StockDetailRptQueryPlugin_16", "fi-cal-report");
		StringBuilder select = new StringBuilder();
		// 99 sorts the year total after every real period; getFinalSelects then shows it as period
		// 0.
		int period = 99;
		// 合计行显示在分录前时，会计期间设置成0
		if (topSumRow) {
			period = 0;
		}
		select.append("year as year,");
		select.append(period).append(" as period,");
		select.append("null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
		select.append("null as billno,null as calbilltype,'");
		select.append(s);
		select.append(
				"' as billtype,null as storageorgnumber,null as storageorgname,null as ownertype,0 as owner,");
		select.append(
				"null as warehsgroupnumber,null as warehsgroupname,null as warehousenumber,null as warehousename,null as locationnumber,null as locationname,null as lot,null as tracknumber,");
		select.append(
				"null as assist,null as projectname,null as entryid,null as srcobject,'' as difftype,'' as createtype,'' as billsrctype,");
		select.append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
		select.append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,");
		// Year totals show no difference balance. Their other balance columns were set to 0 in
		// unionTotalDataSet.
		select.append(
				"periodendqty,periodendamount,0 as periodenddifferamount,periodendstandardamount,");
		select.append("0 as unitprice,");
		select.append("0 as billid,null as bizentityobject");
		return select.toString();
	}

	/**
	 * 获取期间发生，期初和期末结存计算过程中使用的字段
	 * 
	 * @return
	 */
	private String getTempSelects() {
		// Descriptive and movement columns carried through the running-balance step; the balance,
		// price and id columns are added after this list.
		StringBuilder select = new StringBuilder();
		select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
		select.append("billno,calbilltype,billtype,storageorgnumber,storageorgname,");
		select.append("ownertype,owner,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,lot,tracknumber,");
		select.append("assist,projectname,entryid,srcobject,difftype,createtype,billsrctype,");
		select.append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
		select.append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount");
		return select.toString();
	}

	/**
	 * 计算实际成本使用的字段
	 * 
	 * @return
	 */
	private String getAliasSelects() {
		StringBuilder select = new StringBuilder();
		select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
		select.append("billno,calbilltype,billtype,ownertype,owner,storageorgnumber,storageorgname,");
		select.append("warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,lot,tracknumber,");
		select.append("assist,projectname,");
		// Actual amounts are derived here rather than read, so the 0 placeholders from the queries
		// are replaced by standard plus difference.
		select.append(
				"periodinqty,periodinstandardamount + periodindifferamount as periodinamount,periodindifferamount,periodinstandardamount,");
		select.append(
				"periodoutqty,periodoutstandardamount + periodoutdifferamount as periodoutamount,periodoutdifferamount,periodoutstandardamount,");
		select.append(
				"periodendqty,periodendstandardamount + periodenddifferamount as periodendamount,periodenddifferamount,periodendstandardamount,");
		select.append("unitprice,");
		select.append(
				"periodinqtybak,periodinstandardamountbak +  periodindifferamountbak as periodinamountbak,periodindifferamountbak,periodinstandardamountbak,");
		select.append("billid,bizentityobject,entryid,srcobject,difftype,createtype,billsrctype");
		return select.toString();
	}

	/**
	 * 获取最终要显示的字段
	 * 
	 * @return
	 */
	private String getFinalSelects() {
		// Display projection. Its names must match the field keys built by the column methods,
		// such as periodinqty and periodinprice.
		StringBuilder select = new StringBuilder();
		select.append(
				"year,case when period = 99 then 0 else period end as period,bizdate,bookdate,audittime,isvoucher,");
		select.append("billno,calbilltype,billtype,storageorgnumber,storageorgname,");
		select.append("ownertype,owner,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,lot,tracknumber,");
		select.append("assist as assistproperty,projectname,");
		select.append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
		select.append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,");
		select.append("periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,");
		// Receipt and issue prices use unitprice when it and the quantity are non-zero, 0 when the
		// quantity is 0, and otherwise standard amount divided by quantity. Example: unitprice 0,
		// standard 50 and quantity 4 give 12.5. The balance price ignores unitprice: standard over
		// quantity, or 0 at zero quantity.
		select.append(getPriceSelect("periodinstandardamount", "periodinqty")).append(" as periodinprice,");
		select.append(getPriceSelect("periodoutstandardamount", "periodoutqty")).append(" as periodoutprice,");
		select.append(getEndPriceSelect("periodendstandardamount", "periodendqty")).append(" as periodendprice,");
		// The unit and currency ids from init become constant columns, which the quantity, price
		// and amount columns use for formatting.
		select.append(this.baseUnitId).append(" as baseunitid,").append(this.currencyId).append(" as currencyid,");
		// This is the same condition as in unionDetailDataSet, so the element columns are selected
		// only when they exist.
		if (showdetail && !onlyShowSumRow) {
			select.append(
					"costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
		}
		// materialId is written as a constant materialid column on every row.
		select.append("billid,bizentityobject").append(",").append(materialId).append(" as materialid");		
		return select.toString();
	}

	/**
	 * 期末单价和收入发出单价处理不一致
	 * @param amount
	 * @param qty
	 * @return
	 */
	private String getEndPriceSelect(String amount, String qty) {
		// 下面是期末处理方式
		return "case when  " + qty + " = 0 then 0 else " + amount + "/" + qty + " end ";

	}

	/**
	 * 获取收入和发出的单价
	 * 
	 * @param amount
	 *            某个指定的金额
	 * @param qty
	 *            对应金额的数量
	 * @return
	 */
	private String getPriceSelect(String amount, String qty) {
		// 单价不为0时取单价，否则按 金额/数量 计算
		return "case when unitprice <> 0  and " + qty + " <> 0 then unitprice when "
				+ qty + " = 0 then 0 else " + amount + "/" + qty + " end ";
	}

	/**
	 * 创建数值型列
	 * 
	 * @param cols
	 */
	private void createDecimalColumns(List<AbstractReportColumn> cols) {

		// Each call adds one group whose key prefix matches the column names in getFinalSelects.
		createDecimalColumn(cols, this.locale_periodIn, "periodin");
		createDecimalColumn(cols, this.locale_periodOut, "periodout");
		createDecimalColumn(cols, this.locale_periodEnd, "periodend");
	}

	/**
	 * 创建成本要素字段
	 * 
	 * @param cols
	 */
	private void createCostElementColumns(List<AbstractReportColumn> cols) {
		// Same condition as in getFinalSelects, so the element columns appear only when the rows
		// carry them.
		if (this.showdetail && !this.onlyShowSumRow) {
			createCostDetailColumns(cols);
		}
	}

	/**
	 * 创建成本要素字段
	 * 
	 * @param cols
	 */
	private void createCostDetailColumns(List<AbstractReportColumn> cols) {

		// Four text columns for element and subelement number and name, keyed exactly as in
		// getFinalSelects.
		ReportColumn costelementNum = new ReportColumn();
		costelementNum.setCaption(locale_costelementNum);
		costelementNum.setWidth(width);
		costelementNum.setFieldKey("costelementnumber");
		costelementNum.setFieldType("text");
		cols.add(costelementNum);
		
		ReportColumn costelementName = new ReportColumn();
		costelementName.setCaption(locale_costelementName);
		costelementName.setWidth(width);
		costelementName.setFieldKey("costelementname");
		costelementName.setFieldType("text");
		cols.add(costelementName);
		
		ReportColumn costsubelementNum = new ReportColumn();
		costsubelementNum.setCaption(locale_costsubelementNum);
		costsubelementNum.setWidth(width);
		costsubelementNum.setFieldKey("costsubelementnumber");
		costsubelementNum.setFieldType("text");
		cols.add(costsubelementNum);
		
		ReportColumn costsubelementName = new ReportColumn();
		costsubelementName.setCaption(locale_costsubelementName);
		costsubelementName.setWidth(width);
		costsubelementName.setFieldKey("costsubelementname");
		costsubelementName.setFieldType("text");
		cols.add(costsubelementName);
		

	}

	/**
	 * 创建数值型列
	 * 
	 * @param cols
	 * @param groupName
	 * @param fieldKey
	 */
	private void createDecimalColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {

		// The group key is the prefix, and the five children append qty, price, standardamount,
		// differamount and amount. Example: "periodin" yields periodinqty through periodinamount.
		ReportColumnGroup groupCol = new ReportColumnGroup();
		groupCol.setCaption(groupName);
		groupCol.setFieldKey(fieldKey);
		cols.add(groupCol);

		// 数量
		ReportColumn qty = new ReportColumn();
		qty.setCaption(locale_qty);
		qty.setWidth(width);
		qty.setFieldKey(fieldKey + "qty");
		qty.setFieldType("qty");
		// Quantities are formatted by the unit in baseunitid; the price and amount columns use
		// currencyid.
		qty.setMeasureUnitField("baseunitid");

		// 单价
		ReportColumn price = new ReportColumn();
		price.setCaption(locale_price);
		price.setWidth(width);
		price.setFieldKey(fieldKey + "price");
		price.setFieldType("price");
		price.setCurrencyField("currencyid");

		// 标准金额
		ReportColumn standardAmount = new ReportColumn();
		standardAmount.setCaption(locale_standardAmount);
		standardAmount.setWidth(width);
		standardAmount.setFieldKey(fieldKey + "standardamount");
		standardAmount.setFieldType("amount");
		standardAmount.setCurrencyField("currencyid");		

		// 差异金额
		ReportColumn differAmount = new ReportColumn();
		differAmount.setCaption(locale_differAmount);
		differAmount.setWidth(width);
		differAmount.setFieldKey(fieldKey + "differamount");
		differAmount.setFieldType("amount");
		differAmount.setCurrencyField("currencyid");
		
		// 实际金额
		ReportColumn actualAmount = new ReportColumn();
		actualAmount.setCaption(locale_actualAmount);
		actualAmount.setWidth(width);
		actualAmount.setFieldKey(fieldKey + "amount");
		actualAmount.setFieldType("amount");
		actualAmount.setCurrencyField("currencyid");

		// Child order sets the display order: quantity, price, standard, difference, actual.
		groupCol.getChildren().add(qty);
		groupCol.getChildren().add(price);
		groupCol.getChildren().add(standardAmount);
		groupCol.getChildren().add(differAmount);
		groupCol.getChildren().add(actualAmount);
	}

	/**
	 * 隐藏列
	 * 
	 * @param cols
	 */
	private void createHideColumns(List<AbstractReportColumn> cols) {

		// 基本单位
		ReportColumn baseUnitId = new ReportColumn();
		// Hidden columns carry the unit, currency, business entity and document id.
		// bizEntityObject and billId reuse the currency caption.
		baseUnitId.setCaption(locale_baseUnit);
		baseUnitId.setWidth(width);
		baseUnitId.setFieldKey("baseunitid");
		baseUnitId.setFieldType("unit");
		baseUnitId.setEntityId("bd_measureunits");
		baseUnitId.setHide(true);

		// 本位币
		ReportColumn currencyId = new ReportColumn();
		currencyId.setCaption(locale_currency);
		currencyId.setWidth(width);
		currencyId.setFieldKey("currencyid");
		currencyId.setFieldType("currency");
		currencyId.setEntityId("bd_currency");
		currencyId.setHide(true);

		// 业务实体类型
		ReportColumn bizEntityObject = new ReportColumn();
		bizEntityObject.setCaption(locale_currency);
		bizEntityObject.setWidth(width);
		bizEntityObject.setFieldKey("bizentityobject");
		bizEntityObject.setFieldType("text");
		bizEntityObject.setHide(true);

		// 单据ID
		ReportColumn billId = new ReportColumn();
		billId.setCaption(locale_currency);
		billId.setWidth(width);
		billId.setFieldKey("billid");
		billId.setFieldType("text");
		billId.setHide(true);

		// Added last, after the visible columns.
		cols.add(baseUnitId);
		cols.add(currencyId);
		cols.add(bizEntityObject);
		cols.add(billId);
	}

	/**
	 * 子要素明细数据分批查询
	 * 
	 * @param ids
	 * @param entityName
	 * @param selectFields
	 * @return
	 */
	private DataSet getDetailByBatch(Set<Object> ids, String entityName, String selectFields) {

		// Null or empty ids still run a query, using the always-false "1 != 1". The caller thus
		// gets an empty set with the requested columns for its joins.
		if (ids == null || ids.size() < 1) {
			QFilter qFilter = QFilter.of("1 != 1");
			return QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields,
					new QFilter[] { qFilter }, null);
		}

		// One query runs per batch of at most BATCH_SIZE ids, and the results are unioned.
		List<Set<Object>> balIdsArray = getBatchIdList(ids);
		DataSet detailDataSet = null;
		QFilter qFilter;
		DataSet currDetailDataSet;
		for (int arrayIndex = 0; arrayIndex < balIdsArray.size(); arrayIndex++) {
			qFilter = new QFilter("entryid", QCP.in, balIdsArray.get(arrayIndex));
			// 分批查询明细数据
			currDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields,
					new QFilter[] { qFilter }, null);
			if (detailDataSet == null) {
				detailDataSet = currDetailDataSet;
			} else {
				detailDataSet = detailDataSet.union(currDetailDataSet);
			}
		}

		// Falls back to an empty query result when no batch was produced.
		if (detailDataSet == null) {
			qFilter = QFilter.of("1 != 1");
			return QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields,
					new QFilter[] { qFilter }, null);
		} else {
			return detailDataSet;
		}
	}

	/**
	 * 分批获取ID
	 * 
	 * @param ids
	 * @return
	 */
	private List<Set<Object>> getBatchIdList(Set<Object> ids) {

		// A new set starts whenever index % BATCH_SIZE is 0, at ids 0, 100000, 200000 and so on.
		// The set's iteration order decides which ids share a batch.
		List<Set<Object>> balIdsArray = new ArrayList<>(16);
		long index = 0;
		Set<Object> balIds = null;
		for (Object id : ids) {
			if (index % BATCH_SIZE == 0) {
				balIds = new HashSet<>();
				balIdsArray.add(balIds);
			}
			// Index 0 always starts a set, so balIds is non-null from the first iteration onward.
			if (balIds != null) {
				balIds.add(id);
			}
			index++;
		}
		return balIdsArray;
	}
}
