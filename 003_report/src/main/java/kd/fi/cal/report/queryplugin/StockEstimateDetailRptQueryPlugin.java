package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 存货暂估入库明细表查询插件
 */
public class StockEstimateDetailRptQueryPlugin extends AbstractReportListDataPlugin {
	/**
	 * Used only in the catch block of query, which writes the failure text at info level and then
	 * rethrows the same exception.
	 */
	private static final Log logger = LogFactory.getLog(StockEstimateDetailRptQueryPlugin.class);
	/**
	 * Set by init from the query parameters; every filter and select builder below reads fields
	 * derived from it, so init must run before any of them.
	 */
	private FilterInfo filterInfo;// 过滤条件对象
	private DynamicObject filter_costAccount;// 成本核算体系
	private DynamicObject filter_startPeriod;// 开始期间
	private DynamicObject filter_endPeriod;// 结束期间
	/**
	 * Year times 100 plus period number, e.g. year 2023 period 5 gives 202305; QFilter.of
	 * conditions compare the same expression on period fields, so the range also works across a
	 * year end (202312 < 202401).
	 */
	private int filter_startPeriodNumber;// 开始期间
	private int filter_endPeriodNumber;// 结束期间
	/**
	 * Filled in init from bd_material for materialId; stays 0 when no material matches, and is
	 * written as the constant baseunitid of every row in single-material mode.
	 */
	private long baseUnitId;// 基本单位Id
	/**
	 * Built only when showPartition is false; at the end of unionToalDataSet it becomes a small
	 * in-memory dataset that gives each material row its own baseunitid.
	 */
	private Map<Long, Long> materialIdAndBaseUnitId;
	/**
	 * Written as the constant currencyid on every output row, so the price and amount columns
	 * created in createColumnCaption can take their currency from it.
	 */
	private long currencyId;// 币别Id
	private String filter_ownertype;// 货主类型
	/**
	 * Taken from one of three filter collections, chosen by filter_ownertype; it stays null when
	 * the owner type is empty or matches none of the three values.
	 */
	private DynamicObjectCollection filter_ownerFrom;// 货主从
	/**
	 * Matched with equality against the lot field; null or an empty string adds no lot condition.
	 */
	private String filter_mullot; // 批号
	private DynamicObjectCollection filter_trackNumber;// 序列号
	private DynamicObjectCollection filter_storageOrg;/* 库存组织 */
	private DynamicObjectCollection filter_warehouse;/* 仓库 */
	private DynamicObjectCollection filter_location;/* 仓位 */
	private DynamicObjectCollection filter_supplierFrom;/* 供应商从 */
	private DynamicObject filter_supplierTo;/* 供应商到 */
	private String filter_billno;/* 单据编号 */
	private DynamicObjectCollection filter_billtype;/* 单据类型 */
	/**
	 * When false, unionPeriodBalanceDataSet pads the data with every period of the range, so
	 * periods without any movement still get a row.
	 */
	private boolean filter_noShowZeroInOut;// 出入库为0时不显示
	/**
	 * True means the report covers only materialId; false means all of materialIds, with material
	 * added to nearly every select, grouping and join list below.
	 */
	private boolean showPartition;// 按物料展示
	/**
	 * Cache for the amount expression; built on the first call to
	 * getMaterialCostorProcessCostSelects and reused by every later query of this plugin instance.
	 */
	private String materialCostorProcessCostSelect = null;
	/**
	 * Stays null when the filter value is null or trims to empty; in that case getBaseFilter adds
	 * no discharge-type condition.
	 */
	private String[] filter_dischargeType;/* 放账确认单类型 */
	/**
	 * When true, getPeriodWriteoffDataSet also takes cost adjustment bills and standard cost
	 * difference bills into the write-off rows.
	 */
	private boolean filter_ContainAdjustBill;// 是否包含调成本单
	/**
	 * Upper bound for bookdate in the receipt and initial-bill filters, taken from the end date of
	 * the end period.
	 */
	private Date filter_endDate; /* 结束日期 */
	/**
	 * Lower bound for bookdate in the receipt filter and strict upper bound in the filters for
	 * balances before the window.
	 */
	private Date filter_startDate; /* 开始日期 */
	/**
	 * Parsed from the currentMaterialId filter item in init; used as the single material whenever
	 * showPartition is true.
	 */
	private long materialId;
	/**
	 * Only filled when showPartition is false; if it ends up empty, query returns the bare receipt
	 * rows and skips every later step.
	 */
	private List<Long> materialIds; /* 不按物料展示时，记录下所有的物料的id */
	/**
	 * Replaced in init by the set from ReportUtil; when the set is empty no warehouse-group
	 * condition is added to either base filter.
	 */
	private Set<Long> warehsGroupSet = new HashSet<>(8); /*仓库组*/


	/**
	 * 期间 入库
	 *
	 * @return
	 */
	private String getLocal_periodIn() {
		return ResManager.loadKDString("入库", "StockEstimateDetailRptQueryPlugin_0", "fi-cal-report");
	}

	/**
	 * Built once per plugin instance; used as the caption of the receipt column group in
	 * createColumnCaptions.
	 */
	private LocaleString local_periodIn = new LocaleString(getLocal_periodIn());// 期间
																				// 入库

	/**
	 * 已核销
	 *
	 * @return
	 */
	private String getLocal_periodWriteoff() {
		return ResManager.loadKDString("已核销", "StockEstimateDetailRptQueryPlugin_1", "fi-cal-report");
	}

	/**
	 * Caption of the written-off column group.
	 */
	private LocaleString local_periodWriteoff = new LocaleString(getLocal_periodWriteoff());

	/**
	 * 未核销
	 *
	 * @return
	 */
	private String getLocal_periodNotWriteoff() {
		return ResManager.loadKDString("未核销", "StockEstimateDetailRptQueryPlugin_2", "fi-cal-report");
	}

	/**
	 * Caption of the still-open column group.
	 */
	private LocaleString local_periodNotWriteoff = new LocaleString(getLocal_periodNotWriteoff());

	/**
	 * 结存
	 *
	 * @return
	 */
	private String getLocal_periodEnd() {
		return ResManager.loadKDString("结存", "StockEstimateDetailRptQueryPlugin_3", "fi-cal-report");
	}

	/**
	 * Caption of the balance column group whose field key prefix is periodbalance.
	 */
	private LocaleString local_periodEnd = new LocaleString(getLocal_periodEnd());

	/**
	 * 数量
	 *
	 * @return
	 */
	private String getLocal_qty() {
		return ResManager.loadKDString("数量", "StockEstimateDetailRptQueryPlugin_4", "fi-cal-report");
	}

	/**
	 * Caption shared by the quantity child column of all four column groups.
	 */
	private LocaleString local_qty = new LocaleString(getLocal_qty());

	/**
	 * 单价
	 *
	 * @return
	 */
	private String getLocal_price() {
		return ResManager.loadKDString("单价", "StockEstimateDetailRptQueryPlugin_5", "fi-cal-report");
	}

	/**
	 * Caption shared by the price child column of all four column groups.
	 */
	private LocaleString local_price = new LocaleString(getLocal_price());

	/**
	 * 金额
	 *
	 * @return
	 */
	private String getLocal_amount() {
		return ResManager.loadKDString("金额", "StockEstimateDetailRptQueryPlugin_6", "fi-cal-report");
	}

	/**
	 * Caption shared by the amount child column of all four column groups.
	 */
	private LocaleString local_amount = new LocaleString(getLocal_amount());


	/**
	 * 基本单位
	 *
	 * @return
	 */
	private String getLocal_baseUnit() {
		return ResManager.loadKDString("基本单位", "StockEstimateDetailRptQueryPlugin_7", "fi-cal-report");
	}

	/**
	 * Caption of the hidden baseunitid column added by createHideColumns.
	 */
	private LocaleString local_baseUnit = new LocaleString(getLocal_baseUnit());

	/**
	 * 币别
	 *
	 * @return
	 */
	private String getLocal_currency() {
		return ResManager.loadKDString("币别", "StockEstimateDetailRptQueryPlugin_8", "fi-cal-report");
	}

	/**
	 * Caption of the hidden currencyid column; createHideColumns also reuses it for the hidden
	 * bizentityobject and billid columns.
	 */
	private LocaleString local_currency = new LocaleString(getLocal_currency());

	/**
	 * Width given to every column this plugin creates.
	 */
	private static final LocaleString width = new LocaleString("100px");

	private String getLocale_assistProperty() {
		return ResManager.loadKDString("辅助属性", "StockEstimateDetailRptQueryPlugin_9", "fi-cal-report");
	}

	/**
	 * Caption of the flex column that shows the auxiliary properties.
	 */
	private LocaleString locale_assistProperty = new LocaleString(getLocale_assistProperty());

	/**
	 * Its text is compared with the captions of the existing columns in insertSelfDefinition to
	 * find where the material columns go.
	 */
	private String getLocale_slotName() {
		return ResManager.loadKDString("仓位名称", "StockEstimateDetailRptQueryPlugin_16", "fi-cal-report");
	}

	/**
	 * Caption of the hidden material number column inserted by insertSelfDefinition.
	 */
	private LocaleString locale_materialNo = new LocaleString(getLocale_materialNo());

	private String getLocale_materialNo() {
		return ResManager.loadKDString("物料编码", "StockEstimateDetailRptQueryPlugin_17", "fi-cal-report");
	}

	/**
	 * Caption of the hidden material name column.
	 */
	private LocaleString locale_materialName = new LocaleString(getLocale_materialName());

	private String getLocale_materialName() {
		return ResManager.loadKDString("物料名称", "StockEstimateDetailRptQueryPlugin_18", "fi-cal_report");
	}

	/**
	 * Caption of the hidden specification/model column.
	 */
	private LocaleString locale_materialModel = new LocaleString(getLocale_materialModel());

	private String getLocale_materialModel() {
		return ResManager.loadKDString("规格型号", "StockEstimateDetailRptQueryPlugin_19", "fi-cal-report");
	}

	/**
	 * Caption of the hidden unit column, filled from head_baseunit in multi-material mode.
	 */
	private LocaleString locale_materialUnit = new LocaleString(getLocale_materialUnit());

	private String getLocale_materialUnit() {
		return ResManager.loadKDString("计量单位", "StockEstimateDetailRptQueryPlugin_20", "fi-cal-report");
	}

	// 排序与分组字段，ordercol1/ordercol2 用于区分明细行与合计行
	private static String[] TOTALGROUP_ONE_MATERIAL = {"ordercol1", "year", "period", "ordercol2", "bookdate",
			"auditdate", "billnumber"};
	/**
	 * Final sort used by query. ordercol1 comes first, so the grand-total row (1) follows every
	 * other row (0); inside a period ordercol2 puts the opening row (0) before detail rows (1) and
	 * the subtotal (2). Example for 202305: opening row, then details by bookdate, auditdate and
	 * bill number, then the subtotal, then 202306, and the grand total last. The multi-material
	 * list sorts by material number and material inside each period.
	 */
	private static String[] TOTALGROUP_MULTI_MATERIAL = {"ordercol1", "year", "period", "head_materialnumber",
			"material", "ordercol2", "bookdate", "auditdate", "billnumber"};
	/**
	 * Grouping keys that turn the merged rows into one subtotal row per period (and per material
	 * in the multi list).
	 */
	private static String[] GROUPONE_ONE_MATERIAL = {"year", "period"};
	private static String[] GROUPONE_MULTI_MATERIAL = {"material", "year", "period"};
	/**
	 * Sort that places each period's opening row (ordercol2 0) directly before its subtotal
	 * (ordercol2 2), which the PreRowValue step over threeFirst relies on.
	 */
	private static String[] GROUPTHREE_ONE_MATERIAL = {"ordercol1", "year", "period", "ordercol2"};
	private static String[] GROUPTHREE_MULTI_MATERIAL = {"material", "ordercol1", "year", "period", "ordercol2"};
	/**
	 * Sort that places the grand-total row (ordercol1 1) after every subtotal row (ordercol1 0),
	 * so PreRowValue on the grand-total row sees the last subtotal.
	 */
	private static String[] GROUPFOUR_ONE_MATERIAL = {"ordercol1", "year", "period", "ordercol2"};
	private static String[] GROUPFOUR_MULTI_MATERIAL = {"ordercol1", "material", "year", "period", "ordercol2"};
	/**
	 * Descending order applied to the subtotal rows before they are unioned with the grand-total
	 * row and sorted again.
	 */
	private static String[] GROUPFOUR_ORDER_ONE_MATERIAL = {"year desc", "period desc"};
	private static String[] GROUPFOUR_ORDER_MULTI_MATERIAL = {"year desc", "material desc", "period desc"};
	/**
	 * Field names read from the bd_material join in multi-material mode; they match the keys of
	 * the four hidden columns added by insertSelfDefinition.
	 */
	private static String[] MATERIAL_FIELDS = {"head_materialnumber", "head_materialname", "head_baseunit",
			"head_model"};

	/**
	 * Grouping list returned by getStringArr("woGSA"), with material appended in multi-material
	 * mode.
	 */
	private static String[] WOGSA = {"writeoffperiod", "ownertype", "owner",
			"storageorgnumber", "storageorgname", "warehsgroupnumber", "warehsgroupname",
			"warehousenumber", "warehousename", "locationnumber", "locationname", "bizdate",
			"auditdate", "bookdate", "billnumber", "supplier", "biztype", "assist", "woqty", "woamount", "lot",
			"tracknumber"};
	/**
	 * Grouping keys in getPeriodNotWriteoffDataSet; allperiodid and entryid keep one row per
	 * receipt entry per period while write-offs are summed.
	 */
	private static String[] SUM_NOT_WRITEOffGSA = {"allperiodid", "year", "period", "entryid", "ownertype", "owner",
			"storageorgnumber", "storageorgname", "warehsgroupnumber", "warehsgroupname", "warehousenumber",
			"warehousename",
			"locationnumber", "locationname", "bizdate", "bookdate", "billnumber", "supplier",
			"biztype", "assist", "lot", "tracknumber"};
	/**
	 * Fields taken from the receipt side of the cross join with the period list in
	 * getPeriodNotWriteoffDataSet.
	 */
	private static String[] NOT_WRITEOFFIN = {"entryid", "inperiod", "writeoffendperiod", "inqty", "inamount",
				"ownertype", "owner", "storageorgnumber", "storageorgname", "warehsgroupnumber", "warehsgroupname",
				"warehousenumber", "warehousename","locationnumber", "locationname", "bizdate","auditdate",
				"bookdate", "billnumber", "supplier", "biztype", "assist", "lot", "tracknumber"};
	/**
	 * Fields taken from the cross-joined dataset when it is left-joined with the write-off rows.
	 */
	private static String[] NOT_WRITEOFFLEFT = {"allperiodid", "year", "period", "entryid", "inperiod", "inqty",
		"inamount", "ownertype", "owner", "storageorgnumber", "storageorgname", "warehsgroupnumber",
		"warehsgroupname", "warehousenumber", "warehousename", "locationnumber", "locationname", "bizdate",
		"auditdate", "bookdate", "billnumber", "supplier", "biztype", "assist", "lot", "tracknumber"};

	/**
	 * Entry point for the report data; each step below consumes the dataset produced by the step
	 * before it, so the order of calls matters.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object args) throws Throwable {
		try {

			// 为过滤条件的多个属性赋值
			init(param);

			// Receipts are queried first because in multi-material mode with no material ids they
			// alone are returned, without balance or total rows.
			DataSet periodInDataSet = getPeriodInDataSet();
			if (!this.showPartition && materialIds.isEmpty()) {
				return periodInDataSet;
			}
			DataSet periodWriteoffDataSet = getPeriodWriteoffDataSet();
			DataSet periodNotWriteoffDataSet = getPeriodNotWriteoffDataSet();
			// Merges receipts, write-offs and open amounts into detail rows that carry ordercol2 =
			// 1.
			DataSet dataSet = unionAllDataSet(periodInDataSet, periodWriteoffDataSet, periodNotWriteoffDataSet);

			// Adds one opening-balance row per period, the running balance and amounts from
			// initial bills.
			dataSet = unionPeriodBalanceDataSet(dataSet);

			// Appends one subtotal row per period and one grand-total row; these need the running
			// balances from the previous step.
			dataSet = unionToalDataSet(dataSet);

			String[] orderSelectFields;
			if (this.showPartition) {
				orderSelectFields = StockEstimateDetailRptQueryPlugin.TOTALGROUP_ONE_MATERIAL;
			} else {
				orderSelectFields = StockEstimateDetailRptQueryPlugin.TOTALGROUP_MULTI_MATERIAL;
			}
			dataSet = dataSet.orderBy(orderSelectFields);
			// Copies the owner value into an extra ownernumber field, so the same value is
			// available under both names.
			dataSet = dataSet.addField("owner", "ownernumber");
			return dataSet;
		} catch (Exception e) {
			// The message starts with a fixed prefix; for KDBizException only its message is
			// added, for other exceptions the message and then every stack frame on its own line.
			// After logging, the same exception is rethrown so the caller still sees it.
			StringBuilder sBuilder = new StringBuilder("stockDetailRpt=?");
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
			StockEstimateDetailRptQueryPlugin.logger.info(sBuilder.toString());
			throw e;
		}
	}

	/**
	 * 为过滤条件的多个属性赋值
	 *
	 * @param param 报表查询参数
	 */
	private void init(ReportQueryParam param) {
		// 初始化各个过滤条件属性
		this.filterInfo = param.getFilter();
		this.filter_costAccount = filterInfo.getDynamicObject("costaccount");/* 成本核算体系 */
		this.filter_startPeriod = filterInfo.getDynamicObject("startperiod");/* 开始期间 */
		this.filter_endPeriod = filterInfo.getDynamicObject("endperiod");/* 结束期间 */
		// Gives a number such as 202305 for year 2023, period 5; the end period is converted the
		// same way.
		this.filter_startPeriodNumber = this.filter_startPeriod.getInt("periodyear") * 100
				+ this.filter_startPeriod.getInt("periodnumber");
		this.filter_endPeriodNumber = this.filter_endPeriod.getInt("periodyear") * 100
				+ this.filter_endPeriod.getInt("periodnumber");
		// 期初余额时需要这两个字段（开始日期和结束日期）
		this.filter_startDate = this.filter_startPeriod.getDate("begindate");
		// Together with the start date this bounds bookdate; the window therefore runs from the
		// first day of the start period to the last day of the end period.
		this.filter_endDate = this.filter_endPeriod.getDate("enddate");
		Object filterInfoValue = filterInfo.getFilterItem("currentMaterialId").getValue();
		// The filter item value must be a non-null numeric string; the cast and Long.parseLong
		// throw otherwise, which the catch in query logs and rethrows.
		this.materialId = Long.parseLong((String) filterInfoValue);

		DynamicObjectCollection materialColl = QueryServiceHelper.query("bd_material", "baseunit.id",
				new QFilter("id", "=", this.materialId).toArray());
		// If the material is not found, baseUnitId keeps its default 0.
		if (materialColl.size() > 0) {
			this.baseUnitId = materialColl.get(0).getLong("baseunit.id");// 基本单位Id
		}

		// Read from the localcurrency filter object; a null object here makes getLong throw.
		this.currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");// 本位币Id
		this.filter_mullot = filterInfo.getString("mullot");/* 批号 */
		this.filter_trackNumber = filterInfo.getDynamicObjectCollection("multracknum");/* 序列号 */
		// The owner type decides which of the three owner collections is read;
		// ReportUtil.getOwnerFilter later gets both values.
		this.filter_ownertype = (String) this.filterInfo.getValue("ownertypehead");/* 货主类型 */
		if (StringUtils.isNotEmpty(this.filter_ownertype)) {/* 货主从 */
			if ("bos_org".equals(this.filter_ownertype)) {
				this.filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
			} else if ("bd_supplier".equals(this.filter_ownertype)) {
				this.filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
			} else if ("bd_customer".equals(this.filter_ownertype)) {
				this.filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
			}
		}
		this.filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");/* 库存组织 */
		this.warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
		this.filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");/* 仓库 */
		this.filter_location = filterInfo.getDynamicObjectCollection("mullocation");/* 仓位 */
		this.filter_supplierFrom = filterInfo.getDynamicObjectCollection("mulsupplier");/* 供应商从 */
		this.filter_supplierTo = filterInfo.getDynamicObject("supplierto");/* 供应商到 */
		this.filter_billno = filterInfo.getString("billno");/* 单据编号 */
		this.filter_billtype = filterInfo.getDynamicObjectCollection("mulbilltype");/* 单据类型 */
		this.filter_noShowZeroInOut = filterInfo.getBoolean("noshowzeroinout");/* 出入库为0时不显示 */
		this.filter_ContainAdjustBill = filterInfo.getBoolean("containadjustbill");// 是否包含调成本单

		String dischargeType = filterInfo.getString("muldischargetype");/* 放账确认单类型 */
		// The value is passed through CommonUtils.trimComma both for the emptiness test and before
		// the split, so a value that trims to empty leaves filter_dischargeType null.
		if (dischargeType != null && !"".equals(CommonUtils.trimComma(dischargeType))) {
			this.filter_dischargeType = CommonUtils.trimComma(dischargeType).split(",");
		}
		this.showPartition = filterInfo.getBoolean("showpartition"); //按物料展示
		if (!this.showPartition) { // 取出所有物料的id，方便等下使用
			Object filterInfoValues = filterInfo.getFilterItem("materialIds").getValue();
			this.materialIds = new ArrayList<>(16);
			// The ids come as one comma-separated string; a null value gives an empty list.
			String[] materialIdsString = filterInfoValues == null ? null : ((String) filterInfoValues).split(",");
			if (materialIdsString != null) {
				for (String materialId : materialIdsString) {
					// Empty pieces are skipped, e.g. "101,,102" yields ids 101 and 102; a
					// non-numeric piece makes Long.valueOf throw.
					if (materialId != null && materialId.length() != 0) {
						this.materialIds.add(Long.valueOf(materialId));
					}
				}
			}

			this.materialIdAndBaseUnitId = new HashMap<>(16);
			// One query loads the base unit of every listed material, keyed by material id.
			DynamicObjectCollection materialColls = QueryServiceHelper.query("bd_material", "id,baseunit.id",
					new QFilter("id", "in", this.materialIds).toArray());
			for (DynamicObject material : materialColls) {
				if (material != null) {
					this.materialIdAndBaseUnitId.put(material.getLong("id"), material.getLong("baseunit.id"));
				}
			}

		}
	}

	/**
	 * Plain concatenation; callers pass the leading comma themselves, e.g. ",material".
	 */
	private String addField(String select, String append) {
		StringBuilder sb = new StringBuilder(select);
		return sb.append(append).toString();
	}

    /**
     * Copies into a new array one element longer and puts the field at the end, so the shared
     * static field lists are never modified; e.g. a 22-element list becomes 23 elements with
     * material last.
     */
    private String[] addField(String[] selects, String field) {
		String[] container = new String[selects.length + 1];
		System.arraycopy(selects, 0, container, 0, selects.length);
		container[container.length - 1] = field;
        return container;
	}


	/**
	 * 获得 期间 入库
	 *
	 * @return
	 */
	private DataSet getPeriodInDataSet() {
		// 设置过滤条件
		QFilter q = getPeriodInFilter();
		// 查询
		DataSet periodInDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				getPeriodInSelects(), q.toArray(), null);
		// 分组求和，auditdate取最小值
		return periodInDataSet.groupBy(getFinalSelects("base").split(",")).sum("periodinqty").sum("periodinamount")
				.min("auditdate").finish()
				.select(getFinalSelects("base") + ",auditdate," + getFinalSelects("periodin"));
	}

	/**
	 * 期间 入库 过滤条件
	 *
	 * @return
	 */
	private QFilter getPeriodInFilter() {
		// Receipts are records whose bookdate and accounting period both fall inside the window.
		QFilter q = this.getBaseFilter();
		q.and("bookdate", "<=", this.filter_endDate);
		q.and("bookdate", ">=", this.filter_startDate);
		// Split-created records are the write-off pieces that getPeriodNotWriteoffDataSet links
		// back to their source entry through ancestorentryid; leaving them out counts each receipt
		// once.
		q.and("issplitcreate", "=", false);
		q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", this.filter_startPeriodNumber));
		q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", this.filter_endPeriodNumber));
		// Initial bills are excluded here and added separately through getInitDataSet into the
		// balance.
		q.and("isinitbill", "=", false);
		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		// Only records with billstatus C count; every other cost-record query in this plugin uses
		// the same condition.
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		q.and(billStatusf);

		return q;
	}

	/**
	 * 期间 入库 查询的字段
	 *
	 * @return
	 */
	private String getPeriodInSelects() {
		// The aliases must match the names in getFinalSelects("base") and "periodin", because the
		// caller groups and selects by those names.
		String s = "period.periodyear as year, period.periodnumber as period, entry.ownertype as ownertype, entry.owner as owner, "
				+ "storageorgunit.number as storageorgnumber, storageorgunit.name as storageorgname, entry.warehouse.group.number as warehsgroupnumber, entry.warehouse.group.name as warehsgroupname, "
				+ "entry.warehouse.number as warehousenumber, entry.warehouse.name as warehousename, entry.location.number as locationnumber, "
				+ "entry.location.name as locationname, bizdate,auditdate,bookdate, billnumber, supplier, billtype.name as biztype, entry.assist as assist, "
				+ "entry.baseqty as periodinqty," + getMaterialCostorProcessCostSelects()
				+ " as periodinamount, entry.lot as lot, entry.tracknumber as tracknumber";
			// In multi-material mode the material id is added so grouping by the "base" list,
			// which then includes material, can find it.
			if (!this.showPartition) {
				s = this.addField(s, ",entry.material as material");
			}
			return s;
	}

	/**
	 * 金额取值表达式：业务对象属于设置中的ominbiztype时取加工成本，否则取材料成本
	 *
	 * @return
	 */
	private String getMaterialCostorProcessCostSelects() {
		// The setting is read only on the first call; later calls in the same instance return the
		// cached expression.
		if (materialCostorProcessCostSelect == null) {
			DynamicObject setting = CommonSettingHelper.getSettingObj();
			DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
			Set<String> set = new HashSet<>();
			for (DynamicObject bizobject : ominBizobjects) {
				// Each configured outsourcing business object id is wrapped in single quotes for
				// an IN list; ids X and Y give "case when bizentityobject in ('X','Y') then
				// entry.processcost else entry.materialcost end".
				set.add("'" + (String) bizobject.getDynamicObject("fbasedataid").getPkValue() + "'");
			}
			// With no outsourcing types configured, every amount is taken from the material cost.
			if (set.isEmpty()) {
				materialCostorProcessCostSelect = "entry.materialcost";
			} else {
				materialCostorProcessCostSelect = "case when bizentityobject in (" + String.join(",", set) + ") then entry.processcost else entry.materialcost end";
			}
		}
		return materialCostorProcessCostSelect;
	}

	/**
	 * 获得 期间 已核销
	 *
	 * @return
	 */
	private DataSet getPeriodWriteoffDataSet() {
		// 设置过滤条件
		QFilter q = this.getPeriodWriteoffFilter();
		// 查询
		DataSet periodWriteoffDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				getPeriodWriteoffSelects(), q.toArray(), null);
		// Adjustment bills have no quantity; they are unioned into the write-off rows before
		// grouping.
		if (this.filter_ContainAdjustBill) {
			// 获取调成本单，并集
			QFilter costadjustBaseFilter = this.getCostAdjustBaseFilter(false);
			// 获取标准成本调整单，并集
			QFilter stdCostAdjustBaseFilter = this.getCostAdjustBaseFilter(true);

			// Cost adjustment bills use getCostAdjustBaseFilter(false), which leaves out entries
			// whose account type is standard cost.
			DataSet costAdjustDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"cal_costadjustbill", getCostAdjustSelect(), costadjustBaseFilter.toArray(), null);

			// Standard cost difference bills use getCostAdjustBaseFilter(true), so entries of the
			// standard cost account type are kept for them.
			DataSet diffBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"cal_stdcostdiffbill", getCostAdjustSelect(), stdCostAdjustBaseFilter.toArray(), null);

			// 并集
			periodWriteoffDataSet = periodWriteoffDataSet.union(costAdjustDataSet).union(diffBillDataSet);
		}
		// 分组求和，auditdate取最小值
		return periodWriteoffDataSet.groupBy(getFinalSelects("base").split(",")).sum("periodinqty")
				.sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount").min("auditdate").finish()
				.select(getFinalSelects("base") + ",auditdate," + getFinalSelects("periodwriteoff"));
	}

	/**
	 * 获取调成本单Select
	 *
	 * @return
	 */
	private String getCostAdjustSelect() {
		// The adjusted amount goes into both periodinamount and periodwriteoffamount with zero
		// quantities; e.g. an adjustment of 12 adds 12 to receipts and 12 to write-offs, so the
		// running balance (previous + in - written off) does not change.
		String s = "id,period.periodyear as year, period.periodnumber as period, entryentity.ownertype as ownertype, entryentity.owner as owner,"
				+ "entryentity.storageorgunit.number as storageorgnumber, entryentity.storageorgunit.name as storageorgname, entryentity.warehouse.group.number as warehsgroupnumber, entryentity.warehouse.group.name as warehsgroupname, "
				+ "entryentity.warehouse.number as warehousenumber, entryentity.warehouse.name as warehousename, entryentity.location.number as locationnumber, "
				+ "entryentity.location.name as locationname, bizdate,auditdate,bookdate, billno as billnumber, custsupplier, billtype.name as biztype, entryentity.assist as assist, "
				+ "0 as periodinqty,entryentity.adjustamt as periodinamount,0 as periodwriteoffqty,entryentity.adjustamt as periodwriteoffamount, entryentity.lot as lot, entryentity.tracknumber as tracknumber";
				// In multi-material mode the material is added so adjustment rows group by the
				// same keys as cost records.
				if (!this.showPartition) {
					s = this.addField(s, ",entryentity.material as material");
				}
			return s;
	}

	/**
	 * 获得 调整单据的基础过滤条件
	 *
	 * @return
	 */
	private QFilter getCostAdjustBaseFilter(boolean isStdCostAdjust) {

		// Mirrors getBaseFilter but on the entry fields of the adjustment bills, which sit under
		// entryentity instead of entry.
		QFilter q = new QFilter("costaccount", "=", this.filter_costAccount.getPkValue());
		if (this.showPartition) {
			q.and("entryentity.material", "=", this.materialId);
		} else {
			q.and("entryentity.material", "in", this.materialIds);
		}
		// Lot is matched only when a non-empty lot string was given.
		if (this.filter_mullot != null && !this.filter_mullot.equals("")) {
			q.and("entryentity.lot", "=", this.filter_mullot);
		}

		// Track numbers are matched by their primary keys; an empty collection gives an IN with no
		// values.
		if (this.filter_trackNumber != null) { /*序列号*/
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_trackNumber) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.tracknumber", "in", set);
		}

		// 货主包含货主类型
		ReportUtil.getOwnerFilter(q, this.filter_ownertype, this.filter_ownerFrom, "cal_costadjustbill");

		// 库存组织
		if (this.filter_storageOrg != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_storageOrg) {
				set.add(info.getPkValue());
			}
			// Unlike the cost-record filter, the storage organization is read from each adjustment
			// entry.
			q.and("entryentity.storageorgunit", "in", set);
		}
		
		// 仓库组
		if(!this.warehsGroupSet.isEmpty()) {
			q.and("entryentity.warehouse.group", "in", this.warehsGroupSet);
		}

		// 仓库
		if (this.filter_warehouse != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_warehouse) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.warehouse", "in", set);
		}
		// 仓位
		if (this.filter_location != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_location) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.location", "in", set);
		}

		// Supplier ids are resolved by ReportUtil from the selected suppliers and compared with
		// custsupplier.
		if (this.filter_supplierFrom != null) {/* 供应商从 */
			q.and("custsupplier", "in",
					ReportUtil.getBasedateIdsFromDyColNumers(this.filter_supplierFrom, "bd_supplier"));
		}

		// Bill numbers are matched as a prefix on the inventory bill number of the entry, e.g.
		// "PO01" also matches "PO0123"; getBaseFilter instead uses equality on billnumber.
		if (this.filter_billno.length() >= 1) {/* 单据编号 */
			q.and("entryentity.invbillnum", "like", this.filter_billno + "%");
		}
		if (this.filter_billtype != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject billtype : this.filter_billtype) {
				set.add(billtype.getPkValue());
			}
			// Bill types are compared with the form id of the adjustment bill's type.
			q.and("billtype.billformid", "in", set);
		}
		q.and("biztype", "=", "A");
		q.and("createtype", "in", new String[]{"B", "U"});
		// The adjustment must belong to an accounting period between the start and end period
		// numbers.
		q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", this.filter_startPeriodNumber));
		q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", this.filter_endPeriodNumber));
		// Only the cost adjustment query passes false; the standard cost difference query passes
		// true and skips this condition.
		if (!isStdCostAdjust) {
			q.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
		}

		return q;
	}

	/**
	 * 期间 已核销 过滤条件
	 *
	 * @return
	 */
	private QFilter getPeriodWriteoffFilter() {
		// Write-offs are placed in the period they were written off in, not the period they were
		// booked in.
		QFilter q = this.getBaseFilter();
		// Only records with writeoffstatus A count as written off.
		q.and("writeoffstatus", "=", "A");
		q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber >= ?",
				this.filter_startPeriodNumber));
		q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber <= ?", this.filter_endPeriodNumber));

		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		q.and(billStatusf);
		return q;
	}

	/**
	 * 期间 已核销 查询的字段
	 *
	 * @return
	 */
	private String getPeriodWriteoffSelects() {
		// year and period come from writeoffperiod so each row falls into its write-off period;
		// the receipt quantity is zero and the write-off values take the cost expression.
		String s = "id,writeoffperiod.periodyear as year, writeoffperiod.periodnumber as period, entry.ownertype as ownertype, entry.owner as owner,"
				+ "storageorgunit.number as storageorgnumber, storageorgunit.name as storageorgname, entry.warehouse.group.number as warehsgroupnumber, entry.warehouse.group.name as warehsgroupname, "
				+ "entry.warehouse.number as warehousenumber, entry.warehouse.name as warehousename, entry.location.number as locationnumber, "
				+ "entry.location.name as locationname, bizdate,auditdate,bookdate, billnumber, supplier, billtype.name as biztype, entry.assist as assist, "
				+ "0 as periodinqty,0 as periodinamount,entry.baseqty as periodwriteoffqty,"
				+ getMaterialCostorProcessCostSelects()
				+ " as periodwriteoffamount, entry.lot as lot, entry.tracknumber as tracknumber";
			// In multi-material mode the material is added for the shared grouping keys.
			if (!this.showPartition) {
				s = this.addField(s, ",entry.material as material");
			}
			return s;
	}

	/**
	 * 获得 期间 未核销
	 *
	 * @return
	 */
	private DataSet getPeriodNotWriteoffDataSet() {
		// The same base conditions are added to both the receipt-entry and the write-off queries
		// below.
		QFilter baseFilter = this.getBaseFilter();

		// In计算
		QFilter inFilter = new QFilter("writeoffperiod", "<=", this.filter_endPeriod.getPkValue());
		inFilter.and("issplitcreate", "=", false);
		inFilter.and(new QFilter("writeoffendperiod", "=", 0).or("writeoffendperiod", ">", this.filter_startPeriod.getPkValue()));
		inFilter.and(baseFilter);
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		inFilter.and(billStatusf);
		DataSet inDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", this.getInSelect(),
				inFilter.toArray(), null);

		// A copy is iterated to collect the entry ids, so inDS itself stays available for the
		// cross join below.
		DataSet inDSCopy = inDS.copy();
		Set<Long> ancestorentryidSet = new HashSet<>(16);
		for (Row row : inDSCopy) {
			ancestorentryidSet.add(row.getLong("entryid"));
		}

		// 核销计算
		QFilter woFilter = new QFilter("writeoffstatus", "=", "A");
		woFilter.and("issplitcreate", "=", true);
		woFilter.and("entry.ancestorentryid", "in", ancestorentryidSet);
		woFilter.and(baseFilter);
		woFilter.and("writeoffperiod", "<=", this.filter_endPeriod.getPkValue());
		woFilter.and(billStatusf);
		DataSet woDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", this.getWOSelect(),
				woFilter.toArray(), null);

		// 获取内部期间(allperiod)
		DataSet periodDS = this.getPeriodDataSet();
		// Every receipt entry is paired with every period, keeping periods from its own period
		// onward and, when writeoffendperiod is set, before that period. Example: an entry of
		// period P1 with writeoffendperiod 0 in a window P1..P3 yields three rows, one for each
		// period.
		DataSet ds = periodDS
				.join(inDS, JoinType.CROSS)
				.select(new String[]{"allperiodid", "year", "period"}, this.getStringArr("NotWriteOffIn"))
				.finish().where("inperiod <= allperiodid and (writeoffendperiod = 0 or writeoffendperiod > allperiodid)");
		// Two branches are unioned: the first keeps each entry-period pair with zero write-off, so
		// a pair survives even when all its write-offs come later; the second adds each write-off
		// made in or before that period, with null values turned into 0.
		ds = ds.select(getFinalSelects("periodnotwoAddzero"))
				.union(ds.join(woDS, JoinType.LEFT).on("entryid", "subentryid")
						.select(this.getStringArr("NotWriteOffLeft"), new String[] {
								"writeoffperiod", "woqty", "woamount" })
						.finish().where("writeoffperiod = null or writeoffperiod <= allperiodid")
						.select(getFinalSelects("periodnotwonull2zero")));
		// Each pair repeats the same receipt values in every row, so max keeps them once while
		// write-offs are summed. Example: receipt 10 for 100, with 4 for 40 written off in P2: P1
		// shows 10/100 open, P2 and P3 show 6/60. Pairs with nothing left open are dropped.
		ds = ds.groupBy(this.getStringArr("sumNotWriteOffGSA")).max("inqty").max("inamount").sum("woqty")
				.sum("woamount").min("auditdate").finish()
				.select(getFinalSelects("base") + ",auditdate," + getFinalSelects("periodnotwriteoff"))
				.where("periodnotwriteoffqty <> 0 or periodnotwriteoffamount <> 0");

		return ds;
	}

	/**
	 * 核销计算 查询的字段
	 *
	 * @return
	 */
	private String getWOSelect() {
		// subentryid holds the source entry id, so the left join in getPeriodNotWriteoffDataSet
		// can match it with entryid.
		String s = "entry.ancestorentryid as subentryid,writeoffperiod,entry.baseqty as woqty," + getMaterialCostorProcessCostSelects() + " as woamount";
			if (!this.showPartition) {
				s = this.addField(s, ",entry.material as material");
			}
			return s;
	}

	/**
	 * In计算 查询的字段
	 *
	 * @return
	 */
	private String getInSelect() {
		// period and writeoffendperiod are read as raw ids because they are compared with
		// allperiodid after the cross join.
		String s = "entry.id as entryid,period as inperiod,writeoffendperiod,"
				+ "entry.ownertype as ownertype, entry.owner as owner, "
				+ "storageorgunit.number as storageorgnumber,storageorgunit.name as storageorgname, "
				+ "entry.warehouse.group.number as warehsgroupnumber, entry.warehouse.group.name as warehsgroupname, "
				+ "entry.warehouse.number as warehousenumber,entry.warehouse.name as warehousename, "
				+ "entry.location.number as locationnumber,entry.location.name as locationname, "
				+ "bizdate,auditdate,bookdate,billnumber,supplier,billtype.name as biztype, "
				+ "entry.assist as assist, entry.baseqty as inqty," + getMaterialCostorProcessCostSelects() + " as inamount, entry.lot as lot, entry.tracknumber as tracknumber";
				// In multi-material mode the material is carried so the later grouping can key on
				// it.
				if (!this.showPartition) {
					s = this.addField(s, ",entry.material as material");
				}
				return s;
	}

	/**
	 * 一次性union所有计算得到的dataset
	 *
	 * @return
	 */
	private DataSet unionAllDataSet(DataSet periodInDataSet, DataSet periodWriteoffDataSet,
			DataSet periodNotWriteoffDataSet) {
		// Grouping again by the "base" keys merges a bill that shows up in more than one of the
		// three sets into one row. calall computes prices with a zero/null guard: amount 150 for
		// quantity 3 gives 50, quantity 0 gives price 0.
		DataSet dataSet = periodInDataSet.union(periodWriteoffDataSet).union(periodNotWriteoffDataSet)
				.groupBy(getFinalSelects("base").split(",")).sum("periodinqty").sum("periodinamount")
				.sum("periodwriteoffqty").sum("periodwriteoffamount").sum("periodnotwriteoffqty")
				.sum("periodnotwriteoffamount").min("auditdate").finish()
				.select((getFinalSelects("base") + ",auditdate," + getFinalSelects("calall")).split(","));// 计算单价
		// Puts the fields into the "all" order, the same order used by the opening-balance rows
		// unioned with these rows later.
		dataSet = dataSet.select(getFinalSelects("all"));// 给字段排序
		// Every merged row becomes a detail row with ordercol2 = 1.
		return dataSet.addField("1", "ordercol2");
	}

	/**
	 * Adds the opening-balance rows and running balances to the detail rows, folds in initial
	 * bills, and drops opening rows of periods that have neither movement nor balance.
	 */
	private DataSet unionPeriodBalanceDataSet(DataSet dataSet) {
		// 计算期初期余
		DataSet beforePeriodDataSet = this.getBeforePeriodDataSet();
		// The period list is left-joined with the data so each period appears; any row whose
		// ordercol2 is not 1 becomes an opening-balance placeholder with zero amounts and
		// ordercol2 0.
		if (!this.filter_noShowZeroInOut) {// 如果包含出入库为0的记录，保持自然月
			String selectFields = "ownertype,owner,storageorgnumber, storageorgname,warehsgroupnumber,warehsgroupname, warehousenumber, " +
					"warehousename, locationnumber, locationname, bizdate,auditdate,bookdate, billnumber, supplier, biztype, assist, lot,tracknumber," +
					"periodinqty, periodinprice, periodinamount, periodwriteoffqty, periodwriteoffprice, periodwriteoffamount, periodnotwriteoffqty, " +
					"periodnotwriteoffprice, periodnotwriteoffamount, ordercol2";
			if (!this.showPartition) {// 不按物料展示时需要加上material字段
				selectFields = this.addField(selectFields, ",material");
			}
			DataSet periodDataSet = this.getPeriodDataSet();// 生成以年级期间为基础的数据集
			dataSet = periodDataSet.join(dataSet, JoinType.LEFT).on("year", "year").on("period", "period")
					.select(new String[] {"year", "period" }, selectFields.split(","))
					.finish().select(getFinalSelects("allandbeforeperiod"));
		}

		// Caption written into the biztype field of the opening-balance rows added below.
		String s = ResManager.loadKDString("期初余额", "StockEstimateDetailRptQueryPlugin_10", "fi-cal-report");

		// -------------------------添加期初余额行-------------------------
		if (this.showPartition) {// 按物料展示时，不含material字段

			// For each period with at least one non-zero quantity or amount, a zero-valued opening
			// row with ordercol2 = 0 is added next to the detail rows.
			dataSet = dataSet.union(dataSet
					.where("periodinamount <> 0 or periodwriteoffamount <>0 or periodnotwriteoffamount<>0 or periodinqty <> 0 or periodwriteoffqty <>0 or periodnotwriteoffqty<>0")
					.groupBy(new String[] {"year", "period" }).finish()// 分组
					.select(("year,period,null as ownertype, 0 as owner, null as storageorgnumber,"
							+ "null as storageorgname,null as warehsgroupnumber,null as warehsgroupname,null as warehousenumber,null as warehousename,"
							+ "null as locationnumber,null as locationname,null as bizdate,null as auditdate,null as bookdate, "
							+ "null as billnumber, null as supplier, '" + s + "' as biztype, null as assist, null as lot,null as tracknumber,"
							+ "0 as periodinqty,0 as periodinprice,0 as periodinamount,"
							+ "0 as periodwriteoffqty,0 as periodwriteoffprice,0 as periodwriteoffamount,"
							+ "0 as periodnotwriteoffqty,0 as periodnotwriteoffprice,0 as periodnotwriteoffamount, 0 as ordercol2").split(",")));

			// Joining on ordercol2 gives the opening balance only to rows with ordercol2 0; detail
			// rows get null, which allandbalancenonull turns into 0.
			dataSet = dataSet.join(beforePeriodDataSet, JoinType.LEFT).on("ordercol2", "ordercol2")
					.select((getFinalSelects("all") + ",ordercol2")
							.split(","), new String[] {"periodbalanceqty", "periodbalanceamount" })
					.finish().select(getFinalSelects("allandbalancenonull"));

		} else { // 多物料时，需要把物料作为关联条件

			// Same as the single-material branch, but opening rows are made per period and
			// material so each material gets its own balance.
			dataSet = dataSet.union(dataSet
					.where("periodinamount <> 0 or periodwriteoffamount <>0 or periodnotwriteoffamount<>0 or periodinqty <> 0 or periodwriteoffqty <>0 or periodnotwriteoffqty<>0")
					.groupBy(new String[] {"year", "period", "material" }).finish()// 分组，把material作为关联条件
					.select(("year,period,null as ownertype, 0 as owner, null as storageorgnumber,"
							+ "null as storageorgname,null as warehsgroupnumber,null as warehsgroupname,null as warehousenumber,null as warehousename,"
							+ "null as locationnumber,null as locationname,null as bizdate,null as auditdate,null as bookdate, "
							+ "null as billnumber, null as supplier, '" + s + "' as biztype, null as assist, null as lot,null as tracknumber, "
							+ "0 as periodinqty,0 as periodinprice,0 as periodinamount,"
							+ "0 as periodwriteoffqty,0 as periodwriteoffprice,0 as periodwriteoffamount,"
							+ "0 as periodnotwriteoffqty,0 as periodnotwriteoffprice,0 as periodnotwriteoffamount, 0 as ordercol2," + "material")
									.split(",")));

			// The opening balance is also matched by material, so each material's opening rows get
			// that material's own balance.
			dataSet = dataSet.join(beforePeriodDataSet, JoinType.LEFT).on("ordercol2", "ordercol2")
					.on("material", "material").select((getFinalSelects("all") + ",ordercol2")
							.split(","), new String[] {"periodbalanceqty", "periodbalanceamount" })
					.finish().select(getFinalSelects("allandbalancenonull"));
		}
		// -------------------------添加完成-------------------------

		if (this.showPartition) { // 给 期初，期末等字段排序 （按物料展示）
			// Rows are ordered period by period with the opening row before the details, and each
			// row's balance becomes the previous balance plus receipts minus write-offs; the first
			// row keeps its own value. Example: opening 100, then a receipt of 20 and a write-off
			// of 5 give 100, 120 and 115. Every row here gets ordercol1 = 0.
			dataSet = dataSet.orderBy(
					new String[]{"year", "period", "ordercol2", "bookdate","auditdate", "billnumber"})// 给每个期间加期初余额
					.select((getFinalSelects("all") // 给字段排序
							+ ",case when PreRowValue(periodbalanceqty)=null then periodbalanceqty "
							+ "else PreRowValue(periodbalanceqty) + periodinqty- periodwriteoffqty end as periodbalanceqty, "
							+ "case when PreRowValue(periodbalanceamount)=null then periodbalanceamount else "
							+ "PreRowValue(periodbalanceamount)+ periodinamount-periodwriteoffamount end as periodbalanceamount,"
							+ "ordercol2,0 as ordercol1")
							.split(","));
		} else { // 给 期初，期末等字段排序（物料间）
			// Same running balance, but it restarts whenever the material changes, so each
			// material begins from its own opening value.
			dataSet = dataSet.orderBy(
					new String[]{"material", "year", "period", "ordercol2",
							"bookdate", "auditdate", "billnumber"
					}) // 给每个期间加期初余额
					.select((getFinalSelects("all") // 给字段排序
							+ ",case when PreRowValue(material) = material and PreRowValue(periodbalanceqty) != null "
							+ "then PreRowValue(periodbalanceqty) + periodinqty- periodwriteoffqty else periodbalanceqty end as periodbalanceqty, "
							+ "case when PreRowValue(material) = material and PreRowValue(periodbalanceamount) != null "
							+ "then PreRowValue(periodbalanceamount)+ periodinamount-periodwriteoffamount else periodbalanceamount end as periodbalanceamount,"
							+ "ordercol2,0 as ordercol1")
							.split(","));
		}
		// -------------------------加上之前的余额-------------------------
		DataSet initInDataSet = this.getInitDataSet();
		if (this.showPartition) {
			// Initial-bill quantities and amounts are added only to rows at or after the initial
			// bill's period; rows without a match get 0. Example: an initial bill of 50 in 202303
			// adds nothing to rows of 202302 and 50 to rows of 202304.
			dataSet = dataSet
					.join(initInDataSet, JoinType.LEFT).on("ordercol1", "ordercol1") // 初始期，给期初余额准备
					.select(
							(getFinalSelects("all")
									+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1")
									.split(","),
							new String[] {"year as rYear", "period as rPeriod", "initqty", "initamount"})
					.finish()
					.select(getFinalSelects("all")
							+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1,"
							+ "case when rYear = null then 0 else rYear end as rYear, "
							+ "case when rPeriod = null then 0 else rPeriod end as rPeriod,"
							+ "case when initqty = null then 0 else initqty end as initqty, "
							+ "case when initamount = null then 0 else initamount end as initamount")
					.select(getFinalSelects("all")
							+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1,rYear,rPeriod,"
							+ "case when year*100+period >= rYear*100+rPeriod then initqty else 0 end as initqty, "
							+ "case when year*100+period >= rYear*100+rPeriod then initamount else 0 end as initamount");
		} else {
			// Same as the single-material branch, with the initial bills also matched by material.
			dataSet = dataSet.join(initInDataSet, JoinType.LEFT).on("ordercol1", "ordercol1").on("material", "material") // 初始期，给期初余额准备
					.select((getFinalSelects("all")
							+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1")
									.split(","), new String[] {"year as rYear", "period as rPeriod", "initqty", "initamount" })
					.finish()
					.select(getFinalSelects("all")
							+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1,"
							+ "case when rYear = null then 0 else rYear end as rYear, "
							+ "case when rPeriod = null then 0 else rPeriod end as rPeriod,"
							+ "case when initqty = null then 0 else initqty end as initqty, "
							+ "case when initamount = null then 0 else initamount end as initamount")
					.select(getFinalSelects("all")
							+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1,rYear,rPeriod,"
							+ "case when year*100+period >= rYear*100+rPeriod then initqty else 0 end as initqty, "
							+ "case when year*100+period >= rYear*100+rPeriod then initamount else 0 end as initamount");
		}

		String groupFields = getFinalSelects("all") + ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1";
		if (!this.showPartition) {
			groupFields = this.addField(groupFields, ",material");
		}
		// A row that matched several initial bills appears once per bill after the join; grouping
		// merges them again and adds their summed values to the balance.
		dataSet = dataSet.groupBy(groupFields.split(","))
				.sum("initqty").sum("initamount").finish()
				.select(getFinalSelects("all")
						+ ",periodbalanceqty + initqty as periodbalanceqty,"
						+ "periodbalanceamount + initamount as periodbalanceamount,ordercol2,ordercol1");

		DataSet result;
		if (this.showPartition) {
			// Within a period detail rows now come first and the opening row last; flag is 1 on an
			// opening row that follows a detail row. Kept are all details, opening rows with a
			// non-zero balance, and opening rows of periods that have details.
			result = dataSet.orderBy(new String[] {"year", "period", "ordercol2 desc" })
					.select((getFinalSelects("all")
							+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1,"
							+ "case when ordercol2=0 and PreRowValue(ordercol2)=1 then 1 else 0 end as flag").split(","))
					.where("ordercol2=1 or (ordercol2=0 and (periodbalanceqty <> 0 or periodbalanceamount<>0)) or (flag = 1)")
					.select((getFinalSelects("all")
							+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1").split(","));
		} else {
			// Same pruning per material; a periodbalanceprice of 0 is added so the field list
			// matches the later union with subtotal rows.
			result = dataSet.orderBy(new String[] {"year", "material", "period", "ordercol2 desc" })
					.select((getFinalSelects("all")
							+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1,"
							+ "case when ordercol2=0 and PreRowValue(ordercol2)=1 then 1 else 0 end as flag").split(","))
					.where("ordercol2=1 or (ordercol2=0 and (periodbalanceqty <> 0 or periodbalanceamount<>0)) or (flag = 1)")
					.select((getFinalSelects("all")
							+ ",periodbalanceqty,0 as periodbalanceprice,periodbalanceamount,ordercol2,ordercol1").split(","));
		}
		return result;
	}

	/**
	 * 内部期间（periodyear，periodnumber，id）
	 *
	 * @return
	 */
	private DataSet getPeriodDataSet() {
		// Periods between the start and end period numbers, compared as year*100+number.
		QFilter q = QFilter.of("periodyear*100+periodnumber >= ?", this.filter_startPeriodNumber);
		q.and(QFilter.of("periodyear*100+periodnumber <= ?", this.filter_endPeriodNumber));

		// Uses the period type of the cost account's calculation policy.
		DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype",
				new QFilter[]{new QFilter("id", "=", this.filter_costAccount.get("id"))});
		q.and("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
		// Adjustment periods are excluded, so only ordinary periods get rows.
		q.and("isadjustperiod", "=", false);

		// Ascending order by year and period number; allperiodid carries the period id that other
		// steps compare with.
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
				"id as allperiodid,periodyear as year,periodnumber as period", new QFilter[] {q}, "periodyear asc,periodnumber asc");
	}

	/**
	 * 初始期 入库
	 *
	 * @return
	 */
	private DataSet getInitDataSet() {

		// ordercol1 is cast to Integer before it serves as the join key with the report rows,
		// which carry ordercol1 0.
		String selectFields = "year,period,initqty,initamount, Cast(ordercol1 as Integer) as ordercol1";
		if (!this.showPartition) {
			selectFields = this.addField(selectFields, ",material");
		}

		// 设置过滤条件
		QFilter q = this.getInitFilter();
		// Only initial bills in the window are read; unionPeriodBalanceDataSet adds them from
		// their own period onward.
		DataSet initInDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "cal_costrecord", getInitSelects(), q.toArray(), null)
				.select(selectFields);

		return initInDataSet;
	}

	/**
	 * 期初余额 查询的字段
	 *
	 * @return
	 */
	private String getInitSelects() {
		// Every row gets ordercol1 = 0, the same value given to detail and opening rows, so the
		// join matches each initial bill with every row (of the same material).
		String s = "period.periodyear as year, period.periodnumber as period," + "entry.baseqty as initqty,"
				+ getMaterialCostorProcessCostSelects() + " as initamount, 0 as ordercol1";
			if (!this.showPartition) {
				s = this.addField(s, ",entry.material as material");
			}
			return s;
	}

	/**
	 * 获得 期初物料余额 过滤条件
	 *
	 * @return
	 */
	private QFilter getInitFilter() {
		// Initial bills are bounded by the end date only, together with the period range below.
		QFilter q = this.getBaseFilter();
		q.and("bookdate", "<=", this.filter_endDate);

		q.and("issplitcreate", "=", false);
		q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", this.filter_startPeriodNumber));
		q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", this.filter_endPeriodNumber));

		// 初始化入库=true
		q.and("isinitbill", "=", true);

		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		q.and(billStatusf);

		return q;
	}

	/**
	 * Computes the balance before the window: receipts booked before the start that were still
	 * open when it began, minus their write-offs made before it. The result has ordercol2 = 0 so
	 * it attaches to the opening rows.
	 */
	private DataSet getBeforePeriodDataSet() {
		// The same condition object is added to all four queries below.
		QFilter billStatusf = new QFilter("billstatus", "=", "C");

		String[] s1;
		if (this.showPartition) {
			s1 = new String[]{"ordercol2"};
		} else {
			s1 = new String[]{"material", "ordercol2"};
		}
		// Filter1 takes receipts without a writeoffendperiod, Filter2 those whose
		// writeoffendperiod is at or after the start period; their union covers receipts still
		// open at the start.
		DataSet beforePeriodInDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "cal_costrecord", getBeforePeriodInSelect(),
						getBeforePeriodInFilter1().and(billStatusf).toArray(), null)
				.union(QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
						getBeforePeriodInSelect(), getBeforePeriodInFilter2().and(billStatusf).toArray(), null))
				.groupBy(s1)
				.sum("beforeperiodinqty").sum("beforeperiodinamount").finish();

		String[] s2;
		if (this.showPartition) {
			s2 = new String[]{"ordercol2"};
		} else {
			s2 = new String[]{"ordercol2", "material"};
		}
		// Write-offs made before the start, split the same way into those without and those with a
		// writeoffendperiod at or after the start.
		DataSet beforePeriodWriteOffDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "cal_costrecord", getBeforePeriodWriteOffSelect(),
						getBeforePeriodWriteOffFilter1().and(billStatusf).toArray(), null)
				.union(QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
						getBeforePeriodWriteOffSelect(), getBeforePeriodWriteOffFilter2().and(billStatusf).toArray(), null))
				.groupBy(s2)
				.sum("beforeperiodwriteoffqty").sum("beforeperiodwriteoffamount").finish();

		DataSet dataSet;
		if (this.showPartition) {
			// The left join leaves write-offs null when there are none; the "beforeperiod" select
			// turns them into 0.
			dataSet =
					beforePeriodInDataSet.join(beforePeriodWriteOffDataSet, JoinType.LEFT)
							.on("ordercol2", "ordercol2")
							.select((new String[] { "beforeperiodinqty", "beforeperiodinamount", "ordercol2" }),
									new String[] { "beforeperiodwriteoffqty", "beforeperiodwriteoffamount" })
							.finish()
							.select(getFinalSelects("beforeperiod"));

			// Example: 100 received before the start with 30 of it written off before the start
			// gives an opening balance of 70.
			dataSet = dataSet.select("beforeperiodinqty-beforeperiodwriteoffqty as periodbalanceqty, "
					+ "beforeperiodinamount-beforeperiodwriteoffamount as periodbalanceamount, 0 as ordercol2");
		} else {
			// Same as the single-material branch, with the join also matching material so each
			// material gets its own balance.
			dataSet =
					beforePeriodInDataSet.join(beforePeriodWriteOffDataSet, JoinType.LEFT)
							.on("ordercol2", "ordercol2")
							.on("material", "material").select((new String[] { "beforeperiodinqty",
									"beforeperiodinamount", "material", "ordercol2" }),
									new String[] { "beforeperiodwriteoffqty", "beforeperiodwriteoffamount" })
							.finish()
							.select(getFinalSelects("beforeperiod"));

			dataSet = dataSet.select("beforeperiodinqty-beforeperiodwriteoffqty as periodbalanceqty, "
					+ "beforeperiodinamount-beforeperiodwriteoffamount as periodbalanceamount, "
					+ "material,0 as ordercol2");

		}

		return dataSet;
	}

	/**
	 * ordercol2 = 0 is the grouping and join key linking this value to the opening rows.
	 */
	private String getBeforePeriodInSelect() {
		String s;
		if (this.showPartition) {
			s = "entry.baseqty as beforeperiodinqty,"
					+ getMaterialCostorProcessCostSelects() + " as beforeperiodinamount, 0 as ordercol2";
		} else {
			s = "entry.baseqty as beforeperiodinqty,"
					+ getMaterialCostorProcessCostSelects() + " as beforeperiodinamount,"
					+ "entry.material as material,0 as ordercol2";
		}
		return s;
	}

	/**
	 * 查询期初余额（历史核销数据）字段-获取暂估单 select
	 *
	 * @return
	 */
	private String getBeforePeriodWriteOffSelect() {
		// Same shape as the receipt select, so the in and write-off sides group by identical keys.
		String s;
		if (this.showPartition) {
			s = "entry.baseqty as beforeperiodwriteoffqty,"
					+ getMaterialCostorProcessCostSelects() + " as beforeperiodwriteoffamount, 0 as ordercol2";
		} else {
			s = "entry.baseqty as beforeperiodwriteoffqty,"
					+ getMaterialCostorProcessCostSelects() + " as beforeperiodwriteoffamount,"
					+ "entry.material as material,0 as ordercol2";
		}
		return s;
	}

	/**
	 * 查询期初余额（历史核销数据）条件-未核销-获取暂估单过滤条件
	 *
	 * @return
	 */
	private QFilter getBeforePeriodInFilter1() {
		// Original receipts booked before the start, by both bookdate and period, that have no
		// writeoffendperiod.
		QFilter q = this.getBaseFilter();

		q.and("issplitcreate", "=", false);

		q.and("bookdate", "<", this.filter_startDate);
		q.and(QFilter.of("period.periodyear*100+period.periodnumber  < ?", this.filter_startPeriodNumber));

		q.and("writeoffendperiod", "=", 0);

		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		return q;
	}

	/**
	 * 查询期初余额（历史核销数据）条件-未核销-获取暂估单过滤条件
	 *
	 * @return
	 */
	private QFilter getBeforePeriodInFilter2() {
		// Original receipts booked before the start whose writeoffendperiod is at or after the
		// start period, compared as year*100+number.
		QFilter q = this.getBaseFilter();

		q.and("issplitcreate", "=", false);

		q.and("bookdate", "<", this.filter_startDate);
		q.and(QFilter.of("period.periodyear*100+period.periodnumber < ?", this.filter_startPeriodNumber));

		q.and(QFilter.of("writeoffendperiod.periodyear*100+writeoffendperiod.periodnumber >= ?",
				this.filter_startPeriodNumber));

		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		return q;
	}

	/**
	 * 查询期初余额（历史核销数据）条件-已核销-获取核销单过滤条件
	 *
	 * @return
	 */
	private QFilter getBeforePeriodWriteOffFilter1() {
		// Write-off records written off before the start, from receipts with no writeoffendperiod.
		QFilter q = this.getBaseFilter();

		// 开始期间之前
		q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?",
				this.filter_startPeriodNumber));

		q.and("writeoffendperiod", "=", 0);

		q.and("writeoffstatus", "=", "A");

		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		return q;
	}

	/**
	 * 查询期初余额（历史核销数据）条件-已核销-获取核销单过滤条件
	 *
	 * @return
	 */
	private QFilter getBeforePeriodWriteOffFilter2() {
		// Write-off records written off before the start, from receipts whose writeoffendperiod is
		// at or after the start period.
		QFilter q = this.getBaseFilter();

		// 开始期间之前
		q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?",
				this.filter_startPeriodNumber));

		// 核销截至期间大于等于开始期间
		q.and(QFilter.of("writeoffendperiod.periodyear*100+writeoffendperiod.periodnumber >= ?",
				this.filter_startPeriodNumber));

		q.and("writeoffstatus", "=", "A");

		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		return q;
	}

	/**
	 * 最后将所有数据union
	 *
	 * @param dataSet
	 * @return
	 */
	private DataSet unionToalDataSet(DataSet dataSet) {

		// Caption written into the biztype field of each period subtotal row.
		String s1 = ResManager.loadKDString("本期合计", "StockEstimateDetailRptQueryPlugin_11", "fi-cal-report");

		String[] groupOneField;
		if (this.showPartition) {
			groupOneField = StockEstimateDetailRptQueryPlugin.GROUPONE_ONE_MATERIAL;
		} else {
			groupOneField = StockEstimateDetailRptQueryPlugin.GROUPONE_MULTI_MATERIAL;
		}

		String oneField;
		if (this.showPartition) {// 按物料展示，不包括物料编码
			// Subtotal rows get ordercol2 = 2 and ordercol1 = 0; prices are amount divided by
			// quantity with 0 when the quantity is 0, and the balance is left at 0 until the
			// pairing step below fills it.
			oneField = "year,period,null as ownertype, 0 as owner,"
					+ "null as storageorgnumber,null as storageorgname,null as warehsgroupnumber,null as warehsgroupname,"
					+ "null as warehousenumber,null as warehousename,null as locationnumber,"
					+ "null as locationname,null as bizdate,null as auditdate, null as bookdate,"
					+ "null as billnumber, null as supplier, '" + s1 + "' as biztype, null as assist,"
					+ " null as lot,null as tracknumber, periodinqty,"
					+ "case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice,"
					+ "periodinamount,periodwriteoffqty,"
					+ "case when periodwriteoffqty = 0 then 0 else "
					+ "periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice,"
					+ "periodwriteoffamount,periodnotwriteoffqty,case when periodnotwriteoffqty = 0 then "
					+ "0 else periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice,"
					+ "periodnotwriteoffamount,0 as periodbalanceqty,0 as periodbalanceamount, 2 as ordercol2, 0 as ordercol1";
		} else {// 不按物料展示，包括物料编码
			oneField = "year,period,null as ownertype, 0 as owner,"
					+ "null as storageorgnumber,null as storageorgname,null as warehsgroupnumber,null as warehsgroupname,"
					+ "null as warehousenumber,null as warehousename,null as locationnumber,"
					+ "null as locationname,null as bizdate,null as auditdate, null as bookdate,null as billnumber,"
					+ " null as supplier, '" + s1 + "' as biztype, null as assist, null as lot,"
					+ " null as tracknumber,periodinqty,"
					+ "case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice,"
					+ "periodinamount,periodwriteoffqty,"
					+ "case when periodwriteoffqty = 0 then 0 else "
					+ "periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice,"
					+ "periodwriteoffamount,periodnotwriteoffqty,"
					+ "case when periodnotwriteoffqty = 0 then 0 else "
					+ "periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice,"
					+ "periodnotwriteoffamount,material,0 as periodbalanceqty,"
					+ "0 as periodbalanceprice,0 as periodbalanceamount, 2 as ordercol2, 0 as ordercol1";
		}
		// Opening rows carry zero movement, so the sums per period equal the sums of its detail
		// rows.
		DataSet totalDataSet = dataSet
				.copy()
				.groupBy(groupOneField)
				.sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount")
				.sum("periodnotwriteoffqty").sum("periodnotwriteoffamount").finish()
				.select(oneField.split(","));

		// Caption written into the biztype field of the grand-total row.
		String s2 = ResManager.loadKDString("总合计", "StockEstimateDetailRptQueryPlugin_12", "fi-cal-report");

		// 按物料展示时,不显示 有关物料 的列
		DataSet overallTotalDataSet;
		String twoField;
		if (this.showPartition) {

			// The grand-total row has year 0, period 0 and ordercol1 = 1, which sorts it after all
			// other rows.
			String twoField1 = "0 as year,0 as period,null as ownertype, 0 as owner,null as storageorgnumber," + "null as storageorgname,null as warehsgroupnumber,null as warehsgroupname,null as warehousenumber,null as warehousename," + "null as locationnumber,null as locationname,null as bizdate,null as auditdate,null as bookdate, null as billnumber, null as supplier, '" + s2 + "' as biztype, null as assist, null as lot, null as tracknumber,periodinqty," + "case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice," + "periodinamount,periodwriteoffqty," + "case when periodwriteoffqty = 0 then 0 else periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice," + "periodwriteoffamount,periodnotwriteoffqty,case when periodnotwriteoffqty = 0 then 0 else periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice," + "periodnotwriteoffamount,0 as periodbalanceqty,0 as periodbalanceamount, 2 as ordercol2, 1 as ordercol1";
			// All subtotal rows are summed into one row; its balance is filled later from the last
			// subtotal.
			overallTotalDataSet = totalDataSet.where("ordercol2=2")
					.groupBy(null) //求总合计
					.sum("periodinqty").sum("periodinamount")
					.sum("periodnotwriteoffqty").sum("periodnotwriteoffamount").sum("periodwriteoffqty").sum("periodwriteoffamount")
					.finish()
					.select(twoField1.split(","));
		} else {

			twoField = "0 as year,0 as period,null as ownertype, 0 as owner,null as storageorgnumber," + "null as storageorgname,null as warehsgroupnumber,null as warehsgroupname,null as warehousenumber,null as warehousename," + "null as locationnumber,null as locationname,null as bizdate,null as auditdate,null as bookdate, null as billnumber, null as supplier, '" + s2 + "' as biztype, null as assist, null as lot, null as tracknumber,periodinqty," + "case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice," + "periodinamount,periodwriteoffqty," + "case when periodwriteoffqty = 0 then 0 else periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice," + "periodwriteoffamount,periodnotwriteoffqty,case when periodnotwriteoffqty = 0 then 0 else periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice," + "periodnotwriteoffamount,null as material,0 as periodbalanceqty,case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceamount end as periodbalanceprice,0 as periodbalanceamount, 2 as ordercol2, 1 as ordercol1";
			overallTotalDataSet = totalDataSet.where("ordercol2=2")
					.groupBy(null) //求总合计
					.sum("periodinqty").sum("periodinamount")
					.sum("periodnotwriteoffqty").sum("periodnotwriteoffamount").sum("periodwriteoffqty")
					.sum("periodwriteoffamount").sum("periodbalanceqty").sum("periodbalanceamount")
					.finish()
					.select(twoField.split(","));
		}

		// 合并 dataSet,totalDataSet,overallTotalDataSet：union结果需按特定顺序排列，后续的PreRowValue计算依赖该顺序

		String[] groupThreeFields;
		if (this.showPartition) {// 按物料展示时，不包括物料编码
			groupThreeFields = StockEstimateDetailRptQueryPlugin.GROUPTHREE_ONE_MATERIAL;
		} else {
			groupThreeFields = StockEstimateDetailRptQueryPlugin.GROUPTHREE_MULTI_MATERIAL;
		}
		String threeFirst;
		String threeSecond;
		if (this.showPartition) {// 按物料展示时，不包括物料编码

			// A subtotal right after an opening row gets the opening balance plus the period's
			// receipts minus write-offs. Example: opening 70, receipts 20, write-offs 5 give a
			// closing balance of 85.
			threeFirst = "year,period, ownertype, owner,"
					+ "storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,"
					+ "warehousename,locationnumber,locationname, bizdate,"
					+ "auditdate,bookdate,billnumber,supplier,"
					+ "biztype, assist, lot,tracknumber, periodinqty,"
					+ "periodinprice,periodinamount,"
					+ "periodwriteoffqty,periodwriteoffprice,"
					+ "periodwriteoffamount,periodnotwriteoffqty,"
					+ "periodnotwriteoffprice,periodnotwriteoffamount,"

					+ "case when ordercol2 = 2 and PreRowValue(ordercol2)=0 then PreRowValue(periodbalanceqty)"
					+ " + periodinqty- periodwriteoffqty else periodbalanceqty end as "
					+ "periodbalanceqty, case when ordercol2 = 2 and PreRowValue(ordercol2)=0 then PreRowValue("
					+ "periodbalanceamount)+ periodinamount-periodwriteoffamount else periodbalanceamount end "
					+ "as periodbalanceamount,ordercol2,ordercol1";

			// The subtotal's open quantity, price and amount are replaced by the closing balance,
			// e.g. 85 open.
			threeSecond = "year,period, ownertype, owner,storageorgnumber," + "storageorgname,warehsgroupnumber,warehsgroupname," + "warehousenumber,warehousename,locationnumber,locationname, bizdate,"
					+ "auditdate,bookdate,billnumber,supplier,biztype, assist, lot, tracknumber,periodinqty," + "periodinprice,periodinamount,periodwriteoffqty,periodwriteoffprice," + "periodwriteoffamount,"
					+ "periodbalanceqty as periodnotwriteoffqty," + "case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceqty end as periodnotwriteoffprice,"
					+ "periodbalanceamount as periodnotwriteoffamount,periodbalanceqty, periodbalanceamount,ordercol2,ordercol1";
		} else {

			// Same as the single-material branch, but the balance is carried only when the opening
			// row belongs to the same material.
			threeFirst = "year,period, ownertype, owner,"
					+ "storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,"
					+ "warehousename,locationnumber,locationname, bizdate,"
					+ "auditdate,bookdate,billnumber,supplier,"
					+ "biztype, assist, lot, tracknumber,periodinqty,"
					+ "periodinprice,periodinamount,"
					+ "periodwriteoffqty,periodwriteoffprice,"
					+ "periodwriteoffamount,periodnotwriteoffqty,"
					+ "periodnotwriteoffprice,periodnotwriteoffamount," + "material,"
					+ "case when ordercol2 = 2 and PreRowValue(ordercol2)=0 "
					+ "and PreRowValue(material) = material then "
					+ "PreRowValue(periodbalanceqty) + periodinqty- periodwriteoffqty else "
					+ "periodbalanceqty end as "
					+ "periodbalanceqty,periodbalanceprice, case when ordercol2 = 2 and PreRowValue("
					+ "ordercol2)=0 and PreRowValue(material) = material then "
					+ "PreRowValue(periodbalanceamount)+ periodinamount-periodwriteoffamount else "
					+ "periodbalanceamount end as periodbalanceamount,ordercol2,ordercol1";

			threeSecond = "year,period, ownertype, owner,storageorgnumber," + "storageorgname,warehsgroupnumber,warehsgroupname," + "warehousenumber,warehousename,locationnumber,locationname, bizdate,"
					+ "auditdate,bookdate,billnumber,supplier,biztype, assist, lot, tracknumber,periodinqty," + "periodinprice,periodinamount,periodwriteoffqty,periodwriteoffprice," + "periodwriteoffamount,"
					+ "periodbalanceqty as periodnotwriteoffqty," + "case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceqty end as periodnotwriteoffprice,"
					+ "periodbalanceamount as periodnotwriteoffamount,material,periodbalanceqty,periodbalanceprice,periodbalanceamount,ordercol2,ordercol1";
		}

		// Opening rows and subtotal rows are sorted so each subtotal follows its period's opening
		// row; after the two selects only the subtotals remain, now carrying the closing balance.
		totalDataSet = dataSet
				.copy()
				.where("ordercol2 = 0")
				.union(totalDataSet.copy())// 本期的数据，计算合计
				.orderBy(groupThreeFields)
				.select(threeFirst.split(","))
				.select(threeSecond.split(","))
				.where("ordercol2 = 2");// 算期末

		if (this.showPartition) {// 按物料展示时，不包括物料编码

			// The subtotals are sorted descending first and, after the union, again by
			// GROUPFOUR_ONE_MATERIAL so the grand total follows the latest subtotal.
			String[] orderField = StockEstimateDetailRptQueryPlugin.GROUPFOUR_ORDER_ONE_MATERIAL;
			String[] groupFourSelects = StockEstimateDetailRptQueryPlugin.GROUPFOUR_ONE_MATERIAL;

			// The grand-total row takes the balance of the row before it, which is the subtotal of
			// the last period; e.g. if the last subtotal closes at 85, the grand total shows 85.
			String fourFirst = "year,period,ownertype, owner,"
					+ "storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,"
					+ "warehousename,locationnumber,locationname, bizdate,"
					+ "auditdate,bookdate,billnumber,supplier, biztype, assist, lot, tracknumber,"
					+ "periodinqty,periodinprice,periodinamount,"
					+ "periodwriteoffqty,periodwriteoffprice,periodwriteoffamount,"
					+ "periodnotwriteoffqty,"
					+ "periodnotwriteoffprice,"
					+ "periodnotwriteoffamount,"
					+ "case when ordercol1 = 1"
					+ " then PreRowValue(periodbalanceqty) else periodbalanceqty end as "
					+ "periodbalanceqty, case when ordercol1 = 1 "
					+ "then PreRowValue(periodbalanceamount) else periodbalanceamount end "
					+ "as periodbalanceamount,ordercol2,ordercol1";

			String fourSecond = "year,period, ownertype, owner,storageorgnumber,"
					+ "storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,"
					+ "locationnumber,locationname, bizdate,auditdate,bookdate,billnumber,supplier,"
					+ "biztype, assist, lot, tracknumber,periodinqty,periodinprice,periodinamount,"
					+ "periodwriteoffqty,periodwriteoffprice,periodwriteoffamount,periodbalanceqty"
					+ " as periodnotwriteoffqty,"
					+ "case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceqty end"
					+ " as periodnotwriteoffprice,periodbalanceamount as periodnotwriteoffamount,"
					+ "periodbalanceqty, periodbalanceamount,ordercol2,ordercol1";

			// After the grand total copies the balance into its open columns, only the ordercol1 =
			// 1 row is kept.
			overallTotalDataSet = totalDataSet
					.copy()
					.where("ordercol2 = 2")
					.orderBy(orderField)
					.union(overallTotalDataSet)
					.orderBy(groupFourSelects)
					.select(fourFirst.split(","))
					.select(fourSecond.split(","))
					.where("ordercol1 = 1");

		} else {

			String[] orderField = StockEstimateDetailRptQueryPlugin.GROUPFOUR_ORDER_MULTI_MATERIAL;
			String[] groupFourSelects = StockEstimateDetailRptQueryPlugin.GROUPFOUR_MULTI_MATERIAL;

			// In multi-material mode the grand total already holds its balance, so the balance
			// fields pass through unchanged.
			String fourFirst = "year,period,ownertype, owner," + "storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,"
					+ "warehousename,locationnumber,locationname, bizdate,"
					+ "auditdate,bookdate,billnumber,supplier, biztype, assist, lot, tracknumber,"
					+ "periodinqty,periodinprice,periodinamount,"
					+ "periodwriteoffqty,periodwriteoffprice,periodwriteoffamount,"
					+ "periodnotwriteoffqty," + "periodnotwriteoffprice,"
					+ "periodnotwriteoffamount," + "material," + "periodbalanceqty, "
					+ "periodbalanceprice,periodbalanceamount,ordercol2,ordercol1";

			String fourSecond = "year,period, ownertype, owner,storageorgnumber," + "storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,"
					+ "locationnumber,locationname, bizdate,"
					+ "auditdate,bookdate,billnumber,supplier,biztype, assist, lot, tracknumber,"
					+ "periodinqty,periodinprice,periodinamount,periodwriteoffqty,periodwriteoffprice,"
					+ "periodwriteoffamount,periodbalanceqty as periodnotwriteoffqty,"
					+ "case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceqty end"
					+ " as periodnotwriteoffprice,"
					+ "periodbalanceamount as periodnotwriteoffamount,material,periodbalanceqty,periodbalanceprice, periodbalanceamount,ordercol2,ordercol1";

			// Final field list of the multi-material grand-total row, with prices computed by the
			// zero-guarded division.
			twoField = "0 as year,0 as period,null as ownertype, 0 as owner,null as storageorgnumber," + "null as storageorgname,null as warehsgroupnumber,null as warehsgroupname,null as warehousenumber,null as warehousename," + "null as locationnumber,null as locationname,null as bizdate,null as auditdate,null as bookdate, null as billnumber, null as supplier, '"
					+ s2
					+ "' as biztype, null as assist, null as lot,null as tracknumber, periodinqty,"
					+ "case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice," + "periodinamount,periodwriteoffqty,"
					+ "case when periodwriteoffqty = 0 then 0 else periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice,"
					+ "periodwriteoffamount,periodnotwriteoffqty,"
					+ "case when periodnotwriteoffqty = 0 then 0 else periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice,"
					+ "periodnotwriteoffamount,null as material,periodbalanceqty,case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceqty end as periodbalanceprice,"
					+ "periodbalanceamount, 2 as ordercol2, 1 as ordercol1";
			// Receipt and write-off totals, summed over all subtotal rows.
			String leftTwoField = "0 as year,0 as period,null as ownertype, 0 as owner,null as storageorgnumber," + "null as storageorgname,null as warehsgroupnumber,null as warehsgroupname,null as warehousenumber,null as warehousename," + "null as locationnumber,null as locationname,null as bizdate,null as auditdate,null as bookdate, null as billnumber, null as supplier, '"
					+ s2
					+ "' as biztype, null as assist, null as lot, null as tracknumber,periodinqty,"
					+ "case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice," + "periodinamount,periodwriteoffqty,"
					+ "case when periodwriteoffqty = 0 then 0 else periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice,"
					+ "periodwriteoffamount,null as material,2 as ordercol2,1 as ordercol1";
			// Open and balance totals, whose sums come from each material's last period only.
			String rightTwoField = "periodnotwriteoffqty," + "case when periodnotwriteoffqty = 0 then 0 else periodnotwriteoffamount/periodnotwriteoffqty end" 
					+ " as periodnotwriteoffprice,"
					+ "periodnotwriteoffamount,periodbalanceqty,case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceqty end as periodbalanceprice,"
					+ " periodbalanceamount,2 as ordercol2,1 as ordercol1";

			DataSet leftDataSet = totalDataSet
					.copy()
					.where("ordercol2=2")
					.groupBy(null) //求总合计
					.sum("periodinqty").sum("periodinamount")
					.sum("periodwriteoffqty").sum("periodwriteoffamount")
					.finish()
					.select(leftTwoField.split(","));
			String target = "year * 100 + period";
			// Per material, maxP keeps the open and balance values of the row with the largest
			// year*100+period, i.e. that material's last period.
			DataSet rightDataSet = totalDataSet
					.copy()
					.where("ordercol2=2")
					.groupBy(new String[] {"material" })//按物料分组
					.max(target, "period") // 获取年*100+期
					.maxP(target, "periodnotwriteoffqty", "periodnotwriteoffqty")
					.maxP(target, "periodnotwriteoffamount", "periodnotwriteoffamount")
					.maxP(target, "periodbalanceqty", "periodbalanceqty")
					.maxP(target, "periodbalanceamount", "periodbalanceamount")
					.finish();//此时每一行分别记录了每个物料的最大期的信息
			// Summing those last-period values over all materials gives one row; e.g. closing 85
			// for one material and 40 for another give 125.
			DataSet right = rightDataSet
					.groupBy(null)
					.sum("periodnotwriteoffqty", "periodnotwriteoffqty")
					.sum("periodnotwriteoffamount", "periodnotwriteoffamount")
					.sum("periodbalanceqty", "periodbalanceqty")
					.sum("periodbalanceamount", "periodbalanceamount")//累加每个物料的最大期的信息
					.finish()
					.select(rightTwoField.split(","));//加入字段，这时只有一行

			// Both one-row datasets carry ordercol2 = 2, so the join yields exactly one
			// grand-total row.
			DataSet totalData = leftDataSet
					.join(right, JoinType.LEFT)
					.on("ordercol2", "ordercol2")
					.select(new String[] {"periodinqty", "periodinamount", "periodwriteoffqty", "periodwriteoffamount" }, new String[] {"periodnotwriteoffqty", "periodnotwriteoffamount", "periodbalanceqty", "periodbalanceamount" })
					.finish();
			overallTotalDataSet = totalData.select(twoField);// 期末
			// The grand-total row is unioned with the subtotals and goes through the same ordering
			// and filtering as in the single-material branch.
			overallTotalDataSet = totalDataSet
					.copy()
					.where("ordercol2 = 2")
					.orderBy(orderField)
					.union(overallTotalDataSet);
			overallTotalDataSet = overallTotalDataSet.orderBy(groupFourSelects)
					.select(fourFirst.split(","))
					.select(fourSecond.split(","))
					.where("ordercol1 = 1");
		}

		if (this.showPartition) {

			// Detail and opening rows, subtotals and the grand total are combined; the balance
			// price is derived with a zero guard, and the currency, base unit and material id are
			// added as constants on every row.
			dataSet = dataSet.union(totalDataSet)
					.union(overallTotalDataSet)
					.select(
							(
									"year,period,ownertype, owner,"
											+ "storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,"
											+ "warehousename,locationnumber,locationname, bizdate,"
											+ "auditdate,bookdate,billnumber,supplier,"
											+ "biztype, assist, lot,tracknumber, periodinqty,"
											+ "periodinprice,periodinamount,"
											+ "periodwriteoffqty,periodwriteoffprice,"
											+ "periodwriteoffamount,periodnotwriteoffqty,"
											+ "periodnotwriteoffprice,periodnotwriteoffamount,"
											+ "periodbalanceqty, periodbalanceamount,"

											+ "case when periodbalanceqty = 0 then 0 else "
											+ "periodbalanceamount/periodbalanceqty end as periodbalanceprice,"

											+ "ordercol2,ordercol1,"
											+ currencyId + " as currencyid,"
											+ baseUnitId + " as baseunitid,"
											+ materialId + " as materialid"
							).split(","));
		} else {

			// Here the balance price also guards against a null quantity; currencyid is a
			// constant, while the unit is attached per material below.
			String finalSelect = "year,period,ownertype, owner," + "storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber," + "warehousename,locationnumber,locationname, bizdate,"
					+ "auditdate,bookdate,billnumber,supplier,biztype, assist, lot, tracknumber,periodinqty," + "periodinprice,periodinamount," + "periodwriteoffqty,periodwriteoffprice,"
					+ "periodwriteoffamount," + "periodnotwriteoffqty," + "periodnotwriteoffprice," + "periodnotwriteoffamount,material,periodbalanceqty, "
					+ "periodbalanceamount,case when (periodbalanceqty = null or periodbalanceqty = 0) then 0 else periodbalanceamount/periodbalanceqty end as periodbalanceprice,ordercol2,ordercol1," + currencyId + " as currencyid";

			String[] materialFields = StockEstimateDetailRptQueryPlugin.MATERIAL_FIELDS;
			dataSet = dataSet.union(totalDataSet).union(overallTotalDataSet).select(finalSelect.split(","));

			// 将物料字段名称，编码，规格型号，基本单位添加上去
			QFilter filter = new QFilter("id", "in", this.materialIds);
			// Material number, name, model and base-unit name are read for every listed id and
			// attached to each row by material.
			String materialSelect = "id AS material,number AS head_materialnumber,name "
					+ "AS head_materialname,modelnum AS head_model,baseunit.name AS head_baseunit";
			DataSet materialInfos = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
					materialSelect, filter.toArray(), null);

			// A left join keeps rows without a material match, such as the grand total whose
			// material is null; their material fields stay empty.
			DataSet withMaterial = dataSet
					.leftJoin(materialInfos)
					.on("material", "material")
					.select(dataSet.getRowMeta().getFieldNames(), materialFields)
					.finish();

			// 这一段是为了将多个物料的baseUnitId关联起来
			List<Object[]> list = new ArrayList<>(16);
			// Each map entry becomes a two-field row (material, base unit id).
			for (Map.Entry<Long, Long> entry : this.materialIdAndBaseUnitId.entrySet()) {
				list.add(new Object[]{entry.getKey(), entry.getValue()});
			}
			// Field layout of the in-memory dataset built from those rows.
			RowMeta rowMeta = new RowMeta(new Field[]{new Field("material", DataType.LongType), new Field("baseunitid", DataType.StringType)});
			DataSet materialUnitDataSet = Algo.create(this.getClass().getName()).createDataSet(list.iterator(), rowMeta);

			// Attaches the base unit id to each row by material; rows without a match have no
			// baseunitid.
			DataSet lastDataSet = withMaterial
					.leftJoin(materialUnitDataSet)
					.on("material", "material")
					.select(withMaterial.getRowMeta().getFieldNames(), new String[]{"baseunitid"})
					.finish();
			dataSet = lastDataSet;
		}
		return dataSet;
	}

	/**
	 * 获得 公共的基础过滤条件
	 *
	 * @return
	 */
	private QFilter getBaseFilter() {
		// Conditions shared by the receipt, write-off, open, initial and before-window queries on
		// cal_costrecord.
		QFilter q = new QFilter("costaccount", "=", this.filter_costAccount.getPkValue());
		// In multi-material mode all listed materials, otherwise only materialId.
		if (!this.showPartition) {
			q.and("entry.material", "in", this.materialIds);
		} else {
			q.and("entry.material", "=", this.materialId);
		}
		// Lot is matched only when a non-empty lot string was given.
		if (this.filter_mullot != null && !this.filter_mullot.equals("")) {
			q.and("entry.lot", "=", this.filter_mullot);
		}

		// Track numbers are matched by their primary keys.
		if (this.filter_trackNumber != null) { /*序列号*/
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_trackNumber) {
				set.add(info.getPkValue());
			}
			q.and("entry.tracknumber", "in", set);
		}

		// 货主包含货主类型
		ReportUtil.getOwnerFilter(q, this.filter_ownertype, this.filter_ownerFrom, "cal_costrecord");

		// 库存组织
		if (this.filter_storageOrg != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_storageOrg) {
				set.add(info.getPkValue());
			}
			// Storage organization is compared on the record header, not on the entry.
			q.and("storageorgunit", "in", set);
		}
		
		// 仓库组
		if(!this.warehsGroupSet.isEmpty()) {
			q.and("entry.warehouse.group", "in", this.warehsGroupSet);
		}

		// 仓库
		if (this.filter_warehouse != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_warehouse) {
				set.add(info.getPkValue());
			}
			q.and("entry.warehouse", "in", set);
		}
		// 仓位
		if (this.filter_location != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : this.filter_location) {
				set.add(info.getPkValue());
			}
			q.and("entry.location", "in", set);
		}

		if (this.filter_supplierFrom != null) {/* 供应商从 */
			// Supplier ids are resolved by ReportUtil from the selected suppliers.
			q.and("supplier.id", "in",
					ReportUtil.getBasedateIdsFromDyColNumers(this.filter_supplierFrom, "bd_supplier"));
		}

		// Bill number is matched exactly when the filter text is not empty.
		if (this.filter_billno.length() >= 1) {/* 单据编号 */
			q.and("billnumber", "=", this.filter_billno);
		}
		// Selected bill types restrict bizentityobject; without them the default set is the
		// purchase and outsourcing business objects from the common setting.
		if (this.filter_billtype != null) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject billtype : this.filter_billtype) {
				set.add(billtype.getPkValue());
			}
			q.and("bizentityobject", "in", set);
		} else {
			DynamicObject setting = CommonSettingHelper.getSettingObj();
			DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("purbiztype");
			DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
			// The outsourcing types are appended to the purchase-type collection read from the
			// setting before ids are gathered.
			bizobjects.addAll(ominBizobjects);
			Set<Object> set = new HashSet<>();
			for (DynamicObject bizobject : bizobjects) {
				set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
			}

			q.and("bizentityobject", "in", set);
		}
		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		// Applied only when init produced a non-null discharge-type array.
		if (this.filter_dischargeType != null) {/* 放账确认单类型 */
			q.and("dischargetype", "in", this.filter_dischargeType);
		}

		return q;
	}

	/**
	 * 传入特定键，获取特定的选取字符串集合数组
	 *
	 * @return
	 */
	private String[] getStringArr(String s) {
		// Each key maps to a static list; in multi-material mode material is appended through a
		// copy, so the static lists stay unchanged.
		switch (s) {
			case "woGSA": { // 核销计算 分组字段
				String[] r = StockEstimateDetailRptQueryPlugin.WOGSA;
				if (!this.showPartition) { // 查询物料分组字段
					r = this.addField(r, "material");
				}
				return r;
			}
			case "sumNotWriteOffGSA": { // In+WO第一次SUM分组字段
				String[] r = StockEstimateDetailRptQueryPlugin.SUM_NOT_WRITEOffGSA;
				if (!this.showPartition) { // 查询物料分组字段
					r = this.addField(r, "material");
				}
				return r;
			}
			case "NotWriteOffIn": { // NotWriteOff的in计算后的字段
				String[] r = StockEstimateDetailRptQueryPlugin.NOT_WRITEOFFIN;
				if (!this.showPartition) { // 查询物料分组字段
					r = this.addField(r, "material");
				}
				return r;
			}
			case "NotWriteOffLeft": { // NotWriteOff的Left计算后的字段
				String[] r = StockEstimateDetailRptQueryPlugin.NOT_WRITEOFFLEFT;
				if (!this.showPartition) { // 查询物料分组字段
					r = this.addField(r, "material");
				}
				return r;
			}
		}
		// Any other key returns null.
		return null;
	}


	// ------------------------------------------Select字符串 ---------------------------------------------------

	/**
	 * 传入特定键，获取特定的选取字符串
	 *
	 * @return
	 */
	@SuppressWarnings("squid:MethodCyclomaticComplexity")
	private String getFinalSelects(String s) {
		// Any key not listed below returns an empty string.
		String string = "";
		switch (s) {
			// auditdate is left out, so rows that differ only in audit date are grouped together
			// and keep their earliest audit date through min.
			case "base": { // 分组字段
				if (this.showPartition) { // 根据物料id查询，不包括物料分组字段
					string = "year,period,ownertype,owner,storageorgnumber,"
							+ "storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,"
							+ "locationnumber,locationname,bizdate,bookdate,billnumber,supplier,"
							+ "biztype,assist,lot,tracknumber";
				} else { // 查询物料分组字段
					string = "year,period,ownertype,owner,storageorgnumber,"
							+ "storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,"
							+ "locationnumber,locationname,bizdate,bookdate,billnumber,supplier,"
							+ "biztype,assist,lot,tracknumber,material";
				}
				break;
			}
			case "baseNotContainPeriod": { // 分组字段 非表名加前缀
				string = "ownertype,owner,storageorgnumber,storageorgname,warehsgroupnumber,"
						+ "warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,bizdate,auditdate,bookdate,billnumber,supplier,"
						+ "biztype,assist,lot,tracknumber";
				if (!this.showPartition) {
					string = this.addField(string, ",material");
				}
				break;
			}
			case "periodin": { // 期间 入库 名字转化
				string = "periodinqty, periodinamount, 0 as periodwriteoffqty,0 "
						+ "as periodwriteoffamount,0 as periodnotwriteoffqty,0 as periodnotwriteoffamount";
				break;
			}
			// Zero write-off values for the branch that keeps every entry-period pair.
			case "periodnotwoAddzero": { // 笛卡尔积后在开始核销前期间加上0
				string = "allperiodid,year,period,entryid,ownertype,"
						+ "owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,"
						+ "warehousenumber,warehousename,locationnumber,locationname,bizdate,auditdate,bookdate,"
						+ "billnumber,supplier,biztype,assist,lot,tracknumber,inqty,inamount,0 as woqty,0 as woamount";
				if (!this.showPartition) {
					string = this.addField(string, ",material");
				}
				break;
			}
			// Write-off values missing after the left join become 0 before summing.
			case "periodnotwonull2zero": { // null的已核销改为0
				string = "allperiodid,year,period,entryid,ownertype,"
						+ "owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,"
						+ "warehousenumber,warehousename,locationnumber,locationname,bizdate,auditdate"
						+ ",bookdate,"
						+ "billnumber,supplier,biztype,assist,lot,tracknumber,inqty,inamount,case when "
						+ "woqty = null then 0 else woqty end as woqty,case when woamount = null then 0 else woamount end as woamount";
					if (!this.showPartition) {
						string = this.addField(string, ",material");
					}
					break;
			}
			case "periodwriteoff": { // 期间 已核销 名字转化
				string = "periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount,0"
						+ " as periodnotwriteoffqty,0 as periodnotwriteoffamount";
				break;
			}
			case "inandwriteoff": { // In+WO的未核销
				string = "periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount";
				break;
			}
			// The remainder is receipt minus the summed write-offs, or the full receipt when no
			// write-off exists.
			case "periodnotwriteoff": { // 期间 未核销 名字转化
				string = "0 as periodinqty, 0 as periodinamount, 0 as periodwriteoffqty,0 as periodwriteoffamount,"
						+ "case when woqty = null then inqty else inqty-woqty end as "
						+ "periodnotwriteoffqty,case when woamount = null then inamount else inamount-woamount end "
						+ "as periodnotwriteoffamount";
				break;
			}
			// Prices are amount divided by quantity, with 0 for a zero or null quantity; null open
			// values become 0.
			case "calall": {// 计算合计字段
				string = "periodinqty, case when periodinqty= 0 or periodinqty= "
						+ "null then 0 else periodinamount/periodinqty end as periodinprice,"
						+ " periodinamount,"
						+ " periodwriteoffqty, case when periodwriteoffqty =0 or "
						+ "periodwriteoffqty =null then 0 else periodwriteoffamount/periodwriteoffqty end"
						+ " as periodwriteoffprice,"
						+ " periodwriteoffamount,"
						+ "case when periodnotwriteoffqty = null then 0 "
						+ "else periodnotwriteoffqty end as periodnotwriteoffqty,"
						+ "case when periodnotwriteoffqty = 0 or "
						+ "periodnotwriteoffqty = null then 0 else "
						+ "periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice,"
						+ "case when periodnotwriteoffamount = null then 0 "
						+ "else periodnotwriteoffamount end as "
						+ "periodnotwriteoffamount";
				break;
			}
			case "alltemp": {// 临时中间字段
				string = "year, period, storageorgnumber, "
						+ "storageorgname,warehsgroupnumber,warehsgroupname, warehousenumber, warehousename, "
						+ "locationnumber, locationname, bizdate,auditdate,bookdate, "
						+ "billnumber, supplier, "
						+ "biztype, assist, "
						+ "lot,tracknumber, "
						+ "periodinqty, "
						+ "periodinprice, "
						+ "periodinamount, "
						+ "periodwriteoffqty, "
						+ "periodwriteoffprice, "
						+ "periodwriteoffamount, "
						+ "periodnotwriteoffqty, "
						+ "periodnotwriteoffprice, "
						+ "periodnotwriteoffamount";
				if (!this.showPartition) {
					string = this.addField(string, ",material");
				}
				break;
			}
			case "all": { // 所有字段（初始数据）
				string = "year,period,ownertype,owner,"
						+ "storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,"
						+ "warehousename,locationnumber,locationname,bizdate,"
						+ "auditdate,bookdate,billnumber,supplier,biztype,assist,lot,tracknumber,"
						+ "periodinqty,periodinprice,periodinamount,"
						+ "periodwriteoffqty,periodwriteoffprice,periodwriteoffamount,"
						+ "periodnotwriteoffqty,periodnotwriteoffprice,periodnotwriteoffamount";
				if (!this.showPartition) {
					string = this.addField(string, ",material");
				}
				break;
			}
			case "beforeperiod": { // 期初余额+前期的多个期间期初余额
				string = "case when beforeperiodinqty = null then 0 else beforeperiodinqty end as beforeperiodinqty,"
						+ " case when beforeperiodinamount = null then 0 else beforeperiodinamount end as beforeperiodinamount,"
						+ " case when beforeperiodwriteoffqty = null then 0 else beforeperiodwriteoffqty end as beforeperiodwriteoffqty,"
						+ " case when beforeperiodwriteoffamount = null then 0 else beforeperiodwriteoffamount end as beforeperiodwriteoffamount"
						+ ",ordercol2";
				if (!this.showPartition) {
					string = this.addField(string, ",material");
				}
				break;
			}
			// Rows from the period padding whose ordercol2 is not 1 get the opening-balance
			// caption, zero movement and ordercol2 0; detail rows pass through unchanged.
			case "allandbeforeperiod": { // 用于期间拼接所有字段（初始数据）
				String s3 = ResManager.loadKDString("期初余额",
						"StockEstimateDetailRptQueryPlugin_15",
						"fi-cal-report");
				string = "year, period, "
						+ "ownertype,owner, "
						+ "storageorgnumber, "
						+ "storageorgname,warehsgroupnumber,warehsgroupname, "
						+ "warehousenumber, "
						+ "warehousename, "
						+ "locationnumber, locationname, bizdate,"
						+ "auditdate,bookdate,"
						+ "billnumber, "
						+ "supplier, "
						+ "case when ordercol2 <> 1 then '" + s3 + "' else biztype end as biztype, "
						+ "assist, "
						+ "lot,tracknumber, "
						+ "case when ordercol2 <> 1 then 0 else periodinqty end as periodinqty, "
						+ "case when ordercol2 <> 1 then 0 else periodinprice end as periodinprice, "
						+ "case when ordercol2 <> 1 then 0 else periodinamount end as periodinamount, "
						+ "case when ordercol2 <> 1 then 0 else periodwriteoffqty end as periodwriteoffqty, "
						+ "case when ordercol2 <> 1 then 0 else periodwriteoffprice end as periodwriteoffprice, "
						+ "case when ordercol2 <> 1 then 0 else periodwriteoffamount end as periodwriteoffamount, "
						+ "case when ordercol2 <> 1 then 0 else periodnotwriteoffqty end as periodnotwriteoffqty, "
						+ "case when ordercol2 <> 1 then 0 else periodnotwriteoffprice end as periodnotwriteoffprice,"
						+ "case when ordercol2 <> 1 then 0 else periodnotwriteoffamount end as periodnotwriteoffamount, "
						+ "case when ordercol2 <> 1 then 0 else ordercol2 end as ordercol2";
				if (!this.showPartition) {
					string = this.addField(string, ",material");
				}
				break;
			}
			// Balances that stayed null after a left join become 0.
			case "allandbalancenonull": {// 所有字段，期末余额为null时取0
				string = "year, period, "
						+ "ownertype,owner, "
						+ "storageorgnumber, "
						+ "storageorgname,warehsgroupnumber,warehsgroupname, "
						+ "warehousenumber, "
						+ "warehousename, "
						+ "locationnumber, locationname, bizdate,"
						+ "auditdate,bookdate,"
						+ "billnumber, "
						+ "supplier, "
						+ "biztype, "
						+ "assist, "
						+ "lot,tracknumber, "
						+ "periodinqty, "
						+ "periodinprice, "
						+ "periodinamount, "
						+ "periodwriteoffqty, "
						+ "periodwriteoffprice, "
						+ "periodwriteoffamount, "
						+ "periodnotwriteoffqty, "
						+ "periodnotwriteoffprice, "
						+ "periodnotwriteoffamount,"
						+ "case when periodbalanceqty = null then 0 else periodbalanceqty end as periodbalanceqty, "
						+ "case when periodbalanceamount = null then 0 else periodbalanceamount end as periodbalanceamount,"
						+ "ordercol2";
				if (!this.showPartition) {
					string = this.addField(string, ",material");
				}
				break;
			}
		}
		return string;
	}

	// -------------------------------------------以下设置列的名称
	// ------------------------------------------

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// Column setup runs in this order: material columns are inserted, then the
		// auxiliary-property and grouped columns and finally the hidden columns are appended.
		List<AbstractReportColumn> cols = super.getColumns(columns);
		this.insertSelfDefinition(cols);// 对自定义列处理
		this.createColumnCaptions(cols);// 创建多维列
		this.createHideColumns(cols);// 添加隐藏列
		return super.getColumns(columns);
	}

	/**
	 * 对自定义列处理
	 *
	 * @param cols
	 */
	private void insertSelfDefinition(List<AbstractReportColumn> cols) {

		List<AbstractReportColumn> pre = new ArrayList<>(16);
		List<AbstractReportColumn> middle = new ArrayList<>(16);
		List<AbstractReportColumn> behind = new ArrayList<>(16);

		// 将列分离
        int i;
		// Columns up to and including the one whose caption equals the location-name text go into
		// pre; if no caption matches, all columns land in pre and the material columns end up
		// last.
		for (i = 0; i < cols.size(); i++) {
			pre.add(cols.get(i));
			String localeValue = cols.get(i).getCaption().getLocaleValue();
			if (localeValue.equals(this.getLocale_slotName())) {
				break;
			}
		}

		// Four hidden text columns whose keys match the MATERIAL_FIELDS names filled in
		// multi-material mode.
		ReportColumn head_materialnumber = new ReportColumn();// 物料编码
		head_materialnumber.setCaption(this.locale_materialNo);
		head_materialnumber.setWidth(StockEstimateDetailRptQueryPlugin.width);
		head_materialnumber.setFieldKey("head_materialnumber");
		head_materialnumber.setFieldType("text");
		head_materialnumber.setHide(true);

		ReportColumn head_materialname = new ReportColumn();// 物料名称
		head_materialname.setCaption(this.locale_materialName);
		head_materialname.setWidth(StockEstimateDetailRptQueryPlugin.width);
		head_materialname.setFieldKey("head_materialname");
		head_materialname.setFieldType("text");
		head_materialname.setHide(true);

		ReportColumn head_model = new ReportColumn();// 规格型号
		head_model.setCaption(this.locale_materialModel);
		head_model.setWidth(StockEstimateDetailRptQueryPlugin.width);
		head_model.setFieldKey("head_model");
		head_model.setFieldType("text");
		head_model.setHide(true);

		ReportColumn head_baseunit = new ReportColumn();// 计量单位
		head_baseunit.setCaption(this.locale_materialUnit);
		head_baseunit.setWidth(StockEstimateDetailRptQueryPlugin.width);
		head_baseunit.setFieldKey("head_baseunit");
		head_baseunit.setFieldType("text");
		head_baseunit.setHide(true);

		middle.add(head_materialnumber);
		middle.add(head_materialname);
		middle.add(head_model);
		middle.add(head_baseunit);

		// 将列分离
		for (i += 1; i < cols.size(); i++) {
			// The columns after the matched one keep their order after the inserted material
			// columns.
			behind.add(cols.get(i));
		}
		// The list is rebuilt in place, so the caller's list object now has the new order.
		cols.clear();
		cols.addAll(pre);
		cols.addAll(middle);
		cols.addAll(behind);
	}

	/**
	 * 创建多维列
	 *
	 * @param cols
	 */
	private void createColumnCaptions(List<AbstractReportColumn> cols) {

		// The auxiliary-property column comes before the four column groups, in the same order as
		// their fields in the data.
		createAssistPropertyColumns(cols);// 添加辅助属性列

		createColumnCaption(cols, this.local_periodIn, "periodin");// 期间 入库

		createColumnCaption(cols, this.local_periodWriteoff, "periodwriteoff");// 已核销

		createColumnCaption(cols, this.local_periodNotWriteoff, "periodnotwriteoff");// 未核销

		createColumnCaption(cols, this.local_periodEnd, "periodbalance");// 期末结存

	}

	/**
	 * A flex column on field assist, linked to bd_auxproperty with materialid as the referenced
	 * property.
	 */
	private void createAssistPropertyColumns(List<AbstractReportColumn> cols) {
		ReportColumn assist = new ReportColumn();// 辅助属性列
		assist.setCaption(this.locale_assistProperty);
		assist.setWidth(StockEstimateDetailRptQueryPlugin.width);
		assist.setFieldKey("assist");
		assist.setFieldType("flex");
		assist.setRefBasedataProp("materialid");
		assist.setEntityId("bd_auxproperty");
		cols.add(assist);
	}

	/**
	 * Adds a group whose three children use the keys prefix+qty, prefix+price and prefix+amount,
	 * e.g. periodinqty, periodinprice and periodinamount for prefix periodin, matching the dataset
	 * field names.
	 */
	private void createColumnCaption(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {
		ReportColumnGroup groupCol = new ReportColumnGroup();// 分组列
		groupCol.setCaption(groupName);
		groupCol.setFieldKey(fieldKey);
		cols.add(groupCol);

		ReportColumn qty = new ReportColumn();// 数量
		qty.setCaption(this.local_qty);
		qty.setWidth(StockEstimateDetailRptQueryPlugin.width);
		qty.setFieldKey(fieldKey + "qty");
		qty.setFieldType("qty"); // 数量类型
		// Quantity precision follows the unit in each row's baseunitid field, while price and
		// amount follow currencyid.
		qty.setMeasureUnitField("baseunitid");// 基本单位的字段名称，不是字段的说明文本

		ReportColumn price = new ReportColumn();// 单价
		price.setCaption(this.local_price);
		price.setWidth(StockEstimateDetailRptQueryPlugin.width);
		price.setFieldKey(fieldKey + "price");
		price.setFieldType("price");// 价格类型
		price.setCurrencyField("currencyid");

		ReportColumn amount = new ReportColumn();// 金额
		amount.setCaption(this.local_amount);
		amount.setWidth(StockEstimateDetailRptQueryPlugin.width);
		amount.setFieldKey(fieldKey + "amount");
		amount.setFieldType("amount");
		amount.setCurrencyField("currencyid");

		groupCol.getChildren().add(qty);
		groupCol.getChildren().add(price);
		groupCol.getChildren().add(amount);
	}

	/**
	 * 添加隐藏列
	 *
	 * @param cols
	 */
	private void createHideColumns(List<AbstractReportColumn> cols) {
		// Hidden columns that carry baseunitid and currencyid to the grid, so the quantity, price
		// and amount columns can find their unit and currency.
		ReportColumn baseUnitId = new ReportColumn();// 基本单位
		baseUnitId.setCaption(this.local_baseUnit);
		baseUnitId.setWidth(StockEstimateDetailRptQueryPlugin.width);
		baseUnitId.setFieldKey("baseunitid");
		baseUnitId.setFieldType("unit");
		baseUnitId.setEntityId("bd_measureunits");
		baseUnitId.setHide(true);

		ReportColumn currencyId = new ReportColumn();
		currencyId.setCaption(this.local_currency);
		currencyId.setWidth(StockEstimateDetailRptQueryPlugin.width);
		currencyId.setFieldKey("currencyid");
		currencyId.setFieldType("currency");
		currencyId.setEntityId("bd_currency");
		currencyId.setHide(true);

		ReportColumn bizEntityObject = new ReportColumn();
		bizEntityObject.setCaption(this.local_currency);
		bizEntityObject.setWidth(StockEstimateDetailRptQueryPlugin.width);
		bizEntityObject.setFieldKey("bizentityobject");
		bizEntityObject.setFieldType("text");
		bizEntityObject.setHide(true);

		ReportColumn billId = new ReportColumn();
		billId.setCaption(this.local_currency);
		billId.setWidth(StockEstimateDetailRptQueryPlugin.width);
		billId.setFieldKey("billid");
		billId.setFieldType("text");
		billId.setHide(true);

		cols.add(baseUnitId);
		cols.add(currencyId);
		cols.add(bizEntityObject);
		cols.add(billId);
	}
}
