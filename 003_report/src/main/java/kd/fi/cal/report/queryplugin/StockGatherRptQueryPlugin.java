/*
 * Builds the stock summary report. For each accounting period in the chosen range it reads
 * inventory balance rows and produces opening, receipt, issue and closing quantity, price and
 * amount per material and per the selected grouping dimensions, then appends subtotal, period,
 * year and grand total rows. query drives the flow: init copies every filter value into instance
 * fields, and getDataSet (cal_balance) or getNewDataSet (cal_bal) fetches one period at a time,
 * the choice being fixed per instance by CalBalanceModelHelper. The per-period sets are then
 * unioned, regrouped, filtered and given total rows. The grouping letters in groupType steer both
 * the query-side column lists (appendCommonGroupCols, the getGroupCols variants, getOrders) and
 * the column layout built by getColumns, so the field keys produced in both places have to stay in
 * step. Nearly every helper reads fields that only init sets, so init has to run on the same
 * instance before query's pipeline or getColumns.
 */
package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.MaterialCategoryHelper;
import kd.fi.cal.common.util.ReportUtil;

public class StockGatherRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Used only by query's catch block, which logs the failure text and then rethrows.
     */
    private final static Log logger = LogFactory.getLog(StockGatherRptQueryPlugin.class);

    /**
     * Filter panel values of the current request; init reads every filter_ field and flag below
     * from it.
     */
    private FilterInfo filterInfo;
    private DynamicObject filter_costAccount;
    private DynamicObject filter_startPeriod;
    private DynamicObject filter_endPeriod;
    /**
     * Start and end periods encoded as periodyear * 100 + periodnumber, so period 3 of year 12
     * becomes 1203.
     */
    private int filter_startPeriodNumber;
    private int filter_endPeriodNumber;
    /**
     * When set, groupDataSetByPeriod folds all periods into one row per dimension set, and only a
     * grand total row is appended.
     */
    private boolean isGroupByPeriod;
    private boolean noShowZeroInOut;
    private boolean showAllZero;
    /**
     * Grouping letters, tested as substrings by hasGroup: for example "CDG" groups by owner (C),
     * storage org (D) and lot (G). init defaults it to "A", which matches none of the letters
     * tested in this class.
     */
    private String groupType;

    /**
     * Encoded periods in the range, in ascending year and period order; query fetches one data set
     * per entry and unions them.
     */
    private List<Integer> periodNumberList = new ArrayList<>();

    /**
     * When set, onlyShowSumRow keeps only subtotal and total rows; topSumRow flips the sort so
     * totals come first; showdetail splits every row by cost element and cost sub-element.
     */
    private boolean onlyShowSumRow;
    private boolean topSumRow;
    private boolean showdetail;

    /**
     * Local currency id from the filter; getSelectByGroupCols writes it into the currency column
     * of every subtotal and total row.
     */
    private long currencyId;

    /**
     * Owner entity type; it decides which multi-select init reads into filter_ownerFrom, and
     * getFilter and getInitBillFilter pass both to ReportUtil.getOwnerFilter.
     */
    private String filter_ownertype;
    private DynamicObjectCollection filter_ownerFrom;
    private DynamicObjectCollection filter_mulcalrange;
    private DynamicObjectCollection filter_storageOrg;
    private DynamicObjectCollection filter_warehouse;
    private DynamicObjectCollection filter_location;
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;
    /**
     * Lot numbers from a semicolon-separated filter text; stays null when that text is empty, and
     * then no lot condition is added.
     */
    private String[] filter_lot;
    private DynamicObjectCollection filter_project;
    private DynamicObjectCollection filter_trackNumber;
    private DynamicObjectCollection filter_invType;
    private DynamicObjectCollection filter_invStatus;

    /**
     * Comma-separated account type codes, turned into an "in" condition by getFilter and
     * getInitBillFilter.
     */
    private String filter_mulaccounttype;

    private DynamicObjectCollection filter_mulMaterialCategory;
    /**
     * Created in init only when a category filter is present or grouping letter L is set;
     * getFilter, getInitBillFilter and query call it only under those same conditions.
     */
    private MaterialCategoryHelper materialCategoryHelper = null;

    /**
     * Codes A to D choosing a closing quantity or closing amount condition; see
     * filterByQtyCondition and filterByAmountCondition.
     */
    private String qtyShowCondition;
    private String amountShowCondition;

    /**
     * Warehouse group ids taken from the filter by ReportUtil; an empty set adds no warehouse
     * group condition.
     */
    private Set<Long> warehsGroupSet = new HashSet<>(8);

    private DynamicObject materialgroupstandard;

    /**
     * True only when no classification standard is chosen, no material group is filtered and
     * letter K is not set; the "group" column is then left out of grouping and ordering.
     */
    private boolean notShowMaterialGroup;

    // 是否按物料分类分组
    private boolean hasMaterialGroup;
    // 物料分类层级
    private int hierarchylevel;
    /**
     * Level column names mgid1..mgidN, appended in level order by addMaterialGroupInfo and used
     * there to select, join and group the level columns.
     */
    private List<String> fieldList = new ArrayList<>(16);
    /**
     * Prefix of the level columns; level n is mgid + n, and createMaterialGroupColumns uses the
     * same keys so the data and the columns line up.
     */
    private String mgIdField = "mgid";
    /**
     * The only column-header filter properties passed on to the balance queries;
     * rebuildBalanceHeadFilter maps each of them to a path on the balance entity.
     */
    private static final List<String> headFieldList = Arrays.asList("materialnumber", "material", "materialmodel", "baseunit");
    /**
     * Evaluated once per instance; true sends each period fetch to getNewDataSet (cal_bal), false
     * to getDataSet (cal_balance).
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Each getLocale_ method loads one localized caption by resource key, and the LocaleString
     * field next to it is built from that caption when the plugin is constructed and then used as
     * a column caption.
     */
    private String getLocale_calRangeNum() {
        return ResManager.loadKDString("核算范围编码", "StockGatherRptQueryPlugin_0", "fi-cal-report");
    }

    private LocaleString locale_calRangeNum = new LocaleString(getLocale_calRangeNum());

    private String getLocale_calRangeName() {
        return ResManager.loadKDString("核算范围名称", "StockGatherRptQueryPlugin_1", "fi-cal-report");
    }

    private LocaleString locale_calRangeName = new LocaleString(getLocale_calRangeName());

    private String getLocale_ownerNum() {
        return ResManager.loadKDString("货主编码", "StockGatherRptQueryPlugin_2", "fi-cal-report");
    }

    private LocaleString locale_ownerNum = new LocaleString(getLocale_ownerNum());

    private String getLocale_ownerName() {
        return ResManager.loadKDString("货主名称", "StockGatherRptQueryPlugin_3", "fi-cal-report");
    }

    private LocaleString locale_ownerName = new LocaleString(getLocale_ownerName());

    private String getLocale_storageOrgNum() {
        return ResManager.loadKDString("库存组织编码", "StockGatherRptQueryPlugin_4", "fi-cal-report");
    }

    private LocaleString locale_storageOrgNum = new LocaleString(getLocale_storageOrgNum());

    private String getLocale_storageOrgName() {
        return ResManager.loadKDString("库存组织名称", "StockGatherRptQueryPlugin_5", "fi-cal-report");
    }

    private LocaleString locale_storageOrgName = new LocaleString(getLocale_storageOrgName());

    private String getLocale_warehouseNum() {
        return ResManager.loadKDString("仓库编码", "StockGatherRptQueryPlugin_6", "fi-cal-report");
    }

    private LocaleString locale_warehouseNum = new LocaleString(getLocale_warehouseNum());

    private String getLocale_warehouseName() {
        return ResManager.loadKDString("仓库名称", "StockGatherRptQueryPlugin_7", "fi-cal-report");
    }

    private LocaleString locale_warehouseName = new LocaleString(getLocale_warehouseName());

    /**
     * Captions for the warehouse group columns added by createWarehsgroupColumns when letter J is
     * set.
     */
    private String getLocale_WarehouseGroupNum() {
        return ResManager.loadKDString("仓库分组编码", "StockGatherRptQueryPlugin_41",
                "fi-cal-report");
    }

    private LocaleString locale_warehouseGroupNum =
            new LocaleString(getLocale_WarehouseGroupNum());

    private String getLocale_WarehouseGroupName() {
        return ResManager.loadKDString("仓库分组名称", "StockGatherRptQueryPlugin_42",
                "fi-cal-report");
    }

    private LocaleString locale_warehouseGroupName =
            new LocaleString(getLocale_WarehouseGroupName());

    /**
     * Captions for the material category columns added when letter L is set.
     */
    private String getLocale_MaterialCategoryNum() {
        return ResManager.loadKDString("存货类别编码", "StockGatherRptQueryPlugin_55",
                "fi-cal-report");
    }

    private LocaleString locale_MaterialCategoryNum =
            new LocaleString(getLocale_MaterialCategoryNum());

    private String getLocale_MaterialCategoryName() {
        return ResManager.loadKDString("存货类别名称", "StockGatherRptQueryPlugin_56",
                "fi-cal-report");
    }

    private LocaleString locale_MaterialCategoryName =
            new LocaleString(getLocale_MaterialCategoryName());

    private String getLocale_locationNum() {
        return ResManager.loadKDString("仓位编码", "StockGatherRptQueryPlugin_8", "fi-cal-report");
    }

    private LocaleString locale_locationNum = new LocaleString(getLocale_locationNum());

    private String getLocale_locationName() {
        return ResManager.loadKDString("仓位名称", "StockGatherRptQueryPlugin_9", "fi-cal-report");
    }

    private LocaleString locale_locationName = new LocaleString(getLocale_locationName());

    private String getLocale_lot() {
        return ResManager.loadKDString("批号", "StockGatherRptQueryPlugin_10", "fi-cal-report");
    }

    private LocaleString locale_lot = new LocaleString(getLocale_lot());

    private String getLocale_tracknum() {
        return ResManager.loadKDString("跟踪号", "StockGatherRptQueryPlugin_29", "fi-cal-report");
    }

    private LocaleString locale_tracknum = new LocaleString(getLocale_tracknum());

    private String getLocale_assistProperty() {
        return ResManager.loadKDString("辅助属性", "StockGatherRptQueryPlugin_11", "fi-cal-report");
    }

    private LocaleString locale_assistProperty = new LocaleString(getLocale_assistProperty());

    private String getLocale_projectNum() {
        return ResManager.loadKDString("项目号", "StockGatherRptQueryPlugin_12", "fi-cal-report");
    }

    private LocaleString locale_projectNum = new LocaleString(getLocale_projectNum());

    private String getLocale_materialNum() {
        return ResManager.loadKDString("物料编码", "StockGatherRptQueryPlugin_13", "fi-cal-report");
    }

    private LocaleString locale_materialNum = new LocaleString(getLocale_materialNum());

    private String getLocale_materialName() {
        return ResManager.loadKDString("物料名称", "StockGatherRptQueryPlugin_14", "fi-cal-report");
    }

    private LocaleString locale_materialName = new LocaleString(getLocale_materialName());

    private String getLocale_materialGroup() {
        return ResManager.loadKDString("物料分类", "StockGatherRptQueryPlugin_43", "fi-cal-report");
    }

    private LocaleString locale_materialGroup = new LocaleString(getLocale_materialGroup());

    /**
     * Captions used by createCostDetailColumns for the cost element and cost sub-element columns.
     */
    private String getLocale_costelementNum() {
        return ResManager.loadKDString("成本要素编码", "StockGatherRptQueryPlugin_15",
                "fi-cal-report");
    }

    private LocaleString locale_costelementNum = new LocaleString(getLocale_costelementNum());

    private String getLocale_costelementName() {
        return ResManager.loadKDString("成本要素名称", "StockGatherRptQueryPlugin_16",
                "fi-cal-report");
    }

    private LocaleString locale_costelementName = new LocaleString(getLocale_costelementName());

    private String getLocale_costsubelementNum() {
        return ResManager.loadKDString("成本子要素编码", "StockGatherRptQueryPlugin_17",
                "fi-cal-report");
    }

    private LocaleString locale_costsubelementNum = new LocaleString(getLocale_costsubelementNum());

    private String getLocale_costsubelementName() {
        return ResManager.loadKDString("成本子要素名称", "StockGatherRptQueryPlugin_18",
                "fi-cal-report");
    }

    private LocaleString locale_costsubelementName =
            new LocaleString(getLocale_costsubelementName());

    private String getLocale_model() {
        return ResManager.loadKDString("规格型号", "StockGatherRptQueryPlugin_19", "fi-cal-report");
    }

    private LocaleString locale_model = new LocaleString(getLocale_model());

    private String getLocale_baseUnit() {
        return ResManager.loadKDString("基本单位", "StockGatherRptQueryPlugin_20", "fi-cal-report");
    }

    private LocaleString locale_baseUnit = new LocaleString(getLocale_baseUnit());

    /**
     * Captions heading the four column groups built by createDecimalColumns: opening, receipt,
     * issue and closing.
     */
    private String getLocale_periodBegin() {
        return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21", "fi-cal-report");
    }

    private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());

    private String getLocale_periodIn() {
        return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22", "fi-cal-report");
    }

    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());

    private String getLocale_periodOut() {
        return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23", "fi-cal-report");
    }

    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());

    private String getLocale_periodEnd() {
        return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24", "fi-cal-report");
    }

    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());

    /**
     * Captions of the quantity, price and amount children that createDecimalColumn adds under each
     * of the four groups.
     */
    private String getLocale_qty() {
        return ResManager.loadKDString("数量", "StockGatherRptQueryPlugin_25", "fi-cal-report");
    }

    private LocaleString locale_qty = new LocaleString(getLocale_qty());

    private String getLocale_price() {
        return ResManager.loadKDString("单价", "StockGatherRptQueryPlugin_26", "fi-cal-report");
    }

    private LocaleString locale_price = new LocaleString(getLocale_price());

    private String getLocale_amount() {
        return ResManager.loadKDString("金额", "StockGatherRptQueryPlugin_27", "fi-cal-report");
    }

    private LocaleString locale_amount = new LocaleString(getLocale_amount());

    private String getLocale_currency() {
        return ResManager.loadKDString("币别", "StockGatherRptQueryPlugin_28", "fi-cal-report");
    }

    private LocaleString locale_currency = new LocaleString(getLocale_currency());

    /**
     * One width shared by every column this class creates.
     */
    private static final LocaleString width = new LocaleString("100px");

    /**
     * Upper bound on the number of balance ids per "in" condition in getAdjDetailByBatch.
     */
    private static final int BATCH_SIZE = 100000;

    /**
     * Copies filter values into fields and builds periodNumberList. costaccount, startperiod,
     * endperiod and localcurrency are dereferenced directly, so each of them must be set in the
     * filter.
     */
    private void init(ReportQueryParam param) {
        filterInfo = param.getFilter();

        filter_costAccount = filterInfo.getDynamicObject("costaccount");

        filter_startPeriod = filterInfo.getDynamicObject("startperiod");
        filter_endPeriod = filterInfo.getDynamicObject("endperiod");

        // Same encoding as the period list: year 12, period 3 gives 12 * 100 + 3 = 1203.
        filter_startPeriodNumber =
                filter_startPeriod.getInt("periodyear") * 100 + filter_startPeriod.getInt("periodnumber");
        filter_endPeriodNumber =
                filter_endPeriod.getInt("periodyear") * 100 + filter_endPeriod.getInt("periodnumber");

        isGroupByPeriod = filterInfo.getBoolean("groupbyperiod");
        noShowZeroInOut = filterInfo.getBoolean("noshowzeroinout");
        showAllZero = filterInfo.getBoolean("showallzero");
        groupType = filterInfo.getString("mulgrouptype");

        showdetail = filterInfo.getBoolean("showdetail");

        // A missing grouping choice becomes "A" so that hasGroup never receives null.
        if (groupType == null) {
            groupType = "A";
        }
        hasMaterialGroup = hasGroup(groupType, "K");

        onlyShowSumRow = filterInfo.getBoolean("onlyshowsumrow");
        topSumRow = filterInfo.getBoolean("topsumrow");

        // 期间需要按核算方案过滤
        DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.periodtype", new QFilter[] {new QFilter("id", "=", filter_costAccount.get("id"))});
        // Periods must share the period type of the cost account's calculation policy, must not be
        // adjustment periods, and must have an id between the start and end period ids.
        QFilter q = new QFilter("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
        q.and(new QFilter("isadjustperiod", "=", false));
        q.and("id", ">=", filter_startPeriod.getLong("id"));
        q.and("id", "<=", filter_endPeriod.getLong("id"));
        // Sorted by year, then period, so periodNumberList is ascending and the per-period union
        // in query follows that order.
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                new QFilter[] {q}, "periodyear asc,periodnumber asc");
        // For example, periods 1 to 3 of year 12 add 1201, 1202 and 1203.
        for (DynamicObject info : coll) {
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            periodNumberList.add(periodNumber);
        }

        // Stamped later into the currency column of total rows; see getSelectByGroupCols.
        currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");

        // bos_org, bd_supplier and bd_customer each read a different multi-select; any other
        // non-empty type leaves filter_ownerFrom null.
        filter_ownertype = (String)filterInfo.getValue("ownertypehead");
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }

        filter_mulcalrange = filterInfo.getDynamicObjectCollection("mulcalrange");
        filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        filter_materialTo = filterInfo.getDynamicObject("materialto");
        // For example "L1;L2" gives two lot values that getFilter and getInitBillFilter put into
        // an "in" condition.
        if (StringUtils.isNotEmpty(filterInfo.getString("lotnumber"))) {
            filter_lot = filterInfo.getString("lotnumber").split(";");
        }
        filter_project = filterInfo.getDynamicObjectCollection("mulproject");
        filter_trackNumber = filterInfo.getDynamicObjectCollection("multracknum");
        filter_invType = filterInfo.getDynamicObjectCollection("mulinvtype");
        filter_invStatus = filterInfo.getDynamicObjectCollection("mulinvstatus");
        qtyShowCondition = filterInfo.getString("qtyshowcondition");
        amountShowCondition = filterInfo.getString("amountshowcondition");

        filter_mulaccounttype = filterInfo.getString("mulaccounttype");

        materialgroupstandard = filterInfo.getDynamicObject("materialgroupstandard");
        DynamicObjectCollection filter_materialgroupfrom = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        // Raw level from the filter; addMaterialGroupInfo may overwrite it after it sees the data.
        hierarchylevel = filterInfo.getInt("level");

        // The flag is also passed to ReportUtil.getClassifiedMaterialDataSet for every period
        // fetch.
        notShowMaterialGroup = materialgroupstandard == null
            && (filter_materialgroupfrom == null || filter_materialgroupfrom.size() < 1) && !hasMaterialGroup;

        filter_mulMaterialCategory = filterInfo.getDynamicObjectCollection("mulmatcategory");
        // The helper is given this single cost account and, only for organisation owners, the
        // selected owners.
        if (filter_mulMaterialCategory != null || hasGroup(groupType, "L")) {
            DynamicObjectCollection costacconts = new DynamicObjectCollection();
            costacconts.add(filter_costAccount);
            materialCategoryHelper =
                new MaterialCategoryHelper(costacconts, "bos_org".equals(filter_ownertype) ? filter_ownerFrom : null,
                    filter_mulMaterialCategory);
        }
    }

    /**
     * Builds the report rows: fetches each period, unions them, then runs a fixed chain of
     * regrouping, period folding, row filters and total rows, and sets progress along the way.
     * Returns null when no period falls in the range. Any throwable is logged with its message
     * (plus up to 256 stack frames when it is not a KDBizException) and then rethrown unchanged.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
        try {
            init(param);
            List<QFilter> headFilters = param.getFilter().getHeadFilters();
            // Header filters rewritten for the balance entities; getFilter appends them to every
            // balance query.
            List<QFilter> balanceHeadFilters = getBalanceHeadFilters(headFilters);
            setProgress(5);
            DataSet dataSet = null;
            // Each fetched set already carries its own periodnumber, year and month, so a union of
            // 1201 and 1202 keeps the two periods apart.
            for (int periodNumber : periodNumberList) {
                if (dataSet == null) {
                    if (isNewBalance) {
                        dataSet = getNewDataSet(periodNumber, balanceHeadFilters);
                    } else {
                        dataSet = getDataSet(periodNumber, balanceHeadFilters);
                    }
                } else {
                    if (isNewBalance) {
                        dataSet = dataSet.union(getNewDataSet(periodNumber, balanceHeadFilters));
                    } else {
                        dataSet = dataSet.union(getDataSet(periodNumber, balanceHeadFilters));
                    }
                }
            }

            // Null here means periodNumberList was empty.
            if (dataSet == null) {
                return dataSet;
            }
            setProgress(20);
            // 如果按存货类别分组，需要关联物料的存货类别
            setProgress(30);
            // The category must be joined before groupDataSet, because the grouping columns
            // include materialcategory when L is set; with a left join, rows without a category
            // match are kept.
            if (hasGroup(groupType, "L")) {
                dataSet = dataSet.leftJoin(materialCategoryHelper.getMaterialCategoryDataSet(false)).on("owner", "owner")
                    .on("material", "material")
                    .select(dataSet.getRowMeta().getFieldNames(), new String[] {"materialcategory"}).finish();
            }
            // Collapses the fetch-level detail to the chosen grouping and adds the price columns.
            dataSet = groupDataSet(dataSet);
            setProgress(40);
            dataSet = groupDataSetByPeriod(dataSet);
            setProgress(50);
            // The four row filters run on detail rows before any total is built, so subtotals and
            // totals only sum rows that survived them.
            dataSet = noShowZeroInOut(dataSet);

            setProgress(60);
            dataSet = filterByQtyCondition(dataSet);
            setProgress(70);
            dataSet = filterByAmountCondition(dataSet);
            setProgress(80);
            dataSet = filterByAllZeroCondition(dataSet);
            setProgress(85);
            if (dataSet == null) {
                return dataSet;
            }
            // Both branches add the ordercol and ordercol1 columns that onlyShowSumRow filters on,
            // so onlyShowSumRow has to run after this step.
            if (hasMaterialGroup) {
                dataSet = addMaterialGroupInfo(dataSet);
                dataSet = addSumAndTotalDataSet(dataSet, balanceHeadFilters);
            } else {
                dataSet = unionGroupDataSet(dataSet, balanceHeadFilters);
            }
            setProgress(90);

            dataSet = onlyShowSumRow(dataSet);

            // 如果按货主进行分组，添加货主编码字段
            if (hasGroup(groupType, "C")) {
                // Copies the owner id into a second column named ownernumber.
                dataSet = dataSet.addField("owner", "ownernumber");
            }

            setProgress(95);
            return dataSet;
        } catch (Throwable e) {
            // The report key prefixes the logged text so the entry can be traced to this report.
            StringBuilder sBuilder = new StringBuilder("cal_stockgatherrpt：");
            if (!(e instanceof KDBizException)) {
                if (e.getMessage() != null) {
                    sBuilder.append(e.getMessage()).append("\n");
                }
                // At most 256 stack frames are appended, which bounds the size of the log entry.
                StackTraceElement[] errs = e.getStackTrace();
                int i = 0;
                for (StackTraceElement err : errs) {
                    if (i == 256) {
                        break;
                    }
                    sBuilder.append(err.toString()).append("\n");
                    i++;
                }
            } else {
                if (e.getMessage() != null) {
                    sBuilder.append(e.getMessage());
                }
            }
            logger.info(sBuilder.toString());
            // Rethrowing keeps the original exception for the report framework after logging.
            throw e;
        }
    }

    /**
     * 增加物料分类相关的列，按层级逐级join物料分类，并追加各层级小计
     */
    private DataSet addMaterialGroupInfo(DataSet dataSet) {
        // Separator of the classification long number: a long number "01!0101" splits into two
        // levels, and level i is element i - 1.
        String splitSign = "!";
        // Subtotal keys; each level appends its mgid column, so the level n subtotal groups by
        // period keys plus mgid1..mgidn.
        String groupFields = "periodnumber,costaccountid,calorgid,year,month";
        // Detail row layout after the join; prices are recomputed from amount and quantity.
        String select =
            "costaccountid,calorgid,year,month,periodnumber,group,material,materialnumber,materialmodel,baseunit,qtyprecision,currency";
        select += ",periodbeginqty,periodbeginamount," + getPriceSelect("periodbeginamount", "periodbeginqty")
            + " as periodbeginprice,periodinqty,periodinamount,"
            + getPriceSelect("periodinamount", "periodinqty") + " as periodinprice,periodoutqty,"
            + "periodoutamount," + getPriceSelect("periodoutamount", "periodoutqty") + " as periodoutprice,"
            + "periodendqty,periodendamount," + getPriceSelect("periodendamount", "periodendqty")
            + " as periodendprice";

        String s1 = ResManager.loadKDString("小计", "StockGatherRptQueryPlugin_29",
            "fi-cal-report", new Object[0]);
        // Subtotal row layout: material 0 marks a subtotal, materialnumber shows the localized
        // subtotal text, and currency, group and model are blanked; getMaterialGroupSelects
        // supplies the trailing level columns.
        String select1 =
            "costaccountid,calorgid,year,month,periodnumber,null as group,0 as material,'" + s1
                + "' as materialnumber,null as materialmodel,baseunit,qtyprecision,0 as currency,periodbeginqty,periodbeginamount,"
                + getPriceSelect("periodbeginamount", "periodbeginqty") + " as periodbeginprice,periodinqty,periodinamount,"
                + getPriceSelect("periodinamount", "periodinqty") + " as periodinprice,periodoutqty,"
                + "periodoutamount," + getPriceSelect("periodoutamount", "periodoutqty") + " as periodoutprice,"
                + "periodendqty,periodendamount," + getPriceSelect("periodendamount", "periodendqty")
                + " as periodendprice";
        // 物料去重
        Set<Long> materialSet = new HashSet<>(1024);
        // Iterates a copy so that dataSet is still usable for the join below.
        for (Row row : dataSet.copy()) {
            materialSet.add(row.getLong("material"));
        }
        // 获取物料与物料分类的映射关系
        QFilter q = new QFilter("standard", "=", 730148448254487552L);
        // Only mappings of materials present in the report, and only those whose standard equals
        // the constant used here, are read.
        q.and("material", "in", materialSet);
        // Group number to group id, filled from every group of the same standard so that each
        // level's number in a long number can be turned into an id.
        Map<String, Long> mgMap = new HashMap<>(1024);

        // Both query sets are opened as resources so they are closed when this method returns.
        try (
            // 物料与物料分类的映射关系
            DataSet mgdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail",
                "material,group.number,group.longnumber", q.toArray(), null);) {
            try (
                // 获取物料分类和编码的映射关系
                DataSet mgAllDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroup",
                    "id,number", new QFilter("standard", "=", 730148448254487552L).toArray(), null);) {
                for (Row row : mgAllDataSet) {
                    mgMap.put(row.getString("number"), row.getLong("id"));
                }
                DataSet finalMgDataSet = null;
                // Deepest level over all mapped materials: "01!0101!010102" counts as 3.
                int maxLevel = 0;
                for (Row row : mgdDataSet.copy()) {
                    // 物料分类集合
                    String[] longNums = row.getString("group.longnumber").split(splitSign);
                    maxLevel = Math.max(maxLevel, longNums.length);
                }
                // A level of zero, below zero or deeper than the data is replaced by the deepest
                // level; for example, a requested 5 with data 3 deep becomes 3.
                if (hierarchylevel > maxLevel || hierarchylevel <= 0) {
                    hierarchylevel = maxLevel;
                }
                // One material-to-group-id set per level, then joined side by side on materialid.
                for (int i = 1; i <= hierarchylevel; i++) {
                    String fieldName = mgIdField + i;
                    RowMeta rowMeta = new RowMeta(new Field[] {new Field("materialid", DateType.LongType),
                        new Field(fieldName, DateType.LongType)});
                    DataSetBuilder mgDataSetBuilder =
                        Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                    for (Row row : mgdDataSet.copy()) {
                        long materialId = row.getLong("material");
                        // 物料分类集合
                        String[] longNums = row.getString("group.longnumber").split(splitSign);
                        // Materials whose long number is shorter than level i take no number from
                        // it, and a missing map entry gives id 0 below.
                        String mgNumber = "";
                        if (longNums.length >= i) {
                            mgNumber = longNums[i - 1];
                        }
                        // A number without a map entry also gives 0; the subtotal step later skips
                        // level ids equal to 0.
                        Long mgId = mgMap.get(mgNumber);
                        mgDataSetBuilder.append(new Object[] {materialId, mgId != null ? mgId : 0L});
                    }
                    DataSet mgDataSet = mgDataSetBuilder.build();
                    if (finalMgDataSet == null) {
                        finalMgDataSet = mgDataSet;
                    } else {
                        // The left side keeps the level columns gathered so far (fieldList still
                        // holds only the earlier levels), and the right side adds materialid and
                        // the new level.
                        finalMgDataSet = finalMgDataSet.join(mgDataSet).on("materialid", "materialid")
                            .select(fieldList.toArray(new String[0]), new String[] {"materialid", fieldName})
                            .finish();
                    }
                    // Appended after the join so that the select at the next level lists only the
                    // earlier level columns.
                    fieldList.add(fieldName);
                }
                // Null means no level was built (for example, no mapping rows give depth 0), and
                // the data is returned without level columns.
                if (finalMgDataSet == null) {
                    return dataSet;
                }
                // Joins the level columns onto every row by material and reshapes the rows to the
                // detail layout.
                dataSet = dataSet.join(finalMgDataSet).on("material", "materialid")
                    .select(select.split(","), fieldList.toArray(new String[0])).finish();

                List<DataSet> mgList = new ArrayList<>(fieldList.size());
                for (int i = 0; i < fieldList.size(); i++) {
                    // groupFields grows cumulatively: the first pass groups by mgid1, the second
                    // by mgid1 and mgid2, and so on.
                    groupFields += "," + fieldList.get(i);
                    // 增加物料分组分层小计
                    DataSet mgDataSet = dataSet.copy().where(fieldList.get(i) + " <> 0").groupBy(groupFields.split(","))
                        .sum("periodbeginqty").sum("periodbeginamount")
                        .sum("periodinqty").sum("periodinamount").sum("periodoutqty").sum("periodoutamount")
                        .sum("periodendqty").sum("periodendamount").max("qtyprecision").maxP("qtyprecision", "baseunit")
                        .finish();
                    // For level i + 1, levels 1..i + 1 keep their ids and deeper levels are set to
                    // 0.
                    mgDataSet = mgDataSet.select(select1 + getMaterialGroupSelects(i + 1, hierarchylevel));
                    mgList.add(mgDataSet);
                }
                // Sorting by the key list with material descending puts the material 0 subtotal
                // after detail rows that tie on every key.
                dataSet = dataSet.union(mgList.toArray(new DataSet[0]))
                    .orderBy((groupFields + ",material desc").split(","));

                return dataSet;
            }

        }
    }

    /**
     * Builds the level tail of a subtotal row: i = 2 with level 3 gives ",mgid1,mgid2,0L as
     * mgid3"; when i is at least level, no zero columns are added.
     */
    private String getMaterialGroupSelects(int i, int level) {
        StringBuilder select = new StringBuilder();
        for (int j = 1; j <= i; j++) {
            select.append(",").append(mgIdField).append(j);
        }
        for (int j = i + 1; j <= level; j++) {
            select.append(",").append("0L").append(" as ").append(mgIdField).append(j);
        }
        return select.toString();
    }

    /**
     * 表现层级结构：
     * 如果不按期间分组：
     * I.本期合计
     * II.本年合计
     * III.总计
     * 如果按期间分组：
     * I.总计
     */
    private DataSet addSumAndTotalDataSet(DataSet dataSet, List<QFilter> balanceHeadFilters) {
        // Zero level columns for total rows: hierarchylevel 3 gives ",0 as mgid1,0 as mgid2,0 as
        // mgid3"; mgid1 is always present, even when hierarchylevel is 0.
        StringBuilder materialGroupFieldZero = new StringBuilder(",0 as mgid1");
        for (int i = 1; i <= hierarchylevel; i++) {
            if (i == 1) {
                continue;
            }
            materialGroupFieldZero.append(",0 as mgid");
            materialGroupFieldZero.append(i);
        }
        String mgZeroStr = materialGroupFieldZero.toString();

        // Totals sort after their rows, or before them when topSumRow flips both order columns to
        // descending.
        StringBuilder orderStr = new StringBuilder("year,month,periodnumber");
        if (topSumRow) {
            orderStr.append(",ordercol desc,ordercol1 desc");
        } else {
            orderStr.append(",ordercol,ordercol1");
        }
        // When grouping by period, only a grand total is added: detail and subtotal rows get
        // ordercol 0/0 and the total 1/2.
        if (isGroupByPeriod) {
            DataSet allTotalDataSet = dataSet.copy();
            // material <> 0 drops the classification subtotal rows, so each material is counted
            // once in the total.
            allTotalDataSet = allTotalDataSet.where("material <> 0").groupBy(getGroupCols("3").split(",")).sum("periodbeginqty").sum("periodbeginamount")
                    .sum("periodinqty").sum("periodinamount").sum("periodoutqty").sum("periodoutamount")
                    .max("qtyprecision").maxP("qtyprecision", "baseunit").sum("periodendqty").sum("periodendamount")
                    .finish();
            allTotalDataSet = allTotalDataSet.select(getFinalSelectFields("3") + mgZeroStr);
            return dataSet.addField("0", "ordercol").addField("0", "ordercol1")
                    .union(allTotalDataSet.addField("1", "ordercol").addField("2", "ordercol1"))
                    .orderBy(orderStr.toString().split(","));
        }
        // 本期合计
        DataSet periodTotalDataSet = dataSet.copy();
        // One row per period; getFinalSelectFields("1") then sets cost account and org to 0 and
        // fills the dimension placeholders.
        periodTotalDataSet = periodTotalDataSet.where("material <> 0").groupBy(getGroupCols("1").split(",")).sum("periodbeginqty")
            .sum("periodbeginamount").sum("periodinqty").sum("periodinamount").sum("periodoutqty")
            .sum("periodoutamount").sum("periodendqty").sum("periodendamount").max("qtyprecision")
            .maxP("qtyprecision", "baseunit").finish();
        periodTotalDataSet = periodTotalDataSet.select(getFinalSelectFields("1") + mgZeroStr);

        // 本年合计
        DataSet yearTotalDataSet = periodTotalDataSet.copy();
        // Only receipts and issues are summed for the year; opening and closing are set to 0 in
        // the join below.
        yearTotalDataSet = yearTotalDataSet.groupBy(getGroupCols("2").split(",")).sum("periodinqty")
            .sum("periodinamount").sum("periodoutqty").sum("periodoutamount").max("qtyprecision")
            .maxP("qtyprecision", "baseunit").finish();
        // 获取期初单据中的本年累计收入及发出
        DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill",
            "id,period.periodyear as year," + "entryentity.yearinqty as yearinqty,"
                + "entryentity.yearincost as yearinactualcost,entryentity.yearissueqty as yearissueqty,"
                + "entryentity.yearissuecost as yearissueactualcost",
            new QFilter[] {getInitBillFilter()}, null);
        // Year-to-date receipts and issues from opening-balance bills, summed per year so that
        // they can be added to the year row.
        beginDataSet = beginDataSet.groupBy(new String[] {"year"}).sum("yearinqty").sum("yearinactualcost")
            .sum("yearissueqty").sum("yearissueactualcost").finish();
        // Adds the bill figures to the period sums: 30 received in the periods plus 20
        // year-to-date on the bills gives 50.
        yearTotalDataSet = yearTotalDataSet
            .join(beginDataSet, JoinType.LEFT).on("year", "year").select(new String[] {"costaccountid", "calorgid",
                "year", "0 as periodbeginqty", "0 as periodbeginamount",
                "periodinqty+yearinqty as periodinqty", "periodinamount+yearinactualcost as periodinamount",
                "periodoutqty+yearissueqty as periodoutqty", "periodoutamount+yearissueactualcost as periodoutamount",
                "0 as periodendqty", "0 as periodendamount", "qtyprecision", "baseunit"})
            .finish();
        yearTotalDataSet = yearTotalDataSet.select(getFinalSelectFields("2") + mgZeroStr);

        // 总计
        DataSet allTotalDataSet = periodTotalDataSet.copy();
        // minP takes the opening of the earliest period and maxP the closing of the latest, issues
        // are summed, and receipts are derived as closing + issues - opening; opening 10, issues
        // 4, closing 16 gives receipts 10.
        allTotalDataSet = allTotalDataSet.groupBy(getGroupCols("3").split(",")).minP("periodnumber", "periodbeginqty")
            .minP("periodnumber", "periodbeginamount").sum("periodinqty").sum("periodinamount").sum("periodoutqty")
            .sum("periodoutamount").maxP("periodnumber", "periodendqty").maxP("periodnumber", "periodendamount")
            .max("qtyprecision").maxP("qtyprecision", "baseunit").finish()
            .select(new String[] {"costaccountid", "calorgid", "periodbeginqty", "periodbeginamount",
                "periodendqty+periodoutqty-periodbeginqty as periodinqty",
                "periodendamount+periodoutamount-periodbeginamount as periodinamount", "periodoutqty", "periodoutamount",
                "periodendqty", "periodendamount", "qtyprecision", "baseunit"});
        allTotalDataSet = allTotalDataSet.select(getFinalSelectFields("3") + mgZeroStr);

        // Order columns by row kind: detail rows 0/1, period totals 1/2, year totals 2/3, grand
        // total 3/4.
        return dataSet.addField("0", "ordercol").addField("1", "ordercol1")
            .union(periodTotalDataSet.addField("1", "ordercol").addField("2", "ordercol1"))
            .union(yearTotalDataSet.addField("2", "ordercol").addField("3", "ordercol1"))
            .union(allTotalDataSet.addField("3", "ordercol").addField("4", "ordercol1"))
            .orderBy(orderStr.toString().split(","));
    }

    /**
     * Adds the classification "group" column: a constant 0 when no classification set is given,
     * otherwise the group joined from materialGroupDs by material.
     */
    private DataSet addBaseMaterialGroup(DataSet dataSet, DataSet materialGroupDs) {
        if (materialGroupDs == null) {
            return dataSet.addField("0", "group");
        }
        return dataSet.join(materialGroupDs).on("material", "material")
            .select(dataSet.getRowMeta().getFieldNames(), new String[] {"group"}).finish();

    }

    /**
     * Appends the dynamic columns after the configured ones in a fixed order: grouping dimensions,
     * classification levels (K), material, unit, the four number groups, and finally the hidden
     * currency, year and month.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);

        // 动态增加列
        createColumnsByGroupType(cols);

        if (hasMaterialGroup) {
            createMaterialGroupColumns(cols);
        }
        // 物料
        createMaterialColumns(cols);

        // 单位
        createBaseUnitColumns(cols);

        createDecimalColumns(cols);

        createHideColumns(cols);

        return cols;
    }

    /**
     * Two columns per level; hierarchylevel 2 gives mgid1, mgname1, mgid2 and mgname2, matching
     * the mgid keys built by addMaterialGroupInfo.
     */
    private void createMaterialGroupColumns(List<AbstractReportColumn> cols) {
        for (int i = 1; i <= hierarchylevel; i++) {
            ReportColumn materialGroupId = new ReportColumn();
            LocaleString locale_materialGroupNum = new LocaleString(String.format(
                ResManager.loadKDString("%1$s级物料分类编码", "StockGatherRptQueryPlugin_47", "fi-cal-report"), i));
            materialGroupId.setCaption(locale_materialGroupNum);
            materialGroupId.setWidth(width);
            // The id column shows the number of the bd_materialgroup record held in mgid + i.
            materialGroupId.setFieldKey(mgIdField + i);
            materialGroupId.setFieldType("basedata");
            materialGroupId.setEntityId("bd_materialgroup");
            materialGroupId.setDisplayProp("number");

            // The name column reads the name property of that same base data record.
            ReportColumn materialGroupName =
                ReportColumn.createBaseDataPropColumn("mgname" + i, mgIdField + i, "name");
            LocaleString locale_materialGroupName = new LocaleString(String.format(
                ResManager.loadKDString("%1$s级物料分类名称", "StockGatherRptQueryPlugin_48", "fi-cal-report"), i));
            materialGroupName.setCaption(locale_materialGroupName);
            materialGroupName.setWidth(width);

            cols.add(materialGroupId);
            cols.add(materialGroupName);
        }
    }

    /**
     * Unless all-zero rows are wanted, a row is kept when any of its eight quantities or amounts
     * is non-zero.
     */
    private DataSet filterByAllZeroCondition(DataSet calDataSet) {
        if (!showAllZero) {
            calDataSet = calDataSet.filter(
                "periodbeginqty <> 0 or periodbeginamount <> 0 or periodinqty <> 0 or periodinamount <> 0 "
                    + "or periodoutqty <> 0 or periodoutamount <> 0  or periodendqty <> 0 or periodendamount <> 0");
        }
        return calDataSet;
    }

    /**
     * 组装平衡表查询条件
     */
    private QFilter getFilter(List<QFilter> balanceHeadFilters) {
        // Common condition for every balance query: the cost account plus one condition per filter
        // that is set; null collections add nothing.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_balance");

        if (filter_storageOrg != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        // The warehouse group is reached through the warehouse's group property.
        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse", "in", set);
        }
        if (filter_location != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("location", "in", set);
        }
        // Several materials give an id list, while a single material becomes the lower bound of a
        // number range; with "M100" as from and "M200" as to, numbers from M100 to M200 inclusive
        // match.
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<Long>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                q.and("material.id", "in", materialSet);
            } else if (filter_materialFrom.size() == 1) {
                q.and("material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null) {
            q.and("material.number", "<=", filter_materialTo.getString("number"));
        }
        // init has created the helper whenever this collection is non-null.
        if (filter_mulMaterialCategory != null) {
            Set<Long> materialIds = materialCategoryHelper.getMaterialIds();
            q.and("material", "in", materialIds);
        }
        if (filter_lot != null) {
            q.and("lot", "in", filter_lot);
        }
        if (filter_invType != null) {
            Set<Long> invTypeSet = new HashSet<Long>();
            for (DynamicObject invType : filter_invType) {
                invTypeSet.add(invType.getLong("id"));
            }
            q.and("invtype.id", "in", invTypeSet);
        }
        if (filter_invStatus != null) {
            Set<Long> invStatusSet = new HashSet<Long>();
            for (DynamicObject invStatus : filter_invStatus) {
                invStatusSet.add(invStatus.getLong("id"));
            }
            q.and("invstatus.id", "in", invStatusSet);
        }
        if (filter_project != null) {
            Set<Long> projectSet = new HashSet<Long>();
            for (DynamicObject project : filter_project) {
                projectSet.add(project.getLong("id"));
            }
            q.and("project.id", "in", projectSet);
        }
        if (filter_trackNumber != null) {
            Set<Long> trackNumberSet = new HashSet<Long>();
            for (DynamicObject trackNumber : filter_trackNumber) {
                trackNumberSet.add(trackNumber.getLong("id"));
            }
            q.and("tracknumber.id", "in", trackNumberSet);
        }
        if (filter_mulcalrange != null) {
            Set<Long> calrangeIds = new HashSet<Long>();
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                calrangeIds.add(dynamicObject.getLong("id"));
            }
            q.and("calrange", "in", calrangeIds);
        }
        // 账户类型
        if (StringUtils.isNotEmpty(filter_mulaccounttype)) {
            // Blank parts are skipped: ",A,,B" gives {A, B}, and when nothing is left no account
            // type condition is added.
            Set<String> accounttypes = new HashSet<>(16);
            for (String s : filter_mulaccounttype.split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    accounttypes.add(s);
                }
            }
            if (!accounttypes.isEmpty()) {
                q.and("accounttype", "in", accounttypes);
            }
        }
        // Rewritten header filters on material or unit further narrow the balance rows.
        for (QFilter balanceHeadFilter : balanceHeadFilters) {
            q.and(balanceHeadFilter);
        }
        return q;
    }

    /**
     * 组装期初数据查询条件
     */
    private QFilter getInitBillFilter() {
        // Same conditions as getFilter, but on the entry rows of cal_initbill (the entryentity
        // prefix); header filters are not applied. Used for the year-to-date figures in the year
        // total rows.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costadjustbill");

        if (filter_storageOrg != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.storageorgunit", "in", set);
        }
        if (!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.warehouse", "in", set);
        }
        if (filter_location != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.location", "in", set);
        }
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<Long>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                q.and("entryentity.material.id", "in", materialSet);
            } else if (filter_materialFrom.size() == 1) {
                q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null) {
            q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
        }
        if (filter_mulMaterialCategory != null) {
            Set<Long> materialIds = materialCategoryHelper.getMaterialIds();
            q.and("entryentity.material", "in", materialIds);
        }
        if (filter_lot != null) {
            q.and("entryentity.lot", "in", filter_lot);
        }
        if (filter_invType != null) {
            Set<Long> invTypeSet = new HashSet<Long>();
            for (DynamicObject invType : filter_invType) {
                invTypeSet.add(invType.getLong("id"));
            }
            q.and("entryentity.invtype.id", "in", invTypeSet);
        }
        if (filter_invStatus != null) {
            Set<Long> invStatusSet = new HashSet<Long>();
            for (DynamicObject invStatus : filter_invStatus) {
                invStatusSet.add(invStatus.getLong("id"));
            }
            q.and("entryentity.invstatus.id", "in", invStatusSet);
        }
        if (filter_project != null) {
            Set<Long> projectSet = new HashSet<Long>();
            for (DynamicObject project : filter_project) {
                projectSet.add(project.getLong("id"));
            }
            q.and("entryentity.project.id", "in", projectSet);
        }
        if (filter_trackNumber != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_trackNumber) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.tracknumber", "in", set);
        }
        if (filter_mulcalrange != null) {
            Set<Long> calrangeIds = new HashSet<Long>();
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                calrangeIds.add(dynamicObject.getLong("id"));
            }
            q.and("entryentity.calrange", "in", calrangeIds);
        }
        // 账户类型
        if (StringUtils.isNotEmpty(filter_mulaccounttype)) {
            Set<String> accounttypes = new HashSet<>(16);
            for (String s : filter_mulaccounttype.split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    accounttypes.add(s);
                }
            }
            if (!accounttypes.isEmpty()) {
                q.and("entryentity.accounttype", "in", accounttypes);
            }
        }

        return q;
    }

    /**
     * Opening for period N comes from rows that began before N and were still open at N: a row
     * with period 1203 and endperiod 1206 is opening for 1204 to 1206.
     */
    private QFilter getBeginFilter(int periodNumber) {
        QFilter q = new QFilter("period", "<", periodNumber);
        q.and(new QFilter("endperiod", ">=", periodNumber));
        return q;
    }

    /**
     * Closing for N comes from rows valid at the end of N: the same row is closing for 1203 to
     * 1205.
     */
    private QFilter getEndFilter(int periodNumber) {
        QFilter q = new QFilter("period", "<=", periodNumber);
        q.and(new QFilter("endperiod", ">", periodNumber));
        return q;
    }

    /**
     * Receipts and issues come only from the row of that exact period.
     */
    private QFilter getInOutFilter(int periodNumber) {
        return new QFilter("period", "=", periodNumber);
    }

    /**
     * Selects rows stored with period 0.
     */
    private QFilter getInitFilter() {
        return new QFilter("period", "=", 0);
    }

    /**
     * Reads one period from cal_balance with three queries (opening, receipts/issues, closing);
     * each fills only its own columns and zeroes the rest, so after the union the group-by sum
     * merges them into one row per dimension set. For example, opening 10, receipts 5, issues 3
     * and closing 12 from three rows become a single row 10/5/3/12.
     */
    private DataSet getDataSet(int periodNumber, List<QFilter> balanceHeadFilters) {
        // Classification data for the "group" column, or null, in which case addBaseMaterialGroup
        // sets 0.
        DataSet materialGroupDs =
            ReportUtil.getClassifiedMaterialDataSet(filterInfo, notShowMaterialGroup, materialgroupstandard);
        QFilter q = getFilter(balanceHeadFilters);
        QFilter beginQ = getBeginFilter(periodNumber);
        QFilter endQ = getEndFilter(periodNumber);
        QFilter InOutQ = getInOutFilter(periodNumber);
        DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
            getBalSelectFields(periodNumber, "0"), new QFilter[] {q, beginQ}, null);
        DataSet inOutDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
            getBalSelectFields(periodNumber, "1"), new QFilter[] {q, InOutQ}, null);
        DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
            getBalSelectFields(periodNumber, "2"), new QFilter[] {q, endQ}, null);
        // With showdetail, getBalSelectFields adds no quantity or amount columns, and they come
        // from the detail rows instead.
        if (showdetail) {
            // 需要展开成本要素，成本子要素
            // 期初
            DataSet tempBeginDataSet = beginDataSet.copy();
            // getAdjDetailByBatch iterates its argument, so a copy is passed and beginDataSet
            // stays usable for the join.
            DataSet detailBeginDataSet = getAdjDetailByBatch(tempBeginDataSet);
            // Left join on balance id, so a balance row yields one row per matching cost element
            // detail and carries that detail's figures in the opening slot.
            beginDataSet = beginDataSet.join(detailBeginDataSet, JoinType.LEFT).on("id", "balid")
                .select(getBalAllSelectFields().split(","), getBalDetailAllSelectFields("0").split(",")).finish();
            // 本期收入本期发出
            DataSet tempInOutDataSet = inOutDataSet.copy();
            DataSet detailInOutDataSet = getAdjDetailByBatch(tempInOutDataSet);
            inOutDataSet = inOutDataSet.join(detailInOutDataSet, JoinType.LEFT).on("id", "balid")
                .select(getBalAllSelectFields().split(","), getBalDetailAllSelectFields("1").split(",")).finish();
            // 期末
            DataSet tempEndDataSet = endDataSet.copy();
            DataSet detailEndDataSet = getAdjDetailByBatch(tempEndDataSet);
            endDataSet = endDataSet.join(detailEndDataSet, JoinType.LEFT).on("id", "balid")
                .select(getBalAllSelectFields().split(","), getBalDetailAllSelectFields("2").split(",")).finish();
        }
        // Union, then the group sum; the grouping keys are the full dimension list, not the chosen
        // grouping.
        DataSet unionDataSet = beginDataSet.union(inOutDataSet).union(endDataSet);
        unionDataSet = addBaseMaterialGroup(unionDataSet, materialGroupDs);
        unionDataSet = unionDataSet.groupBy(getGroupCols().split(",")).sum("periodbeginqty").sum("periodbeginamount")
            .sum("periodinqty").sum("periodinamount").sum("periodoutqty").sum("periodoutamount").sum("periodendqty")
            .sum("periodendamount").finish();
        return unionDataSet;
    }

    /**
     * Same three-slot fetch as getDataSet, but on cal_bal, whose dimension columns come from
     * CalBalanceModelHelper.
     */
    private DataSet getNewDataSet(int periodNumber, List<QFilter> balanceHeadFilters) {
        DataSet materialGroupDs =
            ReportUtil.getClassifiedMaterialDataSet(filterInfo, notShowMaterialGroup, materialgroupstandard);
        QFilter q = getFilter(balanceHeadFilters);
        QFilter beginQ = getBeginFilter(periodNumber);
        QFilter endQ = getEndFilter(periodNumber);
        QFilter InOutQ = getInOutFilter(periodNumber);
        // The period is written as constants: 1203 gives periodnumber 1203, year 1203 / 100 = 12
        // and month 1203 % 100 = 3.
        String select = CalBalanceModelHelper.getDimFields(true) + ",id," + periodNumber
            + " as periodnumber,endperiod as endperiod," +
            (periodNumber / 100) + " as year," + (periodNumber % 100)
            + " as month,warehouse.group.id as warehsgroup,baseunit,baseunit.precision as qtyprecision,"
            + "calpolicy.currency as currency,material.number as materialnumber,"
            + "material.modelnum as materialmodel,calorg as calorgid,costaccount as costaccountid,";
        // Opening and closing read the same balance columns; only getBeginFilter or getEndFilter
        // decides which slot a row lands in.
        String beginSelect =
            "baseqty_bal as periodbeginqty,actualcost_bal as periodbeginamount,0.0 as periodinqty,0.0 as periodinamount,0.0 as periodoutqty,0.0 as periodoutamount,0.0 as periodendqty,0.0 as periodendamount";
        String inOutSelect =
            "0.0 as periodbeginqty,0.0 as periodbeginamount,baseqty_in as periodinqty,actualcost_in as periodinamount,baseqty_out as periodoutqty,actualcost_out as periodoutamount,0.0 as periodendqty,0.0 as periodendamount";
        String endSelect =
            "0.0 as periodbeginqty,0.0 as periodbeginamount,0.0 as periodinqty,0.0 as periodinamount,0.0 as periodoutqty,0.0 as periodoutamount,baseqty_bal as periodendqty,actualcost_bal as periodendamount";

        // Grouping keys of the pre-aggregation: dimension fields plus the descriptive columns
        // selected above.
        String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) + ",periodnumber,endperiod,year,month,warehsgroup,"
            + "baseunit,qtyprecision,currency,materialnumber,materialmodel,calorgid,costaccountid").split(",");
        DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal",
                select + beginSelect, new QFilter[] {q, beginQ}, null);
        // Within one dimension group the quantity is taken as the maximum while the amount is
        // summed, so several rows of the same dimensions contribute one quantity and all of their
        // amounts.
        beginDataSet = beginDataSet.groupBy(groupSelect).max("periodbeginqty").sum("periodbeginamount")
                .max("periodinqty").sum("periodinamount").max("periodoutqty").sum("periodoutamount")
                .max("periodendqty").sum("periodendamount").finish();
        DataSet inOutDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal",
                select + inOutSelect, new QFilter[] {q, InOutQ}, null);
        inOutDataSet = inOutDataSet.groupBy(groupSelect).max("periodbeginqty").sum("periodbeginamount")
                .max("periodinqty").sum("periodinamount").max("periodoutqty").sum("periodoutamount")
                .max("periodendqty").sum("periodendamount").finish();
        DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal",
                select + endSelect, new QFilter[] {q, endQ}, null);
        endDataSet = endDataSet.groupBy(groupSelect).max("periodbeginqty").sum("periodbeginamount")
                .max("periodinqty").sum("periodinamount").max("periodoutqty").sum("periodoutamount")
                .max("periodendqty").sum("periodendamount").finish();

        // Merges the three slots into one row per dimension set, as in getDataSet.
        DataSet unionDataSet = beginDataSet.union(inOutDataSet).union(endDataSet);
        unionDataSet = addBaseMaterialGroup(unionDataSet, materialGroupDs);
        unionDataSet = unionDataSet.groupBy(getGroupCols().split(",")).sum("periodbeginqty").sum("periodbeginamount")
            .sum("periodinqty").sum("periodinamount").sum("periodoutqty").sum("periodoutamount").sum("periodendqty")
            .sum("periodendamount").finish();
        return unionDataSet;
    }

    /**
     * 进行数据行的合并计算
     */
    private DataSet groupDataSet(DataSet dataSet) {
        // Collapses to the chosen grouping while keeping periods apart, then adds the prices.
        dataSet = dataSet.groupBy(getGroupCols(true).split(",")).sum("periodbeginqty").sum("periodbeginamount")
                .sum("periodinqty").sum("periodinamount").sum("periodoutqty").sum("periodoutamount").sum("periodendqty")
                .sum("periodendamount").finish();
        return dataSet.select(getFinalSelectFields().split(","));
    }

    /**
     * Fetch-stage keys: every dimension plus cost element and sub-element when showdetail is set.
     */
    private String getGroupCols() {
        StringBuilder sql = new StringBuilder();
        sql.append(getGroupColsWithOutCostElement());
        if (showdetail) {
            sql.append(",costelement,costsubelement");
        }
        return sql.toString();
    }

    // 需要排除成本要素
    private String getGroupColsWithOutCostElement() {
        // Lists every dimension regardless of groupType, so fetched rows stay distinct until
        // groupDataSet; "group" always exists because addBaseMaterialGroup adds it.
        StringBuilder sql = new StringBuilder();
        sql.append("costaccountid,calorgid");
        sql.append(",year,month,periodnumber");
        sql.append(",ownertype,owner");
        sql.append(",storageorgunit");
        sql.append(",warehouse,warehsgroup");
        sql.append(",location");
        sql.append(",lot");
        sql.append(",assist");
        sql.append(",project");
        sql.append(",tracknumber");
        sql.append(",materialnumber,material,materialmodel,baseunit,qtyprecision,currency,group");
        return sql.toString();
    }

    // 如果按期间分组，需要明细数据按期间合并，期初，期末按最小期间和最大期间
    private DataSet groupDataSetByPeriod(DataSet dataSet) {
        // Over periods 1201 to 1203, the opening comes from the row with the smallest periodnumber
        // (1201), the closing from the largest (1203), and receipts and issues are summed.
        if (isGroupByPeriod) {
            DataSet dataSet1 = dataSet.groupBy(getGroupCols(false).split(","))
                .minP("periodnumber", "periodbeginqty", "periodbeginqty").minP("periodnumber", "periodbeginamount",
                    "periodbeginamount")
                .sum("periodinqty").sum("periodinamount").sum("periodoutqty").sum("periodoutamount")
                .maxP("periodnumber", "periodendqty", "periodendqty").maxP("periodnumber", "periodendamount",
                    "periodendamount")
                .finish();
            // periodnumber becomes the text "start number-end number", and year and month become
            // 0, so that the row still fits getFinalSelectFields.
            dataSet1 = dataSet1
                .addField("concat(concat('" + filter_startPeriod.getString("number") + "','-'),'"
                    + filter_endPeriod.getString("number") + "')", "periodnumber")
                .addField("0", "year").addField("0", "month");
            return dataSet1.select(getFinalSelectFields().split(","));
        }
        return dataSet;
    }

    /**
     * Appends dimension subtotals and period, year and grand totals to the detail rows, or only
     * subtotals and a grand total when grouping by period.
     */
    private DataSet unionGroupDataSet(DataSet dataSet, List<QFilter> balanceHeadFilters) {
        // 小计
        DataSet periodHappenTotalDataSet = dataSet.copy();
        // Subtotals group by period keys and the chosen dimensions but not material; maxP keeps
        // the unit of the row with the highest quantity precision, and materialassist holds the
        // largest material id.
        periodHappenTotalDataSet =
            periodHappenTotalDataSet.groupBy(getGroupCols("0").split(",")).sum("periodbeginqty").sum("periodbeginamount")
                .sum("periodinqty").sum("periodinamount").sum("periodoutqty").sum("periodoutamount")
                .sum("periodendqty").sum("periodendamount").max("qtyprecision").maxP("qtyprecision", "baseunit")
                .max("material", "materialassist").finish();
        periodHappenTotalDataSet =
            periodHappenTotalDataSet.select((getFinalSelectFields("0") + ",materialassist").split(","));
        // 按期间分组时只追加总计
        if (isGroupByPeriod) {
            DataSet allTotalDataSet = periodHappenTotalDataSet.copy();
            allTotalDataSet = allTotalDataSet.groupBy(getGroupCols("3").split(",")).sum("periodbeginqty")
                .sum("periodbeginamount").sum("periodinqty").sum("periodinamount").sum("periodoutqty")
                .sum("periodoutamount").max("qtyprecision").maxP("qtyprecision", "baseunit").sum("periodendqty")
                .sum("periodendamount").finish();
            allTotalDataSet = allTotalDataSet.select(getFinalSelectFields("3").split(","));
            // Order pairs in this mode: detail rows 0/0, subtotals 0/1, grand total 1/2.
            return dataSet.addField("material", "materialassist").addField("0", "ordercol").addField("0", "ordercol1")
                .union(periodHappenTotalDataSet.addField("0", "ordercol").addField("1", "ordercol1"))
                .union(allTotalDataSet.addField("0", "materialassist").addField("1", "ordercol").addField("2", "ordercol1"))
                .orderBy(getOrders().split(","));
        }
        // 本期合计
        DataSet periodTotalDataSet = periodHappenTotalDataSet.copy();
        // Built from the subtotals, which already sum every detail row, giving one row per period.
        periodTotalDataSet = periodTotalDataSet.groupBy(getGroupCols("1").split(",")).sum("periodbeginqty")
            .sum("periodbeginamount").sum("periodinqty").sum("periodinamount").sum("periodoutqty")
            .sum("periodoutamount").sum("periodendqty").sum("periodendamount").max("qtyprecision")
            .maxP("qtyprecision", "baseunit").finish();
        periodTotalDataSet = periodTotalDataSet.select(getFinalSelectFields("1").split(","));
        // Year totals derive from the period totals; see the matching steps in
        // addSumAndTotalDataSet for the arithmetic.
        DataSet yearTotalDataSet = periodTotalDataSet.copy();
        // 本年合计
        yearTotalDataSet = yearTotalDataSet.groupBy(getGroupCols("2").split(",")).sum("periodinqty")
            .sum("periodinamount").sum("periodoutqty").sum("periodoutamount").max("qtyprecision")
            .maxP("qtyprecision", "baseunit").finish();
        // 获取期初单据中的本年累计收入及发出
        DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill",
            "id,period.periodyear as year," + "entryentity.yearinqty as yearinqty,"
                + "entryentity.yearincost as yearinactualcost,entryentity.yearissueqty as yearissueqty,"
                + "entryentity.yearissuecost as yearissueactualcost",
            new QFilter[] {getInitBillFilter()}, null);
        beginDataSet = beginDataSet.groupBy(new String[] {"year"}).sum("yearinqty").sum("yearinactualcost")
            .sum("yearissueqty").sum("yearissueactualcost").finish();
        yearTotalDataSet = yearTotalDataSet
            .join(beginDataSet, JoinType.LEFT).on("year", "year").select(new String[] {"costaccountid", "calorgid",
                "year", "0 as periodbeginqty", "0 as periodbeginamount",
                "periodinqty+yearinqty as periodinqty", "periodinamount+yearinactualcost as periodinamount",
                "periodoutqty+yearissueqty as periodoutqty", "periodoutamount+yearissueactualcost as periodoutamount",
                "0 as periodendqty", "0 as periodendamount", "qtyprecision", "baseunit"})
            .finish();
        yearTotalDataSet = yearTotalDataSet.select(getFinalSelectFields("2").split(","));

        // 总计
        DataSet allTotalDataSet = periodTotalDataSet.copy();
        allTotalDataSet = allTotalDataSet.groupBy(getGroupCols("3").split(",")).minP("periodnumber", "periodbeginqty")
            .minP("periodnumber", "periodbeginamount").sum("periodinqty").sum("periodinamount").sum("periodoutqty")
            .sum("periodoutamount").maxP("periodnumber", "periodendqty").maxP("periodnumber", "periodendamount")
            .max("qtyprecision").maxP("qtyprecision", "baseunit").finish()
            .select(new String[] {"costaccountid", "calorgid", "periodbeginqty", "periodbeginamount",
                "periodendqty+periodoutqty-periodbeginqty as periodinqty",
                "periodendamount+periodoutamount-periodbeginamount as periodinamount", "periodoutqty", "periodoutamount",
                "periodendqty", "periodendamount", "qtyprecision", "baseunit"});
        allTotalDataSet = allTotalDataSet.select(getFinalSelectFields("3").split(","));

        // Order pairs: detail rows 0/0, subtotals 0/1, period totals 1/2, year totals 2/3, grand
        // total 3/4; only detail rows copy their own material into materialassist.
        return dataSet.addField("material", "materialassist").addField("0", "ordercol").addField("0", "ordercol1")
            .union(periodHappenTotalDataSet.addField("0", "ordercol").addField("1", "ordercol1"))
            .union(periodTotalDataSet.addField("0", "materialassist").addField("1", "ordercol").addField("2", "ordercol1"))
            .union(yearTotalDataSet.addField("0", "materialassist").addField("2", "ordercol").addField("3", "ordercol1"))
            .union(allTotalDataSet.addField("0", "materialassist").addField("3", "ordercol").addField("4", "ordercol1"))
            .orderBy(getOrders().split(","));
    }

    /**
     * 是否过滤收入发出均为0的数据
     */
    private DataSet noShowZeroInOut(DataSet dataSet) {
        if (noShowZeroInOut) {
            return dataSet.filter("periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
        }
        return dataSet;
    }

    /**
     * 根据期末数量过滤
     */
    private DataSet filterByQtyCondition(DataSet dataSet) {
        // A keeps zero closing quantity, B non-zero, C positive, D negative; an empty or other
        // code adds no condition.
        if (StringUtils.isNotEmpty(qtyShowCondition)) {
            if ("A".equals(qtyShowCondition)) {
                return dataSet.filter("periodendqty = 0");
            } else if ("B".equals(qtyShowCondition)) {
                return dataSet.filter("periodendqty <> 0");
            } else if ("C".equals(qtyShowCondition)) {
                return dataSet.filter("periodendqty > 0");
            } else if ("D".equals(qtyShowCondition)) {
                return dataSet.filter("periodendqty < 0");
            }
        }
        return dataSet;
    }

    /**
     * 根据期末金额过滤
     */
    private DataSet filterByAmountCondition(DataSet dataSet) {
        // Same A to D codes as the quantity condition, applied to the closing amount.
        if (StringUtils.isNotEmpty(amountShowCondition)) {
            if ("A".equals(amountShowCondition)) {
                return dataSet.filter("periodendamount = 0");
            } else if ("B".equals(amountShowCondition)) {
                return dataSet.filter("periodendamount <> 0");
            } else if ("C".equals(amountShowCondition)) {
                return dataSet.filter("periodendamount > 0");
            } else if ("D".equals(amountShowCondition)) {
                return dataSet.filter("periodendamount < 0");
            }
        }
        return dataSet;
    }

    /**
     * 是否仅显示合计行
     */
    private DataSet onlyShowSumRow(DataSet dataSet) {
        // Keeps rows whose two order columns are both non-zero (period, year and grand totals) or
        // whose material is 0 (subtotals); a 0/0 detail row is dropped, while a 0/1 subtotal stays
        // because its material is 0.
        if (onlyShowSumRow) {
            return dataSet.filter("(ordercol <> 0 and ordercol1 <> 0) or material = 0");
        }
        return dataSet;
    }

    /**
     * selectType "0", "1" and "2" fill the opening, receipt/issue and closing slots; with
     * showdetail no figures are selected, so the select ends after the currency column.
     */
    private String getBalSelectFields(int periodNumber, String selectType) {
        String select =
            "id,costaccount as costaccountid,calorg as calorgid," + periodNumber + " as periodnumber,endperiod as endperiod," +
                (periodNumber / 100)
                + " as year," + (periodNumber % 100)
                + " as month,ownertype,owner,storageorgunit,warehouse,warehouse.group.id as warehsgroup,location,material,material.number as materialnumber,material.modelnum as materialmodel,"
                + "project,tracknumber,lot,assist,baseunit,baseunit.precision as qtyprecision,"
                + "calpolicy.currency.id as currency,";
        // 未展开成本要素和成本子要素时直接取平衡表数量金额，否则与成本调整详情表联结
        if (!showdetail) {
            // Opening for the period is the closing of the earlier balance row matched by
            // getBeginFilter.
            if ("0".equals(selectType)) {
                select +=
                    "periodendqty as periodbeginqty,periodendactualcost as periodbeginamount,0.0 as periodinqty,0.0 as periodinamount,0.0 as periodoutqty,0.0 as periodoutamount,0.0 as periodendqty,0.0 as periodendamount";
            } else if ("1".equals(selectType)) {
                select +=
                    "0.0 as periodbeginqty,0.0 as periodbeginamount,periodinqty as periodinqty,periodinactualcost as periodinamount,periodissueqty as periodoutqty,periodissueactualcost as periodoutamount,0.0 as periodendqty,0.0 as periodendamount";
            } else if ("2".equals(selectType)) {
                select +=
                    "0.0 as periodbeginqty,0.0 as periodbeginamount,0.0 as periodinqty,0.0 as periodinamount,0.0 as periodoutqty,0.0 as periodoutamount,periodendqty as periodendqty,periodendactualcost as periodendamount";
            }
        }
        return select;
    }

    /**
     * Detail columns renamed to the report names; balid links each detail row to its balance row.
     */
    private String getBalDetailSelectFields() {
        String select =
            "balid,costelement,costsubelement,periodbeginqty as periodbeginqty,periodbeginactualcost as periodbeginamount,periodinqty as periodinqty,"
                + "periodinactualcost as periodinamount,periodissueqty as periodoutqty,periodissueactualcost as periodoutamount,periodendqty as periodendqty,"
                + "periodendactualcost as periodendamount";
        return select;
    }

    /**
     * Balance-side columns kept after the detail join; they must match the aliases in
     * getBalSelectFields.
     */
    private String getBalAllSelectFields() {
        String select =
            "id,costaccountid,calorgid,periodnumber,endperiod,year,month,ownertype,owner,storageorgunit,warehouse,warehsgroup,location,material,materialnumber,materialmodel,project,tracknumber,lot,assist,baseunit,qtyprecision,currency";
        return select;
    }

    /**
     * Same slot rule as getBalSelectFields, applied to the renamed detail columns; the opening
     * again takes the earlier period's closing.
     */
    private String getBalDetailAllSelectFields(String selectType) {
        String select = "costelement,costsubelement,";
        if ("0".equals(selectType)) {
            select +=
                "periodendqty as periodbeginqty,periodendamount as periodbeginamount,0.0 as periodinqty,0.0 as periodinamount,0.0 as periodoutqty,0.0 as periodoutamount,0.0 as periodendqty,0.0 as periodendamount";
        } else if ("1".equals(selectType)) {
            select +=
                "0.0 as periodbeginqty,0.0 as periodbeginamount,periodinqty as periodinqty,periodinamount as periodinamount,periodoutqty as periodoutqty,periodoutamount as periodoutamount,0.0 as periodendqty,0.0 as periodendamount";
        } else if ("2".equals(selectType)) {
            select +=
                "0.0 as periodbeginqty,0.0 as periodbeginamount,0.0 as periodinqty,0.0 as periodinamount,0.0 as periodoutqty,0.0 as periodoutamount,"
                    + "periodendqty as periodendqty,periodendamount as periodendamount";
        }
        return select;
    }

    /**
     * Detail row layout: grouping keys with period, then quantity, amount and price for each of
     * the four slots.
     */
    private String getFinalSelectFields() {
        String select = getGroupCols(true);
        select += ",periodbeginqty,periodbeginamount,"
            + getPriceSelect("periodbeginamount", "periodbeginqty") + " as periodbeginprice,periodinqty,"
            + "periodinamount," + getPriceSelect("periodinamount", "periodinqty") + " as periodinprice,"
            + "periodoutqty,periodoutamount," + getPriceSelect("periodoutamount", "periodoutqty")
            + " as periodoutprice," + "periodendqty,periodendamount,"
            + getPriceSelect("periodendamount", "periodendqty") + " as periodendprice";
        return select;
    }

    /**
     * Total row layout: the placeholder keys for that total kind, followed by the same twelve
     * figure columns as detail rows, so unions line up.
     */
    private String getFinalSelectFields(String sumType) {
        String select = getSelectByGroupCols(sumType);
        select += ",periodbeginqty,periodbeginamount,"
            + getPriceSelect("periodbeginamount", "periodbeginqty") + " as periodbeginprice,periodinqty,"
            + "periodinamount," + getPriceSelect("periodinamount", "periodinqty") + " as periodinprice,"
            + "periodoutqty,periodoutamount," + getPriceSelect("periodoutamount", "periodoutqty") + " as periodoutprice,";
        select += "periodendqty,periodendamount," + getPriceSelect("periodendamount", "periodendqty") + " as periodendprice";
        return select;
    }

    /**
     * Price as amount / quantity, or 0 when the quantity is 0: 150 / 3 gives 50.
     */
    private String getPriceSelect(String amount, String qty) {
        return "case when " + qty + " = 0 then 0 else " + amount + "/" + qty + " end ";
    }

    /**
     * Keys after the fetch stage; without the period columns, every period of a dimension set
     * falls into one group.
     */
    private String getGroupCols(boolean havePeriodCol) {
        StringBuilder sql = new StringBuilder();
        sql.append("costaccountid,calorgid");
        if (havePeriodCol) {
            sql.append(",year,month,periodnumber");
        }
        appendCommonGroupCols(sql, false);
        sql.append(",material,materialnumber,materialmodel,baseunit,qtyprecision,currency");
        // The single "group" column is kept only when classification is shown and letter K is not
        // set.
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            sql.append(",group");
        }
        return sql.toString();
    }

    /**
     * "0" subtotal keys (period plus dimensions), "1" per period, "2" per year, "3" cost account
     * and org only, which after the zeroing in getSelectByGroupCols gives one grand row.
     */
    private String getGroupCols(String sumType) {
        StringBuilder sql = new StringBuilder();
        sql.append("costaccountid,calorgid");
        if ("0".equals(sumType)) {
            sql.append(",year,month,periodnumber");
            appendCommonGroupCols(sql, false);
        } else if ("1".equals(sumType)) {
            sql.append(",year,month,periodnumber");
        } else if ("2".equals(sumType)) {
            sql.append(",year");
        } else if ("3".equals(sumType)) {
        }
        return sql.toString();
    }

    /**
     * Builds total rows in the same column order as detail rows; material is 0 and materialnumber
     * carries the localized label of the row kind.
     */
    private String getSelectByGroupCols(String sumType) {
        StringBuilder sql = new StringBuilder();
        // Subtotals keep their real cost account, org, period and dimension values.
        if ("0".equals(sumType)) {
            String s1 = ResManager.loadKDString("小计", "StockGatherRptQueryPlugin_29", "fi-cal-report");
            sql.append("costaccountid,calorgid");
            sql.append(",year,month,periodnumber");
            appendCommonGroupCols(sql, false);
            sql.append(",0 as material").append(",'").append(s1).append("' as materialnumber");
        } else if ("1".equals(sumType)) {
            String s2 = ResManager.loadKDString("本期合计", "StockGatherRptQueryPlugin_30", "fi-cal-report");
            // Period, year and grand totals zero the cost account and org and use placeholders for
            // the dimensions.
            sql.append("0 as costaccountid,0 as calorgid");
            sql.append(",year,month,periodnumber");
            appendCommonGroupCols(sql, true);
            sql.append(",0 as material").append(",'").append(s2).append("' as materialnumber");
        } else if ("2".equals(sumType)) {
            String s3 = ResManager.loadKDString("本年合计", "StockGatherRptQueryPlugin_31", "fi-cal-report");
            sql.append("0 as costaccountid,0 as calorgid");
            // Month 0 or 99 sorts the year row before or after the periods of that year;
            // periodnumber takes the year.
            if (topSumRow) {
                sql.append(",year,0 as month,year as periodnumber");
            } else {
                sql.append(",year,99 as month,year as periodnumber");
            }
            appendCommonGroupCols(sql, true);
            sql.append(",0 as material").append(",'").append(s3).append("' as materialnumber");
        } else if ("3".equals(sumType)) {
            String s4 = ResManager.loadKDString("总计", "StockGatherRptQueryPlugin_32", "fi-cal-report");
            sql.append("0 as costaccountid,0 as calorgid");
            // 总计行按置顶或置底取排序值
            if (topSumRow) {
                // Year 0 or 9999 puts the grand total first or last in the year-led sort.
                sql.append(",0 as year,0 as month,null as periodnumber");
            } else {
                sql.append(",9999 as year,99 as month,null as periodnumber");
            }
            appendCommonGroupCols(sql, true);
            sql.append(",0 as material").append(",'").append(s4).append("' as materialnumber");
        }
        // Unit and precision come from the aggregates, while currency is the local currency read
        // in init.
        sql.append(",null as materialmodel").append(",baseunit,qtyprecision,").append(currencyId).append(" as currency");
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            sql.append(",null as group");
        }
        return sql.toString();
    }

    /**
     * Sort keys: period first, then ordercol to separate total levels, then the dimensions, then
     * ordercol1 to place a subtotal after (or, with topSumRow, before) the detail rows of its
     * dimensions.
     */
    private String getOrders() {
        StringBuilder sql = new StringBuilder();
        sql.append("year,month,periodnumber");
        if (topSumRow) {
            sql.append(",ordercol desc");
        } else {
            sql.append(",ordercol");
        }
        appendCommonGroupCols(sql, false);
        if (topSumRow) {
            sql.append(",ordercol1 desc");
        } else {
            sql.append(",ordercol1");
        }
        sql.append(",materialnumber,materialmodel,baseunit,currency");
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            sql.append(",group");
        }
        return sql.toString();
    }

    /**
     * Appends the chosen dimension columns, either as real columns or as 0/null placeholders; both
     * modes emit the same names in the same order, which the unions of detail and total rows
     * depend on. With letter F alone, for example, it appends
     * ",storageorgunit,warehouse,location".
     */
    private void appendCommonGroupCols(StringBuilder sql, boolean isSelectNullField) {
        if (hasGroup(groupType, "B")) {
        }
        // Owner grouping uses both the owner type and the owner id.
        if (hasGroup(groupType, "C")) {
            if (isSelectNullField) {
                sql.append(",null as ownertype,0 as owner");
            } else {
                sql.append(",ownertype,owner");
            }
        }
        if (hasGroup(groupType, "D")) {
            if (isSelectNullField) {
                sql.append(",0 as storageorgunit");
            } else {
                sql.append(",storageorgunit");
            }
        }
        // Warehouse grouping also carries the storage org unless D already added it.
        if (hasGroup(groupType, "E")) {
            if (isSelectNullField) {
                if (!hasGroup(groupType, "D")) {
                    sql.append(",0 as storageorgunit");
                }
                sql.append(",0 as warehouse");
            } else {
                if (!hasGroup(groupType, "D")) {
                    sql.append(",storageorgunit");
                }
                sql.append(",warehouse");
            }
        }
        // Location grouping also carries the org and warehouse unless D or E already added them.
        if (hasGroup(groupType, "F")) {
            if (isSelectNullField) {
                if (!hasGroup(groupType, "D") && !hasGroup(groupType, "E")) {
                    sql.append(",0 as storageorgunit");
                }
                if (!hasGroup(groupType, "E")) {
                    sql.append(",0 as warehouse");
                }
                sql.append(",0 as location");
            } else {
                if (!hasGroup(groupType, "D") && !hasGroup(groupType, "E")) {
                    sql.append(",storageorgunit");
                }
                if (!hasGroup(groupType, "E")) {
                    sql.append(",warehouse");
                }
                sql.append(",location");
            }
        }
        if (hasGroup(groupType, "G")) {
            if (isSelectNullField) {
                sql.append(",null as lot");
            } else {
                sql.append(",lot");
            }
        }
        if (hasGroup(groupType, "H")) {
            if (isSelectNullField) {
                sql.append(",null as assist");
            } else {
                sql.append(",assist");
            }
        }
        if (hasGroup(groupType, "I")) {
            if (isSelectNullField) {
                sql.append(",0 as project");
            } else {
                sql.append(",project");
            }
        }
        // Cost element columns depend on showdetail, not on a grouping letter.
        if (showdetail) {
            if (isSelectNullField) {
                sql.append(",0 as costelement,0 as costsubelement");
            } else {
                sql.append(",costelement,costsubelement");
            }
        }
        if (hasGroup(groupType, "J")) {
            if (isSelectNullField) {
                sql.append(",0 as warehsgroup");
            } else {
                sql.append(",warehsgroup");
            }
        }
        if (hasMaterialGroup) {
            if (isSelectNullField) {
                sql.append(",null as group");
            } else {
                sql.append(",group");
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
            if (isSelectNullField) {
                sql.append(",0l as tracknumber");
            } else {
                sql.append(",tracknumber");
            }
        }
    }

    /**
     * Substring test, so letters may come in any order; groupType must be non-null.
     */
    private boolean hasGroup(String groupType, String value) {
        return groupType.indexOf(value) >= 0;
    }

    /**
     * Mirrors appendCommonGroupCols: the same letters add the same parent columns, so each data
     * column has a visible column.
     */
    private void createColumnsByGroupType(List<AbstractReportColumn> cols) {
        if (hasGroup(groupType, "B")) {
            createCalRangeColumns(cols);
        }
        // Owner columns are hidden rather than removed when not grouping by owner.
        if (!hasGroup(groupType, "C")) {
            ReportUtil.hideOwnerColumns(cols);
        }
        if (hasGroup(groupType, "D")) {
            createStorageColumns(cols);
        }
        if (hasGroup(groupType, "E")) {
            if (!hasGroup(groupType, "D")) {
                createStorageColumns(cols);
            }
            createWarehouseColumns(cols);
        }
        if (hasGroup(groupType, "F")) {
            if (!hasGroup(groupType, "D") && !hasGroup(groupType, "E")) {
                createStorageColumns(cols);
            }
            if (!hasGroup(groupType, "E")) {
                createWarehouseColumns(cols);
            }
            createLocationColumns(cols);
        }
        if (hasGroup(groupType, "G")) {
            createLotColumns(cols);
        }
        if (hasGroup(groupType, "H")) {
            createAssistPropertyColumns(cols);
        }
        if (hasGroup(groupType, "I")) {
            createProjectColumns(cols);
        }
        if (hasGroup(groupType, "J")) {
            createWarehsgroupColumns(cols);
        }
        if (hasGroup(groupType, "L")) {
            createMaterialCategoryColumns(cols);
        }
        // Without letter M, the column whose data index is tracknumber is hidden; each column is
        // cast to ReportColumn to read that index.
        if (!hasGroup(groupType, "M")) {
            for (int i = 0; i < cols.size(); i++) {
                ReportColumn column = (ReportColumn)cols.get(i);
                String columnName = column.createColumn().get("dataIndex").toString();
                if ("tracknumber".equals(columnName)) {
                    column.setHide(true);
                }
            }
        }
    }

    private void createMaterialCategoryColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_MaterialCategoryNum, locale_MaterialCategoryName, "materialcategory",
            "bd_materialcategory");
    }

    /**
     * Adds cost element columns only when rows are split by cost element.
     */
    private void createCostElementColumns(List<AbstractReportColumn> cols) {
        if (showdetail) {
            createCostDetailColumns(cols);
        }
    }

    /**
     * Pairs the cost element and sub-element captions with base data columns on cad_element and
     * cad_subelement.
     */
    private void createCostDetailColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_costelementName, locale_costelementNum, "costelement", "cad_element");
        createGroupTypeColumns(cols, locale_costsubelementName, locale_costsubelementNum, "costsubelement",
            "cad_subelement");
    }

    /**
     * Single base data column for the project id.
     */
    private void createProjectColumns(List<AbstractReportColumn> cols) {
        ReportColumn id = ReportColumn.createBaseDataColumn("project", "bd_project");
        id.setCaption(locale_projectNum);
        id.setWidth(width);
        cols.add(id);
    }

    private void createWarehsgroupColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_warehouseGroupNum, locale_warehouseGroupName, "warehsgroup",
            "bd_warehousegroup");
    }

    /**
     * Adds an id column showing the record's number and a name column keyed fieldKey + "name" that
     * reads the name of the same record; "warehouse" gives warehouse and warehousename.
     */
    private void createGroupTypeColumns(List<AbstractReportColumn> cols, LocaleString numCaption,
        LocaleString nameCaption, String fieldKey, String entityId) {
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

    private void createCalRangeColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_calRangeNum, locale_calRangeName, "calrange", "cal_bd_calrange");
    }

    private void createStorageColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_storageOrgNum, locale_storageOrgName, "storageorgunit", "bos_org");
    }

    private void createWarehouseColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_warehouseNum, locale_warehouseName, "warehouse", "bd_warehouse");
    }

    private void createLocationColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_locationNum, locale_locationName, "location", "bd_location");
    }

    /**
     * Material number and model are plain text from the data, while the name is read from
     * bd_material.
     */
    private void createMaterialColumns(List<AbstractReportColumn> cols) {
        ReportColumn materialNumber = new ReportColumn();
        materialNumber.setCaption(locale_materialNum);
        materialNumber.setWidth(width);
        materialNumber.setFieldKey("materialnumber");
        materialNumber.setFieldType("text");

        ReportColumn materialName = ReportColumn.createBaseDataColumn("material", "bd_material");
        materialName.setDisplayProp("name");
        materialName.setCaption(locale_materialName);
        materialName.setWidth(width);
        // The name column is a hyperlink with a tooltip text.
        Tips tips = new Tips("text", "");
        tips.setContent(new LocaleString(ResManager.loadKDString("联查明细表", "StockGatherRptQueryPlugin_33", "fi-cal-report")));
        materialName.setCtlTips(tips);
        materialName.setHyperlink(true);

        ReportColumn model = new ReportColumn();
        model.setCaption(locale_model);
        model.setWidth(width);
        model.setFieldKey("materialmodel");
        model.setFieldType("text");

        cols.add(materialNumber);
        cols.add(materialName);
        cols.add(model);
    }

    /**
     * The unit id column shows the unit's name.
     */
    private void createBaseUnitColumns(List<AbstractReportColumn> cols) {
        ReportColumn id = ReportColumn.createBaseDataColumn("baseunit", "bd_measureunits");
        id.setDisplayProp("name");
        id.setCaption(locale_baseUnit);
        id.setWidth(width);
        cols.add(id);
    }

    private void createLotColumns(List<AbstractReportColumn> cols) {
        ReportColumn lot = new ReportColumn();
        lot.setCaption(locale_lot);
        lot.setWidth(width);
        lot.setFieldKey("lot");
        lot.setFieldType("text");
        cols.add(lot);
    }

    /**
     * Flexible column for the assist property, resolved through the row's material.
     */
    private void createAssistPropertyColumns(List<AbstractReportColumn> cols) {
        ReportColumn assist = new ReportColumn();
        assist.setCaption(locale_assistProperty);
        assist.setWidth(width);
        assist.setFieldKey("assist");
        assist.setFieldType("flex");
        assist.setRefBasedataProp("material");
        assist.setEntityId("bd_auxproperty");
        cols.add(assist);
    }

    /**
     * The keys periodbegin, periodin, periodout and periodend become the prefixes of the data
     * column names.
     */
    private void createDecimalColumns(List<AbstractReportColumn> cols) {
        createDecimalColumn(cols, locale_periodBegin, "periodbegin");
        createDecimalColumn(cols, locale_periodIn, "periodin");
        createDecimalColumn(cols, locale_periodOut, "periodout");
        createDecimalColumn(cols, locale_periodEnd, "periodend");
    }

    /**
     * Children are keyed fieldKey + qty, price and amount, so periodbegin maps to periodbeginqty,
     * periodbeginprice and periodbeginamount.
     */
    private void createDecimalColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {
        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);
        cols.add(groupCol);

        // The quantity column takes its precision from the baseunit column; price and amount
        // format by the currency column.
        ReportColumn qty = new ReportColumn();
        qty.setCaption(locale_qty);
        qty.setWidth(width);
        qty.setFieldKey(fieldKey + "qty");
        qty.setFieldType("qty");
        qty.setMeasureUnitField("baseunit");

        ReportColumn price = new ReportColumn();
        price.setCaption(locale_price);
        price.setWidth(width);
        price.setFieldKey(fieldKey + "price");
        price.setFieldType("price");
        price.setCurrencyField("currency");

        ReportColumn amount = new ReportColumn();
        amount.setCaption(locale_amount);
        amount.setWidth(width);
        amount.setFieldKey(fieldKey + "amount");
        amount.setFieldType("amount");
        amount.setCurrencyField("currency");

        groupCol.getChildren().add(qty);
        groupCol.getChildren().add(price);
        groupCol.getChildren().add(amount);
    }

    /**
     * Currency, year and month are carried in the rows but hidden; the figure columns refer to
     * currency.
     */
    private void createHideColumns(List<AbstractReportColumn> cols) {
        ReportColumn currencyId = new ReportColumn();
        currencyId.setCaption(locale_currency);
        currencyId.setWidth(width);
        currencyId.setFieldKey("currency");
        currencyId.setFieldType("currency");
        currencyId.setEntityId("bd_currency");
        currencyId.setHide(true);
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

    /**
     * 按BATCH_SIZE数据量分批取值
     */
    private DataSet getAdjDetailByBatch(DataSet adjDataSet) {

        // With no balance rows, a condition that never holds still returns an empty set with the
        // detail columns, so the later left join has a right side.
        if (adjDataSet.isEmpty()) {
            QFilter qFilter = new QFilter("1", "!=", "1");
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail",
                getBalDetailSelectFields(), new QFilter[] {qFilter}, null);
        }
        // 获取balid集合
        Set<Object> balIds = null;
        // Ids are split into sets of at most BATCH_SIZE: 250000 rows give sets of 100000, 100000
        // and 50000.
        List<Set<Object>> balIdsArray = new ArrayList<>(16);
        long index = 0;
        for (Row row : adjDataSet) {
            // A new set starts at each multiple of BATCH_SIZE, beginning with the first row.
            if (index % BATCH_SIZE == 0) {
                balIds = new HashSet<>();
                balIdsArray.add(balIds);
            }
            if (balIds != null) {
                balIds.add(row.get("id"));
            }
            index++;
        }
        // One query per set, with the results unioned in set order.
        DataSet adjustDetailDataSet = null;
        // 分批查询并合并
        for (int arrayIndex = 0; arrayIndex < balIdsArray.size(); arrayIndex++) {
            QFilter qFilter = new QFilter("balid", "in", balIdsArray.get(arrayIndex));
            DataSet currAdjDetailDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail",
                    getBalDetailSelectFields(), new QFilter[] {qFilter}, null);
            if (adjustDetailDataSet == null) {
                adjustDetailDataSet = currAdjDetailDataSet;
                continue;
            }
            adjustDetailDataSet = adjustDetailDataSet.union(currAdjDetailDataSet);
        }
        return adjustDetailDataSet;
    }

    /**
     * 取出需要在平衡表执行过滤的表头字段，并重新组装
     */
    private List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        // Keeps only header filters on the four headFieldList columns and rewrites their property
        // paths, including nested ones, for the balance entities; other header filters are not
        // passed on.
        List<QFilter> newHeadFilters = new ArrayList<>();
        for (QFilter filter : headFilters) {
            String property = filter.getProperty();
            if (headFieldList.contains(property)) {
                rebuildBalanceHeadFilter(filter);
                // Nested conditions are rewritten too, so an "or" across, for example,
                // materialnumber and materialmodel targets balance paths throughout.
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                for (QFilter.QFilterNest net : nests) {
                    QFilter netFilter = net.getFilter();
                    rebuildBalanceHeadFilter(netFilter);
                }

                newHeadFilters.add(filter);
            }
        }
        return newHeadFilters;
    }

    /**
     * Changes the filter object in place: materialnumber becomes material.number, material becomes
     * material.name, materialmodel becomes material.modelnum, and baseunit becomes baseunit.name;
     * other properties are left as they are.
     */
    private void rebuildBalanceHeadFilter(QFilter filter) {
        String property = filter.getProperty();
        switch (property) {
            case "materialnumber":
                filter.__setProperty("material.number");
                break;
            case "material":
                filter.__setProperty("material.name");
                break;
            case "materialmodel":
                filter.__setProperty("material.modelnum");
                break;
            case "baseunit":
                filter.__setProperty("baseunit.name");
                break;
            default:
                break;
        }


    }
}
