/*
 * Builds the data and the grid columns of a cost-group statistics report that shows, per period,
 * opening, received, issued and closing quantity with standard cost, cost difference and actual
 * cost. query calls init to copy the filter into instance fields. It then loads balance rows from
 * cal_bal, or from cal_balance plus cal_balance_detail, depending on isNewBalance, and adds rows
 * for periods with no movement. Next it groups by the dimensions whose letters appear in groupType
 * and unions subtotal, period, year and grand-total rows tagged by ordercol and ordercol1, then
 * adds actual and difference unit prices. getColumns builds the grid from the same groupType
 * letters and showdetail flag, so its column keys must match the field aliases the query produces.
 */
package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.MaterialCategoryHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 库存成本分组统计表
 */
public class StockDifferGroupRptQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Receives the failure text that query's catch block builds before the exception is rethrown.
	 */
	private static final Log logger = LogFactory.getLog(StockDifferGroupRptQueryPlugin.class);
	/**
	 * Read once when the instance is built. true selects cal_bal rows and cal_initbill year
	 * figures; false selects cal_balance with its cal_balance_detail element rows and the year
	 * fields of its opening rows.
	 */
	private boolean isNewBalance  = CalBalanceModelHelper.isNewBalance();
	
	private FilterInfo filterInfo;
	
	private DynamicObject filter_costAccount;
	private DynamicObjectCollection filter_calrange;
	private DynamicObject filter_startPeriod;
	private DynamicObject filter_endPeriod;
	/**
	 * Start and end periods encoded as year * 100 + period number, e.g. year 2024 period 3 gives
	 * 202403. These numbers are compared with the balance period and endperiod fields and with
	 * periodNumberList.
	 */
	private int filter_startPeriodNumber;
	private int filter_endPeriodNumber;
	private boolean isGroupByPeriod;
	private boolean noShowZeroInOut;
	private boolean showAllZero;
	/**
	 * Each letter from B to M switches on one grouping dimension, tested by substring in hasGroup.
	 * init replaces null with "A", which no branch tests, so only the fixed account, org and
	 * material columns remain.
	 */
	private String groupType;
	/**
	 * Every non-adjusting period of the cost account's period type, in year*100+number form and
	 * ascending order, appended by init. getPeriodNumberList keeps this order in what it returns.
	 */
	private List<Integer> periodNumberList = new ArrayList<Integer>();
	/**
	 * When true, onlyShowSumRow drops rows whose ordercol and ordercol1 are both 0, which are the
	 * plain grouped rows.
	 */
	private boolean onlyShowSumRow;
	/**
	 * When true, total rows get year or month 0 and the ordercol tags sort descending, so totals
	 * come before the rows they sum instead of after them.
	 */
	private boolean topSumRow;
	/**
	 * Splits rows by cost element and subelement. init turns it off unless the account's
	 * calculation policy has calbycostelement set.
	 */
	private boolean showdetail;

	/**
	 * Local currency id, written as a literal currencyid into every total row so their price and
	 * amount columns format with it.
	 */
	private long currencyId;
	private String filter_ownertype;
	/**
	 * Owner list taken from the filter field that matches filter_ownertype. It stays null for any
	 * other or empty owner type.
	 */
	private DynamicObjectCollection filter_ownerFrom;
	private DynamicObjectCollection filter_storageOrg;
	private DynamicObjectCollection filter_warehouse;
	private DynamicObjectCollection filter_location;
	private DynamicObjectCollection filter_materialFrom;
	private DynamicObject filter_materialTo;
	/**
	 * Lot numbers split on ';' from the lotnumber filter, e.g. "L1;L2" gives two values. The field
	 * is null when the filter is empty, which skips the lot condition.
	 */
	private String[] filter_lot;
	private DynamicObjectCollection filter_project;
	private DynamicObjectCollection filter_trackNumber;
	private DynamicObjectCollection filter_invType;
	private DynamicObjectCollection filter_invStatus;
	private DynamicObjectCollection filter_mulMaterialCategory;
	/**
	 * Built by init only when a material category filter is set or grouping letter L is present.
	 * The filter builders and the category join in query read it only under those same conditions.
	 */
	private MaterialCategoryHelper materialCategoryHelper = null;

	/**
	 * Warehouse group ids from ReportUtil. An empty set adds no warehouse group condition.
	 */
	private Set<Long> warehsGroupSet = new HashSet<Long>(8);

	/**
	 * Extra dimension fields from CalBalanceModelHelper. They are appended to the cal_bal select
	 * and, without detail, to its grouping keys, but the later grouping passes do not keep them.
	 */
	private Set<String> exDimFields = new HashSet<>(16);

	
	 
    //核算范围编码
    private String getLocale_calRangeNum(){
        // Each caption getter loads a localized string by resource key, and the paired field wraps
        // it when the instance is constructed, so captions follow the language active at that
        // time.
        return ResManager.loadKDString("核算范围编码", "StockGatherRptQueryPlugin_0", "fi-cal-report");
    }
    private LocaleString locale_calRangeNum = new LocaleString(getLocale_calRangeNum());
    //核算范围名称
    private String getLocale_calRangeName(){
        return ResManager.loadKDString("核算范围名称", "StockGatherRptQueryPlugin_1", "fi-cal-report");
    }
    private LocaleString locale_calRangeName = new LocaleString(getLocale_calRangeName());
    //货主编码
    private String getLocale_ownerNum(){
        return ResManager.loadKDString("货主编码", "StockGatherRptQueryPlugin_2", "fi-cal-report");
    }
    private LocaleString locale_ownerNum = new LocaleString(getLocale_ownerNum());
    //货主名称
    private String getLocale_ownerName(){
        return ResManager.loadKDString("货主名称", "StockGatherRptQueryPlugin_3", "fi-cal-report");
    }
    private LocaleString locale_ownerName = new LocaleString(getLocale_ownerName());
    //库存组织编码
    private String getLocale_storageOrgNum(){
        return ResManager.loadKDString("库存组织编码", "StockGatherRptQueryPlugin_4", "fi-cal-report");
    }
    private LocaleString locale_storageOrgNum = new LocaleString(getLocale_storageOrgNum());
    //库存组织名称
    private String getLocale_storageOrgName(){
        return ResManager.loadKDString("库存组织名称", "StockGatherRptQueryPlugin_5", "fi-cal-report");
    }
    private LocaleString locale_storageOrgName = new LocaleString(getLocale_storageOrgName());
    //仓库编码
    private String getLocale_warehouseNum(){
        return ResManager.loadKDString("仓库编码", "StockGatherRptQueryPlugin_6", "fi-cal-report");
    }
    private LocaleString locale_warehouseNum = new LocaleString(getLocale_warehouseNum());
    //仓库名称
    private String getLocale_warehouseName(){
        return ResManager.loadKDString("仓库名称", "StockGatherRptQueryPlugin_7", "fi-cal-report");
    }
    private LocaleString locale_warehouseName = new LocaleString(getLocale_warehouseName());
    //仓库分组编码
    private String getLocale_WarehouseGroupNum(){
        return ResManager.loadKDString("仓库分组编码", "StockGatherRptQueryPlugin_41", "fi-cal-report");
    }
    private LocaleString locale_warehouseGroupNum = new LocaleString(getLocale_WarehouseGroupNum());
    //仓库分组名称
    private String getLocale_WarehouseGroupName(){
        return ResManager.loadKDString("仓库分组名称", "StockGatherRptQueryPlugin_42", "fi-cal-report");
    }
    private LocaleString locale_warehouseGroupName = new LocaleString(getLocale_WarehouseGroupName());

    //存货类别编码
    private String getLocale_MaterialCategoryNum(){
        return ResManager.loadKDString("存货类别编码", "StockGatherRptQueryPlugin_55", "fi-cal-report");
    }
    private LocaleString locale_MaterialCategoryNum = new LocaleString(getLocale_MaterialCategoryNum());
    //存货类别名称
    private String getLocale_MaterialCategoryName(){
        return ResManager.loadKDString("存货类别名称", "StockGatherRptQueryPlugin_56", "fi-cal-report");
    }
    private LocaleString locale_MaterialCategoryName = new LocaleString(getLocale_MaterialCategoryName());

    //仓位编码
    private String getLocale_locationNum(){
        return ResManager.loadKDString("仓位编码", "StockGatherRptQueryPlugin_8", "fi-cal-report");
    }
    
    /**
     * Static, so unlike the instance captions this one is resolved once when the class is
     * initialized and then shared by every later instance.
     */
    private static final LocaleString locale_trackNum =new LocaleString(getlocale_trackNum());
    
    private static  final  String getlocale_trackNum(){
    	 return ResManager.loadKDString("跟踪号", "StockGatherRptQueryPlugin_26", "fi-cal-report");
    }
    
    private LocaleString locale_locationNum = new LocaleString(getLocale_locationNum());
    //仓位名称
    private String getLocale_locationName(){
        return ResManager.loadKDString("仓位名称", "StockGatherRptQueryPlugin_9", "fi-cal-report");
    }
    private LocaleString locale_locationName = new LocaleString(getLocale_locationName());
    //批号
    private String getLocale_lot(){
        return ResManager.loadKDString("批号", "StockGatherRptQueryPlugin_10", "fi-cal-report");
    }
    private LocaleString locale_lot = new LocaleString(getLocale_lot());
    //辅助属性
    private String getLocale_assistProperty(){
        return ResManager.loadKDString("辅助属性", "StockGatherRptQueryPlugin_11", "fi-cal-report");
    }
    private LocaleString locale_assistProperty = new LocaleString(getLocale_assistProperty());
    //项目号
    private String getLocale_projectNum(){
        return ResManager.loadKDString("项目号", "StockGatherRptQueryPlugin_12", "fi-cal-report");
    }
    private LocaleString locale_projectNum = new LocaleString(getLocale_projectNum());
    //物料编码
    private String getLocale_materialNum(){
        return ResManager.loadKDString("物料编码", "StockGatherRptQueryPlugin_13", "fi-cal-report");
    }
    private LocaleString locale_materialNum = new LocaleString(getLocale_materialNum());
    //物料名称
    private String getLocale_materialName(){
        return ResManager.loadKDString("物料名称", "StockGatherRptQueryPlugin_14", "fi-cal-report");
    }
    private LocaleString locale_materialName = new LocaleString(getLocale_materialName());
    //成本要素编码
    private String getLocale_costelementNum(){
        return ResManager.loadKDString("成本要素编码", "StockGatherRptQueryPlugin_15", "fi-cal-report");
    }
    private LocaleString locale_costelementNum = new LocaleString(getLocale_costelementNum());
    //成本要素名称
    private String getLocale_costelementName(){
        return ResManager.loadKDString("成本要素名称", "StockGatherRptQueryPlugin_16", "fi-cal-report");
    }
    private LocaleString locale_costelementName = new LocaleString(getLocale_costelementName());
    //成本子要素编码
    private String getLocale_costsubelementNum(){
        return ResManager.loadKDString("成本子要素编码", "StockGatherRptQueryPlugin_17", "fi-cal-report");
    }
    private LocaleString locale_costsubelementNum = new LocaleString(getLocale_costsubelementNum());
    //成本子要素名称
    private String getLocale_costsubelementName(){
        return ResManager.loadKDString("成本子要素名称", "StockGatherRptQueryPlugin_18", "fi-cal-report");
    }
    private LocaleString locale_costsubelementName = new LocaleString(getLocale_costsubelementName());
    //规格型号
    private String getLocale_model(){
        return ResManager.loadKDString("规格型号", "StockGatherRptQueryPlugin_19", "fi-cal-report");
    }
    private LocaleString locale_model = new LocaleString(getLocale_model());
    //基本单位
    private String getLocale_baseUnit(){
        return ResManager.loadKDString("基本单位", "StockGatherRptQueryPlugin_20", "fi-cal-report");
    }
    private LocaleString locale_baseUnit = new LocaleString(getLocale_baseUnit());
    //期初结存
    private String getLocale_periodBegin(){
        return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21", "fi-cal-report");
    }
    private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());
    //本期收入
    private String getLocale_periodIn(){
        return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22", "fi-cal-report");
    }
    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());
    //本期发出
    private String getLocale_periodOut(){
        return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23", "fi-cal-report");
    }
    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
    //期末结存
    private String getLocale_periodEnd(){
        return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24", "fi-cal-report");
    }
    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());
    //数量
    private String getLocale_qty(){
        return ResManager.loadKDString("数量", "StockGatherRptQueryPlugin_25", "fi-cal-report");
    }
    private LocaleString locale_qty = new LocaleString(getLocale_qty());
    //单位标准成本
    private String getLocale_price(){
        return ResManager.loadKDString("单位标准成本", "StockDifferGroupRptQueryPlugin_4", "fi-cal-report");
    }
    /**
     * Caption for the periodXprice columns, which hold standard amount divided by quantity.
     */
    private LocaleString locale_price = new LocaleString(getLocale_price());
    //标准成本
    private String getLocale_standardAmount(){
        return ResManager.loadKDString("标准成本", "StockDifferGroupRptQueryPlugin_1", "fi-cal-report");
    }
    private LocaleString locale_standardAmount = new LocaleString(getLocale_standardAmount());
    //实际成本
    private String getLocale_actualAmount(){
        return ResManager.loadKDString("实际成本", "StockDifferGroupRptQueryPlugin_2", "fi-cal-report");
    }
    private LocaleString locale_actualAmount = new LocaleString(getLocale_actualAmount());
    //单位实际成本
    private String getLocale_actualPrice(){
        return ResManager.loadKDString("单位实际成本", "StockDifferGroupRptQueryPlugin_5", "fi-cal-report");
    }
    private LocaleString locale_actualPrice = new LocaleString(getLocale_actualPrice());
    //差异
    private String getLocale_differAmount(){
        return ResManager.loadKDString("差异", "StockDifferGroupRptQueryPlugin_3", "fi-cal-report");
    }
    /**
     * Caption for the differamount columns. Actual amount in this report is built as standard
     * amount plus this difference.
     */
    private LocaleString locale_differAmount = new LocaleString(getLocale_differAmount());
    //币别
    private String getLocale_currency(){
        return ResManager.loadKDString("币别", "StockGatherRptQueryPlugin_28", "fi-cal-report");
    }
    private LocaleString locale_currency = new LocaleString(getLocale_currency());
    // 单位实际成本-差异-结存
    private String getLocale_enddiffactualprice() {
        return ResManager.loadKDString("单位实际成本差异-结存", "StockDifferGroupRptQueryPlugin_6", "fi-cal-report");
    }
    /**
     * Caption for enddiffactualprice: the closing actual unit price minus the average actual unit
     * price of opening plus receipts.
     */
    private LocaleString locale_enddiffactualprice = new LocaleString(getLocale_enddiffactualprice());
    // 单位实际成本-差异-发出
    private String getLocale_outdiffactualprice() {
        return ResManager.loadKDString("单位实际成本差异-发出", "StockDifferGroupRptQueryPlugin_7", "fi-cal-report");
    }

    /**
     * Caption for outdiffactualprice: the issue actual unit price minus the same
     * opening-plus-receipts average.
     */
    private LocaleString locale_outdiffactualprice = new LocaleString(getLocale_outdiffactualprice());
    /**
     * Shared 100px width used by most generated columns.
     */
    private static final LocaleString width = new LocaleString("100px");
	
	/**
	 * Copies every filter value the query needs into fields, resolves flags that depend on the
	 * policy, and loads the period calendar. All later query steps read these fields, which is why
	 * query calls init first.
	 */
	private void init(ReportQueryParam param) {
		filterInfo = param.getFilter();
		filter_costAccount = filterInfo.getDynamicObject("costaccount");
		filter_calrange = filterInfo.getDynamicObjectCollection("mulcalrange");
		filter_startPeriod = filterInfo.getDynamicObject("startperiod");
		filter_endPeriod = filterInfo.getDynamicObject("endperiod");
		// Makes periods comparable as numbers, e.g. year 2023 period 12 gives 202312 and year 2024
		// period 1 gives 202401, so numeric order matches calendar order.
		filter_startPeriodNumber = filter_startPeriod.getInt("periodyear") * 100 + filter_startPeriod.getInt("periodnumber");
		filter_endPeriodNumber = filter_endPeriod.getInt("periodyear") * 100 + filter_endPeriod.getInt("periodnumber");
		isGroupByPeriod = filterInfo.getBoolean("groupbyperiod");
		noShowZeroInOut = filterInfo.getBoolean("noshowzeroinout");
		showAllZero = filterInfo.getBoolean("showallzero");
		groupType = filterInfo.getString("mulgrouptype");
		showdetail = filterInfo.getBoolean("showdetail");
		// Assumes the selected cost account has a calculation policy. Its cached record decides
		// whether detail by cost element is allowed.
		Object calPolicyId = filter_costAccount.getDynamicObject("calpolicy").getPkValue();
		//缓存中获取核算政策
		DynamicObject calPolicy  = BusinessDataServiceHelper.loadSingleFromCache(calPolicyId, "cal_bd_calpolicy");
		//只有启用成本要素核算的核算政策才支持成本分组统计表的按成本要素汇总展示明细
		showdetail = showdetail && calPolicy.getBoolean("calbycostelement");
		if(groupType == null)
			groupType ="A";
		
		onlyShowSumRow = filterInfo.getBoolean("onlyshowsumrow");
		topSumRow = filterInfo.getBoolean("topsumrow");
		
		//按成本账簿核算政策的期间类型取非调整期间
		DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype", new QFilter[]{new QFilter("id", "=", filter_costAccount.get("id"))});
		QFilter q = new QFilter("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
		// Adjusting periods are excluded, so zero-movement copies are never created for them.
		q.and(new QFilter("isadjustperiod", "=", false));
		// Sorted by year, then by number. getPeriodNumberList and the index-based loops in
		// insertZeroInOutPeriod rely on this ascending order.
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[]{q}, "periodyear asc,periodnumber asc");
		for(DynamicObject info : coll){
			int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
			periodNumberList.add(periodNumber);
		}
		
		// Assumes localcurrency is filled in. Its id later tags the total rows.
		currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");
		
		filter_ownertype = (String)filterInfo.getValue("ownertypehead");
		// Only the org, supplier and customer owner types pick an owner list. Otherwise the owner
		// filter helpers receive the type with a null list.
		if(StringUtils.isNotEmpty(filter_ownertype)){
			if("bos_org".equals(filter_ownertype)){
				filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
			}else if("bd_supplier".equals(filter_ownertype)){
				filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
			}else if("bd_customer".equals(filter_ownertype)){
				filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
			}
		} 
		filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
		warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
		filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
		filter_location = filterInfo.getDynamicObjectCollection("mullocation");
		filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
		filter_materialTo = filterInfo.getDynamicObject("materialto");
		if(StringUtils.isNotEmpty(filterInfo.getString("lotnumber")))
			filter_lot = filterInfo.getString("lotnumber").split(";");
		filter_project = filterInfo.getDynamicObjectCollection("mulproject");
		filter_trackNumber=filterInfo.getDynamicObjectCollection("multracknum");
		filter_invType = filterInfo.getDynamicObjectCollection("mulinvtype");
		filter_invStatus = filterInfo.getDynamicObjectCollection("mulinvstatus");
		filter_mulMaterialCategory = filterInfo.getDynamicObjectCollection("mulmatcategory");
		// The helper gets a one-element collection holding the chosen cost account. It gets the
		// owner list only when owners are organizations.
		if (filter_mulMaterialCategory != null || hasGroup(groupType, ("L"))) {
			DynamicObjectCollection costacconts = new DynamicObjectCollection();
			costacconts.add(filter_costAccount);
			materialCategoryHelper = new MaterialCategoryHelper(costacconts, "bos_org".equals(filter_ownertype) ? filter_ownerFrom : null, filter_mulMaterialCategory);
		}

		// 获取扩展核算维度
		exDimFields = CalBalanceModelHelper.getExDimField();
	}
	
	/**
	 * Runs the pipeline in a fixed order, because each step expects the fields the previous one
	 * produced. For example, the price steps need the quantities of the total rows, and ordercol
	 * exists only after unionGroupDataSet.
	 */
	public DataSet query(ReportQueryParam param, Object extra) throws Throwable {
		try {
			init(param);
			DataSet dataSet = getDateSet();
			//插入收发情况为0的期间
			dataSet = insertZeroInOutPeriod(dataSet);
			//查询存货类别
			if(hasGroup(groupType,"L")) {
				// Joins the category by owner and material, so a material can fall into different
				// categories for different owners. Rows without a match keep a null category.
				dataSet = dataSet.leftJoin(materialCategoryHelper.getMaterialCategoryDataSet(false))
						.on("owner", "owner")
						.on("materialid", "material")
						.select(dataSet.getRowMeta().getFieldNames(),new String []{"materialcategory"})
						.finish();
			}
			//按照分组类型分组求发生额
			dataSet = groupDataSet(dataSet);
			//按照期间汇总
			dataSet = groupDataSetByPeriod(dataSet);
			//不显示收发都为0的期间
			dataSet = noShowZeroInOut(dataSet);
			//增加合计，本年合计，总计行
			dataSet = unionGroupDataSet(dataSet);
			

			//增加单位实际成本
			dataSet = addActualPrice(dataSet);
			// 增加差异单位实际成本
			dataSet = addDiffActualPrice(dataSet);
			// 仅显示合计行
			dataSet = onlyShowSumRow(dataSet);
			// Adds ownernumber as a copy of owner when owner grouping (C) is chosen. It is added
			// after all unions and sorting.
			if (hasGroup(groupType, ("C"))) dataSet = dataSet.addField("owner", "ownernumber");
			
			return dataSet;
		} catch (Throwable e) {
			// Builds a log entry prefixed with the report key. Business exceptions log only their
			// message; any other throwable logs its message and at most 256 stack frames. The
			// original throwable is rethrown either way.
			StringBuilder sBuilder = new StringBuilder("cal_stockdiffergrouprpt："); 
			if(!(e instanceof KDBizException)){
				//先取到异常信息包装
				if (e.getMessage() != null) sBuilder.append(e.getMessage()).append("\n");
				StackTraceElement[] errs = e.getStackTrace();
				int i = 0;
				for(StackTraceElement err : errs){
					// Caps the number of frames written at 256.
					if(i == 256) break;
					sBuilder.append(err.toString()).append("\n");
					i++;
				}
			}else{
				if(e.getMessage()!=null) sBuilder.append(e.getMessage());
			}
			logger.info(sBuilder.toString());
			throw e;
		}
	}
	
	/**
	 * Loads balance rows that overlap the period range, shaped for the later steps. Rows carry
	 * report field names, one per balance (or per balance and cost element with detail), and in
	 * the old model actual amount is built as standard plus difference.
	 */
	private DataSet getDateSet(){
		QFilter q = getFilter(false);
		DataSet dataSet = null;
		StringBuilder exFields = new StringBuilder();
		// Builds ",f1,f2" from exDimFields so it can be appended directly to a select list or a
		// list of grouping keys.
		if (!exDimFields.isEmpty()) {
			for (String exField : exDimFields) {
				exFields.append(",").append(exField);
			}
		}
		if(isNewBalance){
			DataSet balSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", getNewBalSelectFields() + exFields, new QFilter[]{q}, null);
			//显示明细下按要素拆分
			if(showdetail){
				dataSet = balSet;
			}else{
				//按要素汇总时要把根据要素拆分的行去掉，即按物料跟踪号批次辅助属性项目等不再进行拆分
				dataSet = balSet.groupBy((getBalNoDetailSelectFields(false) + exFields).split(","))
						.max("id")
						.max("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
						.max("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
						.max("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
						.max("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount")
						.finish();
				//成本要素列置空
				dataSet = dataSet.select(getBalNoShowDetailFinalSelectFields());
			}
		}else{
			// Old model. Without detail, the select already blanks the element columns and adds
			// standard plus difference; with detail it omits both, and they come from
			// cal_balance_detail below.
			DataSet balSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", getBalSelectFields(), new QFilter[]{q}, null);
			if(showdetail){
				// Ids are read from a copy so that balSet is still available for the join.
				DataSet tempDataSet = balSet.copy();
				Set<Object> balIds = new HashSet<>();
				for (Row row : tempDataSet) {
					balIds.add(row.get("id"));
				}
				//根据结存ID查出所有详细表信息
				QFilter qFilter = new QFilter("balid", "in", balIds);
				// Detail rows are left-joined on balid, so a balance without detail rows still
				// appears, with null element and amount fields. The projection rebuilds actual
				// amount as standard plus difference.
				DataSet adjustDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),  "cal_balance_detail", getBalDetailSelectFields(), new QFilter[]{qFilter}, null);
				//左链接，就算结存在要素表中没有数据，也能查出结果
				dataSet = balSet.join(adjustDetailDataSet, JoinType.LEFT).on("id", "balid")
						.select(getBalNoDetailSelectFields(true).split(",")
							, getBalDetailAllSelectFields().split(",")).finish();
			}else{
				dataSet = balSet;
			}
		}
		// Applied in both models, after the row shape is fixed.
		dataSet = filterNoEnableStandardCostSet(dataSet);
		return dataSet;
	}

	/**
	 * When the cost account does not enable standard cost, keeps only rows whose accounttype is
	 * 'D'; otherwise returns the set unchanged.
	 */
	private DataSet filterNoEnableStandardCostSet(DataSet dataSet) {
		QFilter qFilter1 = new QFilter("id", "=", filter_costAccount.getPkValue());
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablestandardcost", new QFilter[]{qFilter1});
		boolean enableStandardCost = costAccount.getBoolean("enablestandardcost");
		if (!enableStandardCost) {
			dataSet = dataSet.filter("accounttype = 'D'");
		}
		return dataSet;
	}
	
	//插入收发都为0的期间
	private DataSet insertZeroInOutPeriod(DataSet dataSet){
		// A balance row spans periodnumber through endperiod (0 marks an opening row, 999999 an
		// open end) but appears once in the data. For each range period where the row's closing
		// balance still stands with no movement, its id is queued in unionMap.
		// unionZeroInOutDataSet then adds a copy of the row for that period.
		DataSet resultDataSet = dataSet;
		// Two copies are taken: the loop reads one for ids and periods, and the other is the
		// source for the added rows.
		DataSet dataSet1 = dataSet.copy();
		DataSet dataSet2 = dataSet.copy();
		Map<Integer, StringBuilder> unionMap = new HashMap<Integer, StringBuilder>();
		for(Row row : dataSet1){
			int periodNumber = row.getInteger("periodnumber");
			int endPeriodNumber = row.getInteger("endperiod");
			long id = row.getLong("id");
			// Open-ended opening row: its closing balance holds for every period of the filter
			// range. The opening row itself has periodnumber 0 and is removed by the final range
			// filter, so its figures appear only through these copies.
			if(periodNumber == 0 && endPeriodNumber == 999999){
				//期初数据保留过滤
				List<Integer> periodList = getPeriodNumberList(filter_startPeriodNumber, filter_endPeriodNumber);
				for(int i =0; i<periodList.size(); i++){
					cacheUnionMap(id, periodList.get(i), unionMap);
				}
			}
			// Opening row that ends after the range start. If it ends after the filter end, every
			// range period gets a copy. Otherwise the loop skips the last list entry, e.g. range
			// 202301-202306 with endperiod 202304 gives list 202301..202304 and copies for 202301
			// to 202303.
			if(periodNumber == 0 && endPeriodNumber != 999999 && endPeriodNumber > filter_startPeriodNumber){
				//结存数据
				if(filter_endPeriodNumber < endPeriodNumber){
					List<Integer> periodList = getPeriodNumberList(filter_startPeriodNumber, filter_endPeriodNumber);
					for(int i =0; i<periodList.size(); i++){
						cacheUnionMap(id, periodList.get(i), unionMap);
					}
				}else{
					List<Integer> periodList = getPeriodNumberList(filter_startPeriodNumber, endPeriodNumber);
					for(int i =0; i<periodList.size()-1; i++){
						cacheUnionMap(id, periodList.get(i), unionMap);
					}
				}
			}
			// Movement row with a known end. Index 0 is the row's own period, which already
			// exists, so copies start at index 1. When endperiod is within the range the last
			// entry is skipped too, e.g. period 202302, endperiod 202305 and filter end 202312
			// give copies for 202303 and 202304.
			if(periodNumber != 0 && endPeriodNumber != 999999){
				//本期数据
				if(filter_endPeriodNumber < endPeriodNumber){
					List<Integer> periodList = getPeriodNumberList(periodNumber, filter_endPeriodNumber);
					for(int i =1; i<periodList.size(); i++){
						cacheUnionMap(id, periodList.get(i), unionMap);
					}
				}else{
					List<Integer> periodList = getPeriodNumberList(periodNumber, endPeriodNumber);
					for(int i =1; i<periodList.size()-1; i++){
						cacheUnionMap(id, periodList.get(i), unionMap);
					}
				}
			}
			// Open-ended movement row: copies go into every later period up to the filter end. A
			// row already at or after the filter end gets none.
			if(periodNumber != 0 && endPeriodNumber == 999999){
				//本期数据为0值期间
				//双方都取期初第一期开始的情况，0值期间的期末肯定和最后一期期末相等
				if(periodNumber < filter_endPeriodNumber){
					List<Integer> periodList = getPeriodNumberList(periodNumber, filter_endPeriodNumber);
					for(int i =1; i<periodList.size(); i++){
						cacheUnionMap(id, periodList.get(i), unionMap);
					}
				}
			}
		}
		resultDataSet = unionZeroInOutDataSet(resultDataSet, dataSet2, unionMap);
		// After the copies are added, the range filter drops rows with periodnumber 0 and any
		// period outside start..end.
		QFilter q = new QFilter("periodnumber", ">=", filter_startPeriodNumber);
		q.and("periodnumber", "<=", filter_endPeriodNumber);
		//过滤结果，并加上start end条件
		return resultDataSet.filter(q.toString());
	}
	
	/**
	 * Returns the calendar periods between two encoded periods, inclusive and ascending. The list
	 * is empty when start is after end or when no period falls inside.
	 */
	private List<Integer> getPeriodNumberList(int startPeriod, int endPeriod){
		List<Integer> list = new ArrayList<Integer>();
		for(int period : periodNumberList){
			if(period >= startPeriod && period <= endPeriod){
				list.add(period);
			}
		}
		return list;
	}
	
	/**
	 * For each queued period, takes the rows whose id is in that period's comma-joined list and
	 * projects them as zero-movement rows for that period. With an empty map the input comes back
	 * unchanged.
	 */
	private DataSet unionZeroInOutDataSet(DataSet dataSet, DataSet dataSet2, Map<Integer, StringBuilder> unionMap){
		for(Map.Entry<Integer, StringBuilder> entry : unionMap.entrySet()){
			String id = entry.getValue().toString();
			DataSet zeroInOutDataSet = dataSet2.filter("id in (" + id + ")").select(getBalSelectAliasFields(entry.getKey()));
			dataSet = dataSet.union(zeroInOutDataSet);
		}
		return dataSet;
	}
	
	/**
	 * Projection for a zero-movement copy. The period literal becomes periodnumber and is split
	 * into year and month (202307 gives year 2023 and month 7), and endperiod is 0. Opening values
	 * take the row's closing values, receipts and issues are 0, and closing values stay; the field
	 * order follows the balance select lists so the union lines up.
	 */
	private String getBalSelectAliasFields(int period){
		int year = period / 100;
		int month = period % 100;
		String select = "id,accounttype,costaccountnumber,costaccountname,calorgnumber,calorgname," + period + " as periodnumber,0 as endperiod," + year + " as year," + month + " as month,"
				+ "ownertype,owner,storageorgnumber,storageorgname,storageorgid,"
				+ "warehousenumber,warehousename,warehouseid,warehsgroupnumber,warehsgroupname,warehsgroupid,locationnumber,locationname,locationid,invtype,invstatus,"
				+ "materialnumber,materialname,materialid,model,mversion,projectname,projectid,tracknumber,lot,assist,"
				+ "baseunitname,baseunitid,qtyprecision,currencyid,"
				+ "costelementnumber,costelementname,costsubelementnumber,costsubelementname,"
				+ "periodendqty as periodbeginqty,periodendamount as periodbeginamount,periodenddifferamount as periodbegindifferamount,periodendstandardamount as periodbeginstandardamount,"
				+ "0.0 as periodinqty,0.0 as periodinamount,0.0 as periodindifferamount,0.0 as periodinstandardamount,"
				+ "0.0 as periodoutqty,0.0 as periodoutamount,0.0 as periodoutdifferamount,0.0 as periodoutstandardamount,"
				+ "periodendqty,periodendamount,periodenddifferamount,periodendstandardamount";
		return select;
	}
	
	/**
	 * Appends the id to the period's list with comma separators, e.g. ids 5 then 9 for one period
	 * give "5,9", ready for an id in (...) filter.
	 */
	private void cacheUnionMap(long id, int period, Map<Integer, StringBuilder> unionMap){
		if(unionMap.containsKey(period)){
			StringBuilder sb = unionMap.get(period);
			sb.append(",").append(id);
		}else{
			StringBuilder sb = new StringBuilder();
			sb.append(id);
			unionMap.put(period, sb);
		}
	}
	
	@SuppressWarnings("unused")
	private DataSet joinOwnerDataSet(DataSet dataSet){
		DataSet copyDataSet = dataSet.copy();
		Set<Long> set = new HashSet<Long>();
		for(Row row : copyDataSet){
			set.add(row.getLong("ownerid"));
		}
		QFilter q = new QFilter("id", "in", set);
		
		DataSet ownerSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name,number", q.toArray(), null);
		DataSet supplierSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_supplier", "id,name,number", q.toArray(), null);
		ownerSet = ownerSet.union(supplierSet);
		
		return dataSet.join(ownerSet, JoinType.LEFT).on("ownerid", "id")
				.select(getBalSelectAliasFields().split(","), new String[]{"number as ownernumber", "name as ownername"}).finish();
	}
	
	//分组求和
	private DataSet groupDataSet(DataSet dataSet){
		// Sums in three passes. The first groups by every dimension plus the element columns,
		// merging rows that share all of them. Without detail, a second pass drops the element
		// columns, using max for quantities and sum for amounts. The last pass groups by the
		// chosen report dimensions, so two lots in one warehouse add up when only warehouse
		// grouping is chosen.
		DataSet dataSet1 = dataSet.groupBy(getGroupCols().split(",")).sum("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
				.sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
				.sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
				.sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount").finish();
		//按要素汇总，成本要素设置为空
		if(!showdetail){
			dataSet1 = dataSet1.groupBy(getGroupColsWithOutCostElement().split(",")).max("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
					.max("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
					.max("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
					.max("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount")
					.finish();
		}
		dataSet1 = dataSet1.groupBy(getGroupCols(true).split(",")).sum("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
				.sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
				.sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
				.sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount").finish();
		// Adds the standard unit price for each block: standard amount divided by quantity, or 0
		// when quantity is 0.
		return dataSet1.select(getFinalSelectFields().split(","));
	}
	
	/**
	 * Report field list: the grouping keys with periods, followed by each block's quantity and its
	 * actual, difference and standard amounts, plus a derived standard unit price.
	 */
	private String getFinalSelectFields(){
		String select = getGroupCols(true);
		select += ",periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,"
				+ getPriceSelect("periodbeginstandardamount", "periodbeginqty") +" as periodbeginprice,"
				+ "periodinqty,periodinamount,periodindifferamount,periodinstandardamount,"
				+ getPriceSelect("periodinstandardamount", "periodinqty") +" as periodinprice,"
				+ "periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,"
				+ getPriceSelect("periodoutstandardamount", "periodoutqty") +" as periodoutprice,"
				+ "periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,"
				+ getPriceSelect("periodendstandardamount", "periodendqty") +" as periodendprice";
		return select;
	}

	/**
	 * Same layout, but quantities and standard prices are forced to 0. It is used for cost element
	 * detail rows, so only their subtotal rows show quantity.
	 */
	private String getFinalSelectFieldsWithNoQty(){
		String select = getGroupCols(true);
		select += ",0 as periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,"
				+ "0 as periodbeginprice,"
				+ "0 as periodinqty,periodinamount,periodindifferamount,periodinstandardamount,"
				+ "0 as periodinprice,"
				+ "0 as periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,"
				+ "0 as periodoutprice,"
				+ "0 as periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,"
				+ "0 as periodendprice";
		return select;
	}
	
	//按期间汇总
	private DataSet groupDataSetByPeriod(DataSet dataSet){
		// Collapses all periods into one row per group. Opening figures come from the row with the
		// lowest periodnumber (minP), receipts and issues add up, and closing figures come from
		// the highest (maxP). E.g. opening 10 in 202301, receipts 5 and 3, and closing 12 in
		// 202306 give 10, 8 and 12.
		if(isGroupByPeriod){
			DataSet dataSet1 = dataSet.groupBy(getGroupCols(false).split(","))
					.minP("periodnumber","periodbeginqty","periodbeginqty").minP("periodnumber","periodbeginamount","periodbeginamount").minP("periodnumber","periodbegindifferamount","periodbegindifferamount").minP("periodnumber","periodbeginstandardamount","periodbeginstandardamount")
					.sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
					.sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
					.maxP("periodnumber", "periodendqty","periodendqty").maxP("periodnumber", "periodendamount","periodendamount").maxP("periodnumber","periodenddifferamount","periodenddifferamount").maxP("periodnumber", "periodendstandardamount","periodendstandardamount")
					.finish();
			// periodnumber becomes the text "start-end" built from the two periods' number fields.
			// year and month are 0, so the sort treats all such rows alike.
			dataSet1 = dataSet1.addField("concat(concat('" + filter_startPeriod.getString("number") + "','-'),'" + filter_endPeriod.getString("number") + "')", "periodnumber").addField("0", "year").addField("0", "month");
			return dataSet1.select(getFinalSelectFields().split(","));
		}
		return dataSet;
	}

	//过滤收发都为零的行
	private DataSet noShowZeroInOut(DataSet dataSet){
		//过滤掉分组后期初和收发都为0的行
		if(!showAllZero)
			dataSet = dataSet.filter("periodbeginqty <> 0 or periodinqty <> 0 or periodoutqty <> 0 or periodbeginamount <> 0 or periodinamount <> 0 or periodoutamount <> 0");
		// Unless showAllZero is set, rows with zero opening, receipt and issue quantity and actual
		// amount are dropped first. With noShowZeroInOut also set, rows without any receipt or
		// issue quantity, standard amount or difference are dropped as well, even if they have an
		// opening balance.
		if(noShowZeroInOut)
			return dataSet.filter("periodinqty <> 0 or periodinstandardamount <> 0 or periodindifferamount <> 0 or periodoutqty <> 0 or periodoutstandardamount <> 0 or periodoutdifferamount <> 0 ");
		return dataSet;
	}
	
	/**
	 * Adds total rows and tags every row with ordercol and ordercol1: grouped rows 0/0, subtotals
	 * 0/1, period totals 1/2, year totals 2/3, grand total 3/4. With isGroupByPeriod, only
	 * subtotals (0/1) and a grand total (1/2) are added. getOrders then sorts each total next to
	 * the rows it sums.
	 */
	private DataSet unionGroupDataSet(DataSet dataSet){
		//合计,本期合计累计收发
		DataSet periodHappenTotalDataSet = dataSet.copy();
		// With detail, subtotals per period, dimension and material take max for quantities and
		// sum for amounts across element rows. They keep the base unit of the row with the highest
		// quantity precision. Only element rows with some nonzero standard amount or difference
		// remain, and their quantities are zeroed.
		if(showdetail){
			periodHappenTotalDataSet = periodHappenTotalDataSet.groupBy(getGroupCols("0").split(","))
				.max("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
				.max("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
				.max("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
				.max("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount")
				.max("qtyprecision").maxP("qtyprecision", "baseunitid").finish();
			//过滤标准成本和差异全部为0的行
			String str = "periodbeginstandardamount <>0 or periodbegindifferamount <> 0 or periodinstandardamount <> 0 or periodindifferamount <> 0 or periodoutstandardamount <> 0 or periodoutdifferamount <> 0";
			//明细行数量置为0
			dataSet = dataSet.filter(str).select(getFinalSelectFieldsWithNoQty().split(","));
		}else{
			//累计收发
			periodHappenTotalDataSet = periodHappenTotalDataSet.groupBy(getGroupCols("0").split(","))
					.sum("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
					.sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
					.sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
					.sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount")
					.max("qtyprecision").maxP("qtyprecision", "baseunitid").finish();
		}
		// Labels the subtotals. With detail, costelementname holds the subtotal caption for each
		// material; otherwise materialnumber holds it and the other material columns are blank.
		periodHappenTotalDataSet = periodHappenTotalDataSet.select(getFinalSelectFields("0").split(","));
		
		// Periods are already collapsed here, so the grand total simply sums the subtotal rows,
		// opening and closing included.
		if(isGroupByPeriod){
			//按期间汇总时只加入总计
			DataSet allTotalDataSet = periodHappenTotalDataSet.copy();
			allTotalDataSet = allTotalDataSet.groupBy(getGroupCols("3").split(",")).sum("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
					.sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
					.sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
					.sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount")
					.max("qtyprecision").maxP("qtyprecision", "baseunitid").finish();
			allTotalDataSet = allTotalDataSet.select(getFinalSelectFields("3").split(","));
			
			return dataSet.addField("0", "ordercol").addField("0", "ordercol1")
					.union(periodHappenTotalDataSet.addField("0", "ordercol").addField("1", "ordercol1"))
					.union(allTotalDataSet.addField("1", "ordercol").addField("2", "ordercol1"))
					.orderBy(getOrders().split(","));
		}

		//月合计
		DataSet periodTotalDataSet = periodHappenTotalDataSet.copy();
		// Period totals sum the subtotals over all dimensions within each period. The year totals
		// and the grand total are built from this set.
		periodTotalDataSet = periodTotalDataSet.groupBy(getGroupCols("1").split(",")).sum("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
								.sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
								.sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
								.sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount")
								.max("qtyprecision").maxP("qtyprecision", "baseunitid").finish();

		periodTotalDataSet = periodTotalDataSet.select(getFinalSelectFields("1").split(","));
		
		//本年合计
		DataSet yearTotalDataSet = periodTotalDataSet.copy();
		// Year totals add up receipts and issues per year only. Opening and closing are set to 0
		// in the join below.
		yearTotalDataSet = yearTotalDataSet.groupBy(getGroupCols("2").split(",")).sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
								.sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
								.max("qtyprecision").maxP("qtyprecision", "baseunitid").finish();
		//获取按年的期初数据
		DataSet beginDataSet = null;
		// Yearly receipt and issue figures come from cal_initbill entries in the new model, and
		// from cal_balance opening rows (period = 0, via getFilter(true)) in the old one, summed
		// per year. In the new model, actual cost is cost plus difference, and standard cost
		// counts only when the account enables standard cost or accounttype is 'D'.
		if(isNewBalance){
			beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", "period.periodyear as year,"
					+ "entryentity.yearinqty as yearinqty,entryentity.yearincost + entryentity.yearincostdiff as yearinactualcost,"
					+ "entryentity.yearincostdiff as yearincostdiff,case when costaccount.enablestandardcost = '1' or  entryentity.accounttype = 'D' "
					+ "then entryentity.yearincost else 0 end as yearinstandradcost,"
					+ "entryentity.yearissueqty as yearissueqty,entryentity.yearissuecost + entryentity.yearissuecostdiff as yearissueactualcost,"
					+ "entryentity.yearissuecostdiff as yearissuecostdiff,"
					+ "case when costaccount.enablestandardcost = '1' or  entryentity.accounttype = 'D' "
					+ "then entryentity.yearissuecost else 0 end as yearissuestandradcost", new QFilter[]{getInitBillFilter()}, null)
					.groupBy(new String[]{"year"}).sum("yearinqty").sum("yearinactualcost").sum("yearinstandradcost").sum("yearincostdiff")
					.sum("yearissueqty").sum("yearissueactualcost").sum("yearissuestandradcost").sum("yearissuecostdiff").finish();
		}else{
			beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "id,year,yearinqty,yearinactualcost,yearinstandradcost,yearincostdiff,yearissueqty,yearissueactualcost,yearissuestandradcost,yearissuecostdiff", new QFilter[]{getFilter(true)}, null);
			beginDataSet = beginDataSet.groupBy(new String[]{"year"}).sum("yearinqty").sum("yearinactualcost").sum("yearinstandradcost").sum("yearincostdiff").sum("yearissueqty").sum("yearissueactualcost").sum("yearissuestandradcost").sum("yearissuecostdiff").finish();
		}
		// Adds the year figures to the summed periods, e.g. period receipts of 30 plus yearinqty 5
		// give 35 for that year.
		yearTotalDataSet = yearTotalDataSet.join(beginDataSet, JoinType.LEFT).on("year", "year")
								.select(new String[]{"costaccountnumber", "costaccountname", "calorgnumber", "calorgname", "year",
										"0 as periodbeginqty", "0 as periodbeginamount", "0 as periodbegindifferamount", "0 as periodbeginstandardamount",
										"periodinqty+yearinqty as periodinqty", "periodinamount+yearinactualcost as periodinamount", "periodindifferamount+yearincostdiff as periodindifferamount", "periodinstandardamount+yearinstandradcost as periodinstandardamount",
										"periodoutqty+yearissueqty as periodoutqty", "periodoutamount+yearissueactualcost as periodoutamount", "periodoutdifferamount+yearissuecostdiff as periodoutdifferamount", "periodoutstandardamount+yearissuestandradcost as periodoutstandardamount",
										"0 as periodendqty", "0 as periodendamount", "0 as periodenddifferamount", "0 as periodendstandardamount",
										"qtyprecision", "baseunitid"
										}).finish();
		// Year totals get month 0 with topSumRow or 99 otherwise, so they sort before or after
		// months 1-12 of their year. periodnumber holds the year.
		yearTotalDataSet = yearTotalDataSet.select(getFinalSelectFields("2").split(","));
		
		//总计
		DataSet allTotalDataSet = periodTotalDataSet.copy();
		// Grand total over the period totals. Opening comes from the earliest period and closing
		// from the latest, and issues are summed. Receipts are derived as closing + issues -
		// opening so the row balances, e.g. opening 100, issues 40 and closing 90 give receipts
		// 30.
		allTotalDataSet = allTotalDataSet.groupBy(getGroupCols("3").split(","))
								.minP("periodnumber", "periodbeginqty").minP("periodnumber", "periodbeginamount").minP("periodnumber", "periodbegindifferamount").minP("periodnumber", "periodbeginstandardamount")
								.sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
								.sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
								.maxP("periodnumber", "periodendqty").maxP("periodnumber", "periodendamount").maxP("periodnumber", "periodenddifferamount").maxP("periodnumber", "periodendstandardamount")
								.max("qtyprecision").maxP("qtyprecision", "baseunitid").finish().select(
										new String[]{"costaccountnumber", "costaccountname", "calorgnumber", "calorgname", 
												"periodbeginqty", "periodbeginamount", "periodbegindifferamount", "periodbeginstandardamount", 
												"periodendqty+periodoutqty-periodbeginqty as periodinqty", "periodendamount+periodoutamount-periodbeginamount as periodinamount", "periodenddifferamount+periodoutdifferamount-periodbegindifferamount as periodindifferamount",
												"periodendstandardamount+periodoutstandardamount-periodbeginstandardamount as periodinstandardamount",
												"periodoutqty", "periodoutamount", "periodoutdifferamount", "periodoutstandardamount",
												"periodendqty", "periodendamount", "periodenddifferamount", "periodendstandardamount",
												"qtyprecision", "baseunitid"
										});
		// The grand total uses year 9999 and month 99, or 0 and 0 with topSumRow, so it sorts
		// after or before every year.
		allTotalDataSet = allTotalDataSet.select(getFinalSelectFields("3").split(","));
		
		// The unions need every part to have the same fields in the same order. The shared
		// getSelectByGroupCols layouts and the two added tag fields provide that.
		return dataSet.addField("0", "ordercol").addField("0", "ordercol1")
					.union(periodHappenTotalDataSet.addField("0", "ordercol").addField("1", "ordercol1"))
					.union(periodTotalDataSet.addField("1", "ordercol").addField("2", "ordercol1"))
					.union(yearTotalDataSet.addField("2", "ordercol").addField("3", "ordercol1"))
					.union(allTotalDataSet.addField("3", "ordercol").addField("4", "ordercol1"))
					.orderBy(getOrders().split(","));
	}
	
	/**
	 * Applies getFilter's conditions to the entries of cal_initbill. The period range compares
	 * period ids with the start and end period ids, and the standard cost condition is added here
	 * as well.
	 */
	private QFilter getInitBillFilter(){
		QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
		q.and("entryentity.invtype.isforwardamount", "=", true);
		if(filter_calrange != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_calrange)
				set.add(info.getPkValue());
			q.and("entryentity.calrange", "in", set);
		}
		ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costadjustbill");
		
		if(filter_storageOrg != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_storageOrg)
				set.add(info.getPkValue());
			q.and("entryentity.storageorgunit", "in", set);
		}

		if(!warehsGroupSet.isEmpty()) {
			q.and("entryentity.warehouse.group", "in", warehsGroupSet);
		}

		if(filter_warehouse != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_warehouse)
				set.add(info.getPkValue());
			q.and("entryentity.warehouse", "in", set);
		}
		if(filter_location != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_location)
				set.add(info.getPkValue());
			q.and("entryentity.location", "in", set);
		}
		
		if(filter_lot != null){
			q.and("entryentity.lot", "in", filter_lot);
		}
		
		if(filter_project != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_project)
				set.add(info.getPkValue());
			q.and("entryentity.project", "in", set);
		}
		
		if(filter_trackNumber != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_trackNumber)
				set.add(info.getPkValue());
			q.and("entryentity.tracknumber", "in", set);
		}
		
		if(filter_invType != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_invType)
				set.add(info.getPkValue());
			q.and("entryentity.invtype", "in", set);
		}
		
		if(filter_invStatus != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_invStatus)
				set.add(info.getPkValue());
			q.and("entryentity.invstatus", "in", set);
		}
		
		if(filter_materialFrom != null){
			// Several selected materials become a list of ids. Exactly one becomes the lower bound
			// of a number range closed by materialto, e.g. M100 with materialto M200 keeps numbers
			// from M100 to M200 in string order. An empty collection adds nothing.
			if (filter_materialFrom.size() > 1) {
				Set<Long> materialSet = new HashSet<>();
				for (DynamicObject materialFrom : filter_materialFrom) {
					materialSet.add(materialFrom.getLong("id"));
				}
				q.and("entryentity.material", "in", materialSet);
			} else if (filter_materialFrom.size() == 1) {
				q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getString("number"));
			}
		}
		if(filter_materialTo != null){
			q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
		}
		if(filter_mulMaterialCategory != null){
			// A category filter becomes the helper's list of material ids.
			Set<Long> materialIds =  materialCategoryHelper.getMaterialIds();
			q.and("entryentity.material", "in", materialIds);
		}
		//期间范围
		if(filter_startPeriod != null)
			q.and(new QFilter("period", ">=", filter_startPeriod.getPkValue()));
		if(filter_endPeriod != null)
			q.and(new QFilter("period", "<=", filter_endPeriod.getPkValue()));

		// Same standard cost condition as filterNoEnableStandardCostSet, applied in the query
		// because these rows never pass through that method.
		QFilter qFilter1 = new QFilter("id", "=", filter_costAccount.getPkValue());
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablestandardcost", new QFilter[]{qFilter1});
		boolean enableStandardCost = costAccount.getBoolean("enablestandardcost");
		if (!enableStandardCost) {
			q.and(QFilter.of("entryentity.accounttype = 'D'"));
		}

		return q;
	}

	/**
	 * Keeps any row tagged as a total (either tag nonzero) and drops the plain grouped rows.
	 */
	private DataSet onlyShowSumRow(DataSet dataSet){
		if(onlyShowSumRow)
			return dataSet.filter("ordercol <> 0 or ordercol1 <> 0");
		return dataSet;
	}

	/**
	 * Appends actual unit prices (actual amount / quantity, or 0 when quantity is 0) after all
	 * current fields. createDecimalColumn refers to them as periodbeginactualprice,
	 * periodinactualprice and so on.
	 */
	private DataSet addActualPrice(DataSet dataSet) {
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		List<String> fieldsList = new ArrayList<String>(Arrays.asList(fieldNames));
		fieldsList.add("case when periodendqty != 0 then periodendamount / periodendqty else 0 end as periodendactualprice");
		fieldsList.add("case when periodbeginqty != 0 then periodbeginamount / periodbeginqty else 0 end as periodbeginactualprice");
		fieldsList.add("case when periodinqty != 0 then periodinamount / periodinqty else 0 end as periodinactualprice");
		fieldsList.add("case when periodoutqty != 0 then periodoutamount / periodoutqty else 0 end as periodoutactualprice");
		dataSet = dataSet.select(fieldsList.toArray(new String[fieldsList.size()]));
		return dataSet;
	}

	/**
	 * Uses two selects because enddiffactualprice and outdiffactualprice refer to
	 * beginandinactualprice, which must already exist as a field. Example: opening 10 at amount
	 * 100 and receipts 10 at 140 give 240 / 20 = 12; a closing actual price of 11 then gives
	 * enddiffactualprice -1.
	 */
	private DataSet addDiffActualPrice( DataSet dataSet) {
		List<String> fieldsList = new ArrayList<String>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
		fieldsList.add("case when (periodbeginqty + periodinqty) != 0 then (periodbeginamount + periodinamount) / (periodbeginqty + periodinqty) else 0 end as beginandinactualprice");
		dataSet = dataSet.select(fieldsList.toArray(new String[fieldsList.size()]));
		fieldsList = new ArrayList<String>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
		fieldsList.add("case when periodendqty != 0 then (periodendactualprice - beginandinactualprice) else 0 end as enddiffactualprice");
		fieldsList.add("case when periodoutqty != 0 then (periodoutactualprice - beginandinactualprice) else 0 end as outdiffactualprice");
		dataSet = dataSet.select(fieldsList.toArray(new String[fieldsList.size()]));
		// Sets the row type of both derived fields to BigDecimal for the price columns that
		// display them.
		dataSet.getRowMeta().getField("enddiffactualprice").setDataType(new BigDecimalType());
		dataSet.getRowMeta().getField("outdiffactualprice").setDataType(new BigDecimalType());
		return dataSet;
	}
	
	/**
	 * Grouping keys for each total level. "0" is period plus the chosen dimensions (plus material
	 * with detail), "1" is period only, "2" is year only, and "3" is just the account and org
	 * columns. Each level therefore sums everything finer than it.
	 */
	private String getGroupCols(String sumType){
		StringBuilder sql = new StringBuilder();
		sql.append("costaccountnumber,costaccountname,calorgnumber,calorgname");
		if("0".equals(sumType)){
			sql.append(",year,month,periodnumber");
			appendCommonGroupCols(sql, false);
			//物料
			if(showdetail){
				sql.append(",materialnumber,materialname,materialid");
			}
		}else if("1".equals(sumType)){
			sql.append(",year,month,periodnumber");
		}else if("2".equals(sumType)){
			sql.append(",year");
		}else if("3".equals(sumType)){
			
		}
		return sql.toString();
	}
	
	/**
	 * Same layout as getFinalSelectFields(), but the leading columns come from
	 * getSelectByGroupCols, which labels and blanks them for the given total level.
	 */
	private String getFinalSelectFields(String sumType){
		String select = getSelectByGroupCols(sumType);
		select += ",periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,"
				+ getPriceSelect("periodbeginstandardamount", "periodbeginqty") +" as periodbeginprice,"
				+ "periodinqty,periodinamount,periodindifferamount,periodinstandardamount,"
				+ getPriceSelect("periodinstandardamount", "periodinqty") +" as periodinprice,"
				+ "periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,"
				+ getPriceSelect("periodoutstandardamount", "periodoutqty") +" as periodoutprice,";
		select += "periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,"
				+ getPriceSelect("periodendstandardamount", "periodendqty") +" as periodendprice";
		return select;
	}
	
	/**
	 * Each branch emits the same columns in the same order as getGroupCols(true). Dimensions below
	 * the level become null or 0, and the level's caption goes into materialnumber (or
	 * costelementname for detail subtotals). This lets every total set be unioned with the grouped
	 * rows.
	 */
	private String getSelectByGroupCols(String sumType){
		StringBuilder sql = new StringBuilder();
		if("0".equals(sumType)){
			final String s = ResManager.loadKDString("小计", "StockGatherRptQueryPlugin_29", "fi-cal-report");
			sql.append("costaccountnumber,costaccountname,calorgnumber,calorgname");
			sql.append(",year,month,periodnumber");
			appendCommonGroupCols(sql, false);
			//要素
			if(showdetail){
				sql.append(",null as costelementnumber");
				sql.append(",'").append(s).append("' as costelementname");
				sql.append(",null as costsubelementnumber,null as costsubelementname");
				//物料
				sql.append(",materialnumber,materialname,materialid");
			}else{
				sql.append(",'").append(s).append("' as materialnumber");
				sql.append(",null as materialname,0 as materialid");
			}

		}else if("1".equals(sumType)){
			final String s = ResManager.loadKDString("本期合计", "StockGatherRptQueryPlugin_30", "fi-cal-report");
			sql.append("null as costaccountnumber,null as costaccountname,null as calorgnumber,null as calorgname");
			sql.append(",year,month,periodnumber");
			appendCommonGroupCols(sql, true);
			getCostElementField(sql,showdetail);
			sql.append(",'").append(s).append("' as materialnumber");
			sql.append(",null as materialname,0 as materialid");
		}else if("2".equals(sumType)){
			final String s = ResManager.loadKDString("本年合计", "StockGatherRptQueryPlugin_31", "fi-cal-report");
			sql.append("null as costaccountnumber,null as costaccountname,null as calorgnumber,null as calorgname");
			// topSumRow decides whether year totals get month 0 or 99; getOrders then places them
			// first or last within their year.
			if(topSumRow){
				sql.append(",year,0 as month,year as periodnumber");
			}else{
				sql.append(",year,99 as month,year as periodnumber");
			}
			appendCommonGroupCols(sql, true);
			getCostElementField(sql,showdetail);
			sql.append(",'").append(s).append("' as materialnumber");
			sql.append(",null as materialname,0 as materialid");
		}else if("3".equals(sumType)){
			final String s = ResManager.loadKDString("总计", "StockGatherRptQueryPlugin_32", "fi-cal-report");
			sql.append("null as costaccountnumber,null as costaccountname,null as calorgnumber,null as calorgname");
			if(topSumRow){
				sql.append(",0 as year,0 as month,null as periodnumber");
			}else{
				sql.append(",9999 as year,99 as month,null as periodnumber");
			}
			appendCommonGroupCols(sql,true);
			getCostElementField(sql, showdetail);
			//物料
			sql.append(",'").append(s).append("' as materialnumber");
			sql.append(",null as materialname,0 as materialid");
		}
		sql.append(",null as model,null as baseunitname,");
		// currencyId is written as a literal, so total rows carry the filter's local currency.
		sql.append("baseunitid as baseunitid,qtyprecision as qtyprecision,").append(currencyId).append(" as currencyid");
		return sql.toString();
	}

	/**
	 * Adds null element columns only with detail, matching the element columns in
	 * getGroupCols(true).
	 */
	private void getCostElementField(StringBuilder sql,Boolean showdetail) {
		//展示明细时增加成本要素空列，便于与显示明细时的列对应
		if(showdetail){
			sql.append(",null as costelementnumber,null as costelementname,null as costsubelementnumber,null as costsubelementname");
		}
	}

	/**
	 * E.g. amount 250 with qty 10 gives 25; qty 0 gives 0 instead of dividing.
	 */
	private String getPriceSelect(String amount, String qty){
		return "case when "+ qty +" = 0 then 0 else "+ amount +"/" + qty + " end ";
	}
	
	/**
	 * The full dimension list plus the element columns, used as keys by the first pass of
	 * groupDataSet.
	 */
	private String getGroupCols(){
		StringBuilder sql = new StringBuilder();
		sql.append(getGroupColsWithOutCostElement());
		sql.append(",costelementnumber,costelementname,costsubelementnumber,costsubelementname");
		return sql.toString();
	}

	/**
	 * Report-level keys: account and org, the optional period columns, the chosen dimensions,
	 * element columns with detail, then material, unit and currency. false leaves periods out for
	 * groupDataSetByPeriod.
	 */
	private String getGroupCols(boolean havePeriodCol){
		StringBuilder sql = new StringBuilder();
		sql.append("costaccountnumber,costaccountname,calorgnumber,calorgname");
		if(havePeriodCol)
			sql.append(",year,month,periodnumber");
		appendCommonGroupCols(sql, false);
		if(showdetail){
			sql.append(",costelementnumber,costelementname,costsubelementnumber,costsubelementname");
		}
		sql.append(",materialnumber,materialname,materialid,model,baseunitname,baseunitid,qtyprecision,currencyid");
		return sql.toString();
	}

	/**
	 * Every balance dimension, whatever groupType holds. materialcategory is included only with L,
	 * because only then has query joined that field.
	 */
	private String getGroupColsWithOutCostElement(){
		StringBuilder sql = new StringBuilder();
		sql.append("costaccountnumber,costaccountname,calorgnumber,calorgname");
		sql.append(",year,month,periodnumber");
		//货主
		sql.append(",ownertype,owner");
		//库存组织
		sql.append(",storageorgnumber,storageorgname,storageorgid");
		//仓库
		sql.append(",warehousenumber,warehousename,warehouseid");
		//仓库分组
		sql.append(",warehsgroupnumber,warehsgroupname,warehsgroupid");
		//仓位
		sql.append(",locationnumber,locationname,locationid,invtype,invstatus");
		//批号
		sql.append(",lot");
		//辅助属性
		sql.append(",assist");
		//存货类别
		if(hasGroup(groupType,"L")){
			sql.append(",materialcategory");
		}
		//项目
		sql.append(",projectname,projectid,tracknumber");
		//物料
		sql.append(",materialnumber,materialname,materialid,model,baseunitname,baseunitid,qtyprecision,currencyid");
		return sql.toString();
	}
	
	/**
	 * Field list used only by joinOwnerDataSet, which expects an ownerid field.
	 */
	private String getBalSelectAliasFields(){
		String select = "id,costaccountnumber,costaccountname,calorgnumber,calorgname,periodnumber,endperiod,year,month,ownerid,"
				+ "storageorgnumber,storageorgname,storageorgid,"
				+ "warehousenumber,warehousename,warehouseid,warehsgroupnumber,warehsgroupname,warehsgroupid,locationnumber,locationname,locationid,"
				+ "materialnumber,materialname,materialid,model,projectname,projectid,lot,assist,"
				+ "baseunitname,baseunitid,qtyprecision,currencyid,"
				+ "costelementnumber,costelementname,costsubelementnumber,costsubelementname,"
				+ "periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,"
				+ "periodinqty,periodinamount,periodindifferamount,periodinstandardamount,"
				+ "periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,"
				+ "periodendqty,periodendamount,periodenddifferamount,periodendstandardamount";
		return select;
	}
	
	/**
	 * Maps cal_bal fields to report names. baseqty, actualcost, costdiff and standardcost are the
	 * opening block; their _in, _out and _bal variants are receipts, issues and closing.
	 */
	private String getNewBalSelectFields(){
		String select = "id,accounttype,costaccount.number as costaccountnumber,costaccount.name as costaccountname,calorg.number as calorgnumber,calorg.name as calorgname,period as periodnumber,"
				+ "endperiod as endperiod,year,month,"
				+ "ownertype,owner,"
				+ "storageorgunit.number as storageorgnumber,storageorgunit.name as storageorgname,storageorgunit.id as storageorgid,"
				+ "warehouse.number as warehousenumber,warehouse.name as warehousename,warehouse.id as warehouseid,warehouse.group.number as warehsgroupnumber,warehouse.group.name as warehsgroupname,warehouse.group.id as warehsgroupid,"
				+ "location.number as locationnumber,location.name as locationname,location.id as locationid,invtype,invstatus,"
				+ "material.number as materialnumber,material.name as materialname,material.id as materialid,material.modelnum as model,mversion,project.name as projectname,project.id as projectid,tracknumber.number as tracknumber,lot as lot,assist as assist,"
				+ "baseunit.name as baseunitname,baseunit.id as baseunitid,baseunit.precision as qtyprecision,calpolicy.currency.id as currencyid,"
				+ "costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,"
				+ "baseqty as periodbeginqty,actualcost as periodbeginamount,costdiff as periodbegindifferamount,standardcost as periodbeginstandardamount,"
				+ "baseqty_in as periodinqty,actualcost_in as periodinamount,costdiff_in as periodindifferamount,standardcost_in as periodinstandardamount,"
				+ "baseqty_out as periodoutqty,actualcost_out as periodoutamount,costdiff_out as periodoutdifferamount,standardcost_out as periodoutstandardamount,"
				+ "baseqty_bal as periodendqty,actualcost_bal as periodendamount,costdiff_bal as periodenddifferamount,standardcost_bal as periodendstandardamount";
		return select;
	}
	
	private String getBalSelectFields(){
		String select = "id,accounttype,costaccount.number as costaccountnumber,costaccount.name as costaccountname,calorg.number as calorgnumber,calorg.name as calorgname,period as periodnumber,"
				+ "endperiod as endperiod,year,month,"
				+ "ownertype,owner,"
				+ "storageorgunit.number as storageorgnumber,storageorgunit.name as storageorgname,storageorgunit.id as storageorgid,"
				+ "warehouse.number as warehousenumber,warehouse.name as warehousename,warehouse.id as warehouseid,warehouse.group.number as warehsgroupnumber,warehouse.group.name as warehsgroupname,warehouse.group.id as warehsgroupid,"
				+ "location.number as locationnumber,location.name as locationname,location.id as locationid,invtype,invstatus,"
				+ "material.number as materialnumber,material.name as materialname,material.id as materialid,material.modelnum as model,mversion,project.name as projectname,project.id as projectid,tracknumber.number as tracknumber,lot as lot,assist as assist,"
				+ "baseunit.name as baseunitname,baseunit.id as baseunitid,baseunit.precision as qtyprecision,calpolicy.currency.id as currencyid";
				// Without detail, actual amount is built as standard plus difference and the
				// element columns are empty strings. With detail, these come from the detail join
				// instead.
				if (!showdetail) {
					select += ",'' as costelementnumber,'' as costelementname,'' as costsubelementnumber,'' as costsubelementname,"
							+ "periodbeginqty as periodbeginqty,beginstandardcost + periodbegincostdiff as periodbeginamount,periodbegincostdiff as periodbegindifferamount,beginstandardcost as periodbeginstandardamount,"
							+ "periodinqty as periodinqty,periodinstandardcost + periodincostdiff as periodinamount,periodincostdiff as periodindifferamount,periodinstandardcost as periodinstandardamount,"
							+ "periodissueqty as periodoutqty,periodissuestandardcost + periodissuecostdiff as periodoutamount,periodissuecostdiff as periodoutdifferamount,periodissuestandardcost as periodoutstandardamount,"
							+ "periodendqty as periodendqty,periodendstandardcost + periodendcostdiff as periodendamount,periodendcostdiff as periodenddifferamount,periodendstandardcost as periodendstandardamount";
				}
		return select;
	}
	
	/**
	 * Detail rows keyed by balid. The actual cost columns read here are replaced by standard plus
	 * difference in getBalDetailAllSelectFields.
	 */
	private String getBalDetailSelectFields(){
		String select = "balid,costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,"
				+ "periodbeginqty as periodbeginqty,periodbeginactualcost as periodbeginamount,periodbegincostdiff as periodbegindifferamount,beginstandardcost as periodbeginstandardamount,"
				+ "periodinqty as periodinqty,periodinactualcost as periodinamount,periodincostdiff as periodindifferamount,periodinstandardcost as periodinstandardamount,"
				+ "periodissueqty as periodoutqty,periodissueactualcost as periodoutamount,periodissuecostdiff as periodoutdifferamount,periodissuestandardcost as periodoutstandardamount,"
				+ "periodendqty as periodendqty,periodendactualcost as periodendamount,periodendcostdiff as periodenddifferamount,periodendstandardcost as periodendstandardamount";
		return select;
	}
	
	/**
	 * Fields for dimensions only. With id they form the old model's join projection; without it
	 * they are the new model's grouping keys, where id is taken by max.
	 */
	private String getBalNoDetailSelectFields(boolean isNeedId){
		StringBuilder select = new StringBuilder(); 
		if(isNeedId){
			select.append("id,");
		}
		select.append("accounttype,costaccountnumber,costaccountname,calorgnumber,calorgname,periodnumber,"
				+ "endperiod,year,month,"
				+ "ownertype,owner,"
				+ "storageorgnumber,storageorgname,storageorgid,"
				+ "warehousenumber,warehousename,warehouseid,warehsgroupnumber,warehsgroupname,warehsgroupid,"
				+ "locationnumber,locationname,locationid,invtype,invstatus," 
				+ "materialnumber,materialname,materialid,model,mversion,projectname,projectid,tracknumber,lot,assist,"
				+ "baseunitname,baseunitid,qtyprecision,currencyid");
		return select.toString();
	}
	
	/**
	 * Restores the full field layout after the new model's grouping, with empty element columns.
	 */
	private String getBalNoShowDetailFinalSelectFields(){
		String select = "id,accounttype,costaccountnumber,costaccountname,calorgnumber,calorgname,periodnumber,"
				+ "endperiod,year,month,"
				+ "ownertype,owner,"
				+ "storageorgnumber,storageorgname,storageorgid,"
				+ "warehousenumber,warehousename,warehouseid,warehsgroupnumber,warehsgroupname,warehsgroupid,"
				+ "locationnumber,locationname,locationid,invtype,invstatus,"
				+ "materialnumber,materialname,materialid,model,mversion,projectname,projectid,tracknumber,lot,assist,"
				+ "baseunitname,baseunitid,qtyprecision,currencyid,"
				+ "'' as costelementnumber,'' as costelementname,'' as costsubelementnumber,'' as costsubelementname,"
				+ "periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,"
				+ "periodinqty,periodinamount,periodindifferamount,periodinstandardamount,"
				+ "periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,"
				+ "periodendqty,periodendamount,periodenddifferamount,periodendstandardamount";
		return select;
	}
	
	/**
	 * Projection of the joined detail rows. Actual amount is recomputed as standard plus
	 * difference for each of the four blocks.
	 */
	private String getBalDetailAllSelectFields(){
		String select = "costelementnumber,costelementname,costsubelementnumber,costsubelementname,"
				+ "periodbeginqty,periodbeginstandardamount + periodbegindifferamount as periodbeginamount,periodbegindifferamount,periodbeginstandardamount,"
				+ "periodinqty,periodinstandardamount + periodindifferamount as periodinamount,periodindifferamount,periodinstandardamount,"
				+ "periodoutqty,periodoutstandardamount + periodoutdifferamount as periodoutamount,periodoutdifferamount,periodoutstandardamount,"
				+ "periodendqty,periodendstandardamount + periodenddifferamount as periodendamount,periodenddifferamount,periodendstandardamount";
		return select;
	}
	
	/**
	 * Builds the balance filter from the stored filter fields; each null collection skips its
	 * condition.
	 */
	private QFilter getFilter(boolean onlyBeginData){
		QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
		if(filter_calrange != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_calrange)
				set.add(info.getPkValue());
			q.and("calrange", "in", set);
		}
		// Only inventory types with isforwardamount set are read.
		q.and("invtype.isforwardamount", "=", true);
		ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_balance");
		
		if(filter_storageOrg != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_storageOrg)
				set.add(info.getPkValue());
			q.and("storageorgunit", "in", set);
		}
		if(!warehsGroupSet.isEmpty()) {
			q.and("warehouse.group", "in", warehsGroupSet);
		}
		if(filter_warehouse != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_warehouse)
				set.add(info.getPkValue());
			q.and("warehouse", "in", set);
		}

		if(filter_location != null){
			Set<Object> set = new HashSet<Object>();
			for(DynamicObject info : filter_location)
				set.add(info.getPkValue());
			q.and("location", "in", set);
		}
		
		if(filter_materialFrom != null){
			// Same material rule as in getInitBillFilter: a list of ids for several materials, a
			// lower number bound for exactly one.
			if (filter_materialFrom.size() > 1) {
				Set<Long> materialSet = new HashSet<>();
				for (DynamicObject materialFrom : filter_materialFrom) {
					materialSet.add(materialFrom.getLong("id"));
				}
				q.and("material.id", "in", materialSet);
			} else if (filter_materialFrom.size() == 1) {
				q.and("material.number", ">=", filter_materialFrom.get(0).getString("number"));
			}
		}
		if(filter_materialTo != null){
			q.and("material.number", "<=", filter_materialTo.getString("number"));
		}
		if(filter_mulMaterialCategory != null){
			Set<Long> materialIds =  materialCategoryHelper.getMaterialIds();
			q.and("material", "in", materialIds);
		}
		if(filter_lot != null){
			q.and("lot", "in", filter_lot);
		}
		
		//扩充
		if(filter_invType != null){
			Set<Long> invTypeSet = new HashSet<Long>();
			for(DynamicObject invType : filter_invType)
				invTypeSet.add(invType.getLong("id"));
			q.and("invtype.id", "in", invTypeSet);
		}
		
		if(filter_invStatus != null){
			Set<Long> invStatusSet = new HashSet<Long>();
			for(DynamicObject invStatus : filter_invStatus)
				invStatusSet.add(invStatus.getLong("id"));
			q.and("invstatus.id", "in", invStatusSet);
		}
		
		if(filter_project != null){
			Set<Long> projectSet = new HashSet<Long>();
			for(DynamicObject project : filter_project)
				projectSet.add(project.getLong("id"));
			q.and("project.id", "in", projectSet);
		}
		
		if(filter_trackNumber != null){
			Set<Long> trackNumberSet = new HashSet<Long>();
			for(DynamicObject trackNumber : filter_trackNumber)
				trackNumberSet.add(trackNumber.getLong("id"));
			q.and("tracknumber.id", "in", trackNumberSet);
		}
		
		// Keeps rows whose span overlaps the range: period <= end and endperiod >= start. E.g. for
		// range 202304-202306, a row spanning 202302-999999 passes and a row spanning 0-202303
		// does not.
		QFilter q1 = new QFilter("period", "<=", filter_endPeriodNumber);
		q1.and(new QFilter("endperiod", ">=", filter_startPeriodNumber));
		
		QFilter q2 = new QFilter("period", "=", 0);
		
		// onlyBeginData reads opening rows (period = 0) for the year figures and applies the
		// standard cost condition here, since those rows skip filterNoEnableStandardCostSet.
		if(onlyBeginData) {
			q.and(q2);
			QFilter qFilter1 = new QFilter("id", "=", filter_costAccount.getPkValue());
			DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablestandardcost", new QFilter[]{qFilter1});
			boolean enableStandardCost = costAccount.getBoolean("enablestandardcost");
			if (!enableStandardCost) {
				q.and(QFilter.of("accounttype = 'D'"));
			}
		} else {
			q.and(q1);
		}
		return q;
	}
	
	/**
	 * Appends the chosen dimension columns in a fixed order. With isSelectNullField it appends
	 * null or 0 values under the same names, so total rows keep the grouped rows' layout.
	 */
	private void appendCommonGroupCols(StringBuilder sql, boolean isSelectNullField){
		if(hasGroup(groupType, ("B"))){
			//核算范围
		}
		if(hasGroup(groupType, "C")){
			//货主
			if(isSelectNullField)
				sql.append(",null as ownertype,0 as owner");
			else
				sql.append(",ownertype,owner");
		}
		if(hasGroup(groupType, "D")){
			if(isSelectNullField)
				sql.append(",null as storageorgnumber,null as storageorgname,0 as storageorgid");
			else
				sql.append(",storageorgnumber,storageorgname,storageorgid");
		}
		// E and F imply their parent levels, each added only once. E.g. groupType "DF" gives
		// storage org, warehouse and location a single time each.
		if(hasGroup(groupType, "E")){
			if(isSelectNullField){
				//库存组织+仓库
				if(!hasGroup(groupType, "D"))sql.append(",null as storageorgnumber,null as storageorgname,0 as storageorgid");
				sql.append(",null as warehousenumber,null as warehousename,0 as warehouseid");
			}
			else{
				//库存组织+仓库
				if(!hasGroup(groupType, "D"))sql.append(",storageorgnumber,storageorgname,storageorgid");
				sql.append(",warehousenumber,warehousename,warehouseid");
			}
		}
		if(hasGroup(groupType, "F")){
			if(isSelectNullField){
				//库存组织+仓库+仓位
				if(!hasGroup(groupType, "D") && !hasGroup(groupType, "E"))sql.append(",null as storageorgnumber,null as storageorgname,0 as storageorgid");
				if(!hasGroup(groupType, "E"))sql.append(",null as warehousenumber,null as warehousename,0 as warehouseid");
				sql.append(",null as locationnumber,null as locationname,0 as locationid");
			}
			else{
				if(!hasGroup(groupType, "D") && !hasGroup(groupType, "E"))sql.append(",storageorgnumber,storageorgname,storageorgid");
				if(!hasGroup(groupType, "E"))sql.append(",warehousenumber,warehousename,warehouseid");
				sql.append(",locationnumber,locationname,locationid");
			}
		}
		if(hasGroup(groupType, "G")){
			//批号
			if(isSelectNullField)
				sql.append(",null as lot");
			else
				sql.append(",lot");
		}
		if(hasGroup(groupType, "H")){
			//辅助属性
			if(isSelectNullField)
				sql.append(",null as assist");
			else
				sql.append(",assist");
		}
		if(hasGroup(groupType, "I")){
			//项目号
			if(isSelectNullField)
				sql.append(",null as projectname,0 as projectid");
			else
				sql.append(",projectname,projectid");
		}
		if(hasGroup(groupType, "J")){
			if(isSelectNullField) {
				sql.append(",null as warehsgroupnumber,null as warehsgroupname,0 as warehsgroupid");
			} else {
				sql.append(",warehsgroupnumber,warehsgroupname,warehsgroupid");
			}
		}

		if (hasGroup(groupType, "L")) {
			if (isSelectNullField) {
				sql.append(",0 as materialcategory");
			} else {
				sql.append(",materialcategory");
			}
		}

		if (hasGroup(groupType, "M")) {
			if(isSelectNullField)
				sql.append(",null as tracknumber");
			else
				sql.append(",tracknumber");
		}
	}

	
	/**
	 * Sorts by year, month and period, then ordercol, the chosen dimensions, material and
	 * ordercol1. topSumRow makes both tags descending so totals come first. Since period totals
	 * have null dimension columns, ordercol decides their place among the period's rows.
	 */
	private String getOrders(){
		StringBuilder sql = new StringBuilder();
		sql.append("year,month,periodnumber");
		if(topSumRow)
			sql.append(",ordercol desc");
		else
			sql.append(",ordercol");
		appendCommonGroupCols(sql,false);
		sql.append(",materialnumber,materialname");
		if(topSumRow)
			sql.append(",ordercol1 desc");
		else
			sql.append(",ordercol1");
		sql.append(",model,baseunitname,baseunitid,currencyid");
		return sql.toString();
	}

	
	/**
	 * Follows the same letters as appendCommonGroupCols so each data field gets a column. Without
	 * C, ReportUtil hides the owner columns.
	 */
	private void createColumnsByGroupType(List<AbstractReportColumn> cols){
		if(hasGroup(groupType, ("B"))){
			//核算范围
			createCalRangeColumns(cols);
		}

		if(!hasGroup(groupType, ("C")))
			ReportUtil.hideOwnerColumns(cols);
		if(hasGroup(groupType, ("D")))
			createStorageColumns(cols);
		if(hasGroup(groupType, ("E"))){
			//库存组织+仓库
			if(!hasGroup(groupType, ("D")))createStorageColumns(cols);
			createWarehouseColumns(cols);
		}
		if(hasGroup(groupType, ("F"))){
			//库存组织+仓库+仓位
			if(!hasGroup(groupType, ("D")) && !hasGroup(groupType, ("E")))createStorageColumns(cols);
			if(!hasGroup(groupType, ("E")))createWarehouseColumns(cols);
			createLocationColumns(cols);
		}
		if(hasGroup(groupType, ("G"))){
			//批号
			createLotColumns(cols);
		}
		if(hasGroup(groupType, ("H"))){
			//辅助属性
			createAssistPropertyColumns(cols);
		}
		if(hasGroup(groupType, ("I"))){
			//项目号
			createProjectColumns(cols);
		}
		if(hasGroup(groupType, ("J"))){
			//仓库分组
			createWarehsgroupColumns(cols);
		}
		if(hasGroup(groupType, ("M"))){
			createTrackNumColumns(cols);
		}
		if (hasGroup(groupType, "L")) {
			createMaterialCategoryColumns(cols);
		}
	}

	private void createMaterialCategoryColumns(List<AbstractReportColumn> cols) {
		createGroupTypeColumns(cols, locale_MaterialCategoryNum, locale_MaterialCategoryName, "materialcategory", "bd_materialcategory");
	}

	/**
	 * A base data column showing the number of the referenced record, plus a name column read
	 * through the same reference.
	 */
	private void createGroupTypeColumns(List<AbstractReportColumn> cols, LocaleString numCaption, LocaleString nameCaption, String fieldKey, String entityId) {
		ReportColumn id = ReportColumn.createBaseDataColumn(fieldKey, entityId);
		id.setDisplayProp("number");
		id.setCaption(numCaption);
		id.setWidth(width);
		ReportColumn name = ReportColumn.createBaseDataPropColumn(fieldKey + "name", fieldKey, "name");
		name.setCaption(nameCaption);
		name.setWidth(width);
		cols.add(id);
		cols.add(name);
	}

	private void createWarehsgroupColumns(List<AbstractReportColumn> cols) {
		createGroupTypeColumns(cols, locale_warehouseGroupNum, locale_warehouseGroupName, "warehsgroup");
	}

	/**
	 * Substring test, so letters may appear in any order, e.g. "GDE" contains "E". It needs a
	 * non-null groupType, which init ensures.
	 */
	private boolean hasGroup(String groupType, String value){
		return  groupType.indexOf(value) >= 0;
	}
	
	private void createCostElementColumns(List<AbstractReportColumn> cols) {
		if(showdetail){
			createCostDetailColumns(cols);
		}
	}
	
	/**
	 * Appends generated columns after the base class's columns in this order: dimensions,
	 * material, cost elements, base unit, the four amount groups, hidden reference columns, then
	 * the difference prices. It reads groupType and showdetail, which only init assigns.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> cols = super.getColumns(columns);
		//增加动态列
		createColumnsByGroupType(cols);
		//物料
		createMaterialColumns(cols);
		//成本要素
		createCostElementColumns(cols);
		//基本单位
		createBaseUnitColumns(cols);
		//四个数量列+金额列
		createDecimalColumns(cols);
		//隐藏列
		createHideColumns(cols);
		//差异
		createDiffColumns(cols);
		return cols;
	}
	
	/**
	 * Text columns whose keys match the element aliases in the data.
	 */
	private void createCostDetailColumns(List<AbstractReportColumn> cols) {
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
	 * The visible column shows projectname under the project number caption; projectid is hidden.
	 */
	private void createProjectColumns(List<AbstractReportColumn> cols){
		ReportColumn projectNum = new ReportColumn();
		projectNum.setCaption(locale_projectNum);
		projectNum.setWidth(width);
		projectNum.setFieldKey("projectname");
		projectNum.setFieldType("text");
		cols.add(projectNum);
		
		ReportColumn projectId = new ReportColumn();
		projectId.setCaption(locale_projectNum);
		projectId.setWidth(width);
		projectId.setFieldKey("projectid");
		projectId.setFieldType("text");
		projectId.setHide(true);
		cols.add(projectId);
	}
	
	/**
	 * Text number and name columns plus a hidden id column, keyed fieldKey+number, +name and +id
	 * to match aliases such as warehousenumber.
	 */
	private void createGroupTypeColumns(List<AbstractReportColumn> cols, LocaleString numCaption, LocaleString nameCaption, String fieldKey){
		ReportColumn number = new ReportColumn();
		number.setCaption(numCaption);
		number.setWidth(width);
		number.setFieldKey(fieldKey + "number");
		number.setFieldType("text");
		
		ReportColumn name = new ReportColumn();
		name.setCaption(nameCaption);
		name.setWidth(width);
		name.setFieldKey(fieldKey + "name");
		name.setFieldType("text");
		
		ReportColumn id = new ReportColumn();
		id.setCaption(numCaption);
		id.setWidth(width);
		id.setFieldKey(fieldKey + "id");
		id.setFieldType("text");
		id.setHide(true);
		
		cols.add(number);
		cols.add(name);
		cols.add(id);
	}
	
	/**
	 * Columns keyed calrangenumber, calrangename and calrangeid.
	 */
	private void createCalRangeColumns(List<AbstractReportColumn> cols){
		createGroupTypeColumns(cols, locale_calRangeNum, locale_calRangeName, "calrange");
	}
	
	@SuppressWarnings("unused")
	private void createOwnerColumns(List<AbstractReportColumn> cols){
		createGroupTypeColumns(cols, locale_ownerNum, locale_ownerName, "owner");
	}
	
	private void createStorageColumns(List<AbstractReportColumn> cols){
		createGroupTypeColumns(cols, locale_storageOrgNum, locale_storageOrgName, "storageorg");
	}
	
	private void createWarehouseColumns(List<AbstractReportColumn> cols){
		createGroupTypeColumns(cols, locale_warehouseNum, locale_warehouseName, "warehouse");
	}
	
	private void createLocationColumns(List<AbstractReportColumn> cols){
		createGroupTypeColumns(cols, locale_locationNum, locale_locationName, "location");
	}
	/**
	 * Uses the static caption; no width is set.
	 */
	private void createTrackNumColumns(List<AbstractReportColumn> cols) {
		createTextColumn(cols, locale_trackNum, "tracknumber");
	}

	private static void createTextColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {
		ReportColumn matGroup = new ReportColumn();
		matGroup.setCaption(groupName);
		matGroup.setFieldKey(fieldKey);
		matGroup.setFieldType("text");
		cols.add(matGroup);
	}
	
	/**
	 * Material name is a hyperlink with a tip for opening the detail report. materialid is a
	 * hidden bd_material column.
	 */
	private void createMaterialColumns(List<AbstractReportColumn> cols){
		ReportColumn materialNumber = new ReportColumn();
		materialNumber.setCaption(locale_materialNum);
		materialNumber.setWidth(width);
		materialNumber.setFieldKey("materialnumber");
		materialNumber.setFieldType("text");
	
		ReportColumn materialName = new ReportColumn();
		materialName.setCaption(locale_materialName);
		materialName.setWidth(width);
		materialName.setFieldKey("materialname");
		materialName.setFieldType("text");
		Tips tips = new Tips("text", "");
		tips.setContent(new LocaleString(ResManager.loadKDString("联查明细表", "StockGatherRptQueryPlugin_33", "fi-cal-report")));
		materialName.setCtlTips(tips);
		materialName.setHyperlink(true);
		
		ReportColumn model = new ReportColumn();
		model.setCaption(locale_model);
		model.setWidth(width);
		model.setFieldKey("model");
		model.setFieldType("text");
		
		ReportColumn materialid = new ReportColumn();
		materialid.setCaption(locale_materialNum);
		materialid.setWidth(width);
		materialid.setFieldKey("materialid");
		materialid.setFieldType("basedata");
		materialid.setEntityId("bd_material");
		materialid.setHide(true);
		
		cols.add(materialNumber);
		cols.add(materialName);
		cols.add(materialid);
		cols.add(model);
	}
	
	private void createBaseUnitColumns(List<AbstractReportColumn> cols){
		ReportColumn baseUnitName = new ReportColumn();
		baseUnitName.setCaption(locale_baseUnit);
		baseUnitName.setWidth(width);
		baseUnitName.setFieldKey("baseunitname");
		baseUnitName.setFieldType("text");
		cols.add(baseUnitName);
	}
	
	private void createLotColumns(List<AbstractReportColumn> cols){
		ReportColumn lot = new ReportColumn();
		lot.setCaption(locale_lot);
		lot.setWidth(width);
		lot.setFieldKey("lot");
		lot.setFieldType("text");
		cols.add(lot);
	}

	/**
	 * Price columns for the two difference fields added by addDiffActualPrice, formatted by
	 * currencyid.
	 */
	private void createDiffColumns(List<AbstractReportColumn> cols) {
		ReportColumn enddiffactualprice = new ReportColumn();
		enddiffactualprice.setCaption(locale_enddiffactualprice);
		enddiffactualprice.setWidth(width);
		enddiffactualprice.setFieldKey("enddiffactualprice");
		enddiffactualprice.setFieldType("price");
		enddiffactualprice.setCurrencyField("currencyid");
		cols.add(enddiffactualprice);
		ReportColumn outdiffactualprice = new ReportColumn();
		outdiffactualprice.setCaption(locale_outdiffactualprice);
		outdiffactualprice.setWidth(width);
		outdiffactualprice.setFieldKey("outdiffactualprice");
		outdiffactualprice.setFieldType("price");
		outdiffactualprice.setCurrencyField("currencyid");
		cols.add(outdiffactualprice);
	}

	/**
	 * Flexible field column for assist, resolved through the material in materialid and
	 * bd_auxproperty.
	 */
	private void createAssistPropertyColumns(List<AbstractReportColumn> cols){
		ReportColumn assist = new ReportColumn();
		assist.setCaption(locale_assistProperty);
		assist.setWidth(width);
		assist.setFieldKey("assist");
		assist.setFieldType("flex");
		assist.setRefBasedataProp("materialid");
		assist.setEntityId("bd_auxproperty");
		cols.add(assist);
	}
	
	/**
	 * Four column groups whose key prefixes match the dataset's periodbegin, periodin, periodout
	 * and periodend fields.
	 */
	private void createDecimalColumns(List<AbstractReportColumn> cols){
		createDecimalColumn(cols, locale_periodBegin, "periodbegin");
		createDecimalColumn(cols, locale_periodIn, "periodin");
		createDecimalColumn(cols, locale_periodOut, "periodout");
		createDecimalColumn(cols, locale_periodEnd, "periodend");
	}
	
	/**
	 * Six child columns keyed prefix + qty, price, standardamount, differamount, amount and
	 * actualprice, e.g. periodin + actualprice gives periodinactualprice. Quantity formats by
	 * baseunitid and money by currencyid.
	 */
	private void createDecimalColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey){
		ReportColumnGroup groupCol = new ReportColumnGroup();
		groupCol.setCaption(groupName);
		groupCol.setFieldKey(fieldKey);
		cols.add(groupCol);
		ReportColumn qty = new ReportColumn();
		qty.setCaption(locale_qty);
		qty.setWidth(width);
		qty.setFieldKey(fieldKey + "qty");
		qty.setFieldType("qty");
		qty.setMeasureUnitField("baseunitid");
		
		ReportColumn price = new ReportColumn();
		price.setCaption(locale_price);
		price.setWidth(width);
		price.setFieldKey(fieldKey + "price");
		price.setFieldType("price");
		price.setCurrencyField("currencyid");
		
		ReportColumn standardAmount = new ReportColumn();
		standardAmount.setCaption(locale_standardAmount);
		standardAmount.setWidth(width);
		standardAmount.setFieldKey(fieldKey + "standardamount");
		standardAmount.setFieldType("amount");
		standardAmount.setCurrencyField("currencyid");
		
		ReportColumn differAmount = new ReportColumn();
		differAmount.setCaption(locale_differAmount);
		differAmount.setWidth(width);
		differAmount.setFieldKey(fieldKey + "differamount");
		differAmount.setFieldType("amount");
		differAmount.setCurrencyField("currencyid");
		
		ReportColumn actualAmount = new ReportColumn();
		actualAmount.setCaption(locale_actualAmount);
		actualAmount.setWidth(width);
		actualAmount.setFieldKey(fieldKey + "amount");
		actualAmount.setFieldType("amount");
		actualAmount.setCurrencyField("currencyid");

		ReportColumn actualPrice = new ReportColumn();
		actualPrice.setCaption(locale_actualPrice);
		actualPrice.setWidth(width);
		actualPrice.setFieldKey(fieldKey + "actualprice");
		actualPrice.setFieldType("price");
		actualPrice.setCurrencyField("currencyid");
		
		groupCol.getChildren().add(qty);
		groupCol.getChildren().add(price);
		groupCol.getChildren().add(standardAmount);
		groupCol.getChildren().add(differAmount);
		groupCol.getChildren().add(actualAmount);
		groupCol.getChildren().add(actualPrice);
	}
	
	/**
	 * Hidden baseunitid, currencyid, year and month columns. The first two serve as the unit and
	 * currency fields that other columns reference.
	 */
	private void createHideColumns(List<AbstractReportColumn> cols){
		ReportColumn baseUnitId = new ReportColumn();
		baseUnitId.setCaption(locale_baseUnit);
		baseUnitId.setWidth(width);
		baseUnitId.setFieldKey("baseunitid");
		baseUnitId.setFieldType("unit");
		baseUnitId.setEntityId("bd_measureunits");
		baseUnitId.setHide(true);
		
		ReportColumn currencyId = new ReportColumn();
		currencyId.setCaption(locale_currency);
		currencyId.setWidth(width);
		currencyId.setFieldKey("currencyid");
		currencyId.setFieldType("currency");
		currencyId.setEntityId("bd_currency");
		currencyId.setHide(true);
		
		cols.add(baseUnitId);
		cols.add(currencyId);
		
		ReportColumn year = new ReportColumn();
		year.setCaption(new LocaleString(ResManager.loadKDString("年", "StockGatherRptQueryPlugin_34", "fi-cal-report")));
		year.setWidth(width);
		year.setFieldKey("year");
		year.setFieldType("integer");
		year.setHide(true);
		ReportColumn month = new ReportColumn();
		month.setCaption(new LocaleString(ResManager.loadKDString("月", "StockGatherRptQueryPlugin_35", "fi-cal-report")));
		month.setWidth(width);
		month.setFieldKey("month");
		month.setFieldType("integer");
		month.setHide(true);
		cols.add(year);
		cols.add(month);
	}
	
}
