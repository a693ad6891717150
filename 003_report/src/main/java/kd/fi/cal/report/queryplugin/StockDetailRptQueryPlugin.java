package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 库存明细表取数插件
 */
public class StockDetailRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Receives the message, and for non-business exceptions the stack trace, of any exception
     * raised in query before it is rethrown.
     */
    private final static Log logger = LogFactory.getLog(StockDetailRptQueryPlugin.class);

    /* 筛选条件 */
    private FilterInfo filterInfo;
    /**
     * Cost account chosen in the filter; its primary key restricts every bill and balance query,
     * and its calculation policy decides whether cost-element detail can be shown.
     */
    private DynamicObject filter_costAccount;
    /**
     * Start period obtained from PeriodHelper for the cost account rather than the filter's
     * startperiod item; queries run from here, and filterStratPeriod later trims the rows to the
     * start period the user picked.
     */
    private DynamicObject filter_startPeriod;
    private DynamicObject filter_endPeriod;
    private int filter_startPeriodNumber;//起始会计期间：年*100+月
    private int filter_endPeriodNumber;//截止会计期间：年*100+月
    /**
     * Distinct period numbers (year*100+month, so year 2024 and period 3 give 202403) from the
     * start to the end period in ascending order; getPeriodBeginDataSet fills it and getDataSet
     * reads one balance snapshot per entry.
     */
    private List<Integer> periodNumberList = new ArrayList<Integer>();
    /**
     * When set, only period and year total rows are kept, and cost-element detail rows and columns
     * are left out.
     */
    private boolean onlyShowSumRow;
    /**
     * Puts each period total above its detail rows and gives year totals period 0 instead of 99,
     * so they sort ahead of the months of their year.
     */
    private boolean topSumRow;
    /**
     * Ends up true only when the filter asks for it and the account's calculation policy
     * calculates by cost element; init combines the two.
     */
    private boolean showdetail;//展示成本要素明细
    /**
     * Base unit of the material, set by init from bd_material and written as the constant
     * baseunitid column on every row so that quantity columns can use it; left unchanged when no
     * material row is found.
     */
    private long baseUnitId;
    /**
     * Local currency from the filter, written as the constant currencyid column that the price and
     * amount columns point at.
     */
    private long currencyId;
    /**
     * Entity name of the owner type; bos_org, bd_supplier and bd_customer each choose a different
     * multi-select filter item for filter_ownerFrom.
     */
    private String filter_ownertype;
    private DynamicObjectCollection filter_ownerFrom;
    private DynamicObjectCollection filter_storageOrg;
    private DynamicObjectCollection filter_warehouse;
    private DynamicObjectCollection filter_location;
    /**
     * Lot numbers typed into the filter, split on semicolons; null when the field is empty, in
     * which case no lot condition is added.
     */
    private String filter_lot[];
    private DynamicObjectCollection filter_project;
    private DynamicObjectCollection filter_tracknumber;
    private DynamicObjectCollection filter_invType;
    private DynamicObjectCollection filter_invStatus;
    private DynamicObjectCollection filter_mulcalrange;
    /**
     * Account types chosen in the filter, parsed from a comma-separated string; an empty set adds
     * no account-type condition, and a set holding only D puts calbilltype before the dates when
     * sorting.
     */
    private Set<String> filter_mulaccounttype = new HashSet<>(16);
    /**
     * Row order within a period: A sorts by book date then audit time, and any other value sorts
     * by audit time then book date.
     */
    private String filter_ordertype;
    /**
     * Codes A, B, C and D compare a period total's end quantity with zero using =, <>, > and < in
     * turn; an empty value turns the check off.
     */
    private String qtyShowCondition;
    /**
     * Same codes as qtyShowCondition, applied to the period total's end amount.
     */
    private String amountShowCondition;
    private Date filter_startDate;
    private Date filter_endDate;
    /**
     * Material the report covers, parsed from the currentMateiralId filter item; every cost
     * record, adjustment and balance query is limited to it.
     */
    private long materialId;
    /**
     * Warehouse group ids from ReportUtil; an empty set adds no warehouse group condition.
     */
    private Set<Long> warehsGroupSet = new HashSet<Long>(8);

    /**
     * Chooses the balance source: true reads balances from cal_bal and year-opening receipts and
     * issues from cal_initbill, false reads both from cal_balance.
     */
    private boolean isNewBalance;

    /**
     * Each caption getter loads a localized string from the fi-cal-report resource bundle by key;
     * the LocaleString field next to it is built once when the plugin instance is constructed.
     */
    private String getLocale_costelementNum() {
        return ResManager.loadKDString("成本要素编码", "StockDetailRptQueryPlugin_0", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_costelementNum = new LocaleString(getLocale_costelementNum());

    private String getLocale_costelementName() {
        return ResManager.loadKDString("成本要素名称", "StockDetailRptQueryPlugin_1", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_costelementName = new LocaleString(getLocale_costelementName());

    private String getLocale_costsubelementNum() {
        return ResManager.loadKDString("成本子要素编码", "StockDetailRptQueryPlugin_2", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_costsubelementNum = new LocaleString(getLocale_costsubelementNum());

    private String getLocale_costsubelementName() {
        return ResManager.loadKDString("成本子要素名称", "StockDetailRptQueryPlugin_3", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_costsubelementName = new LocaleString(getLocale_costsubelementName());

    private String getLocale_baseUnit() {
        return ResManager.loadKDString("基本单位", "StockDetailRptQueryPlugin_4", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_baseUnit = new LocaleString(getLocale_baseUnit());

    private String getLocale_periodIn() {
        return ResManager.loadKDString("本期收入", "StockDetailRptQueryPlugin_5", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());


    private String getLocale_periodOut() {
        return ResManager.loadKDString("本期发出", "StockDetailRptQueryPlugin_6", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());


    private String getLocale_periodEnd() {
        return ResManager.loadKDString("期末结存", "StockDetailRptQueryPlugin_7", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());


    private String getLocale_qty() {
        return ResManager.loadKDString("数量", "StockDetailRptQueryPlugin_8", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_qty = new LocaleString(getLocale_qty());


    private String getLocale_price() {
        return ResManager.loadKDString("单价", "StockDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_price = new LocaleString(getLocale_price());


    private String getLocale_amount() {
        return ResManager.loadKDString("金额", "StockDetailRptQueryPlugin_10", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_amount = new LocaleString(getLocale_amount());


    private String getLocale_currency() {
        return ResManager.loadKDString("币别", "StockDetailRptQueryPlugin_11", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_currency = new LocaleString(getLocale_currency());

    /**
     * Shared width for every column this plugin creates.
     */
    private static final LocaleString width = new LocaleString("100px");

    private LocaleString locale_materialNo = new LocaleString(getLocale_materialNo());

    private String getLocale_materialNo() {
        return ResManager.loadKDString("物料编码", "StockDetailRptQueryPlugin_17", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_materialName = new LocaleString(getLocale_materialName());

    private String getLocale_materialName() {
        return ResManager.loadKDString("物料名称", "StockDetailRptQueryPlugin_18", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_materialType = new LocaleString(getLocale_materialType());

    private String getLocale_materialType() {
        return ResManager.loadKDString("物料分类", "StockDetailRptQueryPlugin_19", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_materialUnit = new LocaleString(getLocale_materialUnit());

    private String getLocale_materialUnit() {
        return ResManager.loadKDString("单位", "StockDetailRptQueryPlugin_20", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_materialModel = new LocaleString(getLocale_materialModel());

    private String getLocale_materialModel() {
        return ResManager.loadKDString("规格型号", "StockDetailRptQueryPlugin_21", "fi-cal-report", new Object[0]);
    }

    /**
     * Used as a marker rather than as a caption for a new column: insertSelfDefinition puts the
     * hidden material columns right after the column whose caption equals this text.
     */
    private String getLocale_isVoucher() {
        return ResManager.loadKDString("凭证标识", "StockDetailRptQueryPlugin_22", "fi-cal-report", new Object[0]);
    }

    private String getLocale_MaterialCategoryNum() {
        return ResManager.loadKDString("存货类别编码", "StockGatherRptQueryPlugin_55", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_MaterialCategoryNum = new LocaleString(getLocale_MaterialCategoryNum());


    private String getLocale_MaterialCategoryName() {
        return ResManager.loadKDString("存货类别名称", "StockGatherRptQueryPlugin_56", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_MaterialCategoryName = new LocaleString(getLocale_MaterialCategoryName());

    /**
     * Largest number of entry ids placed in one IN condition when getDetailByBatch reads
     * cost-element details.
     */
    private static final int BATCH_SIZE = 100000;

    /**
     * Chooses between three sources. A String stored under self_print_value in ThreadCache marks a
     * print request; it is removed at once so only one call consumes it, and a non-empty value is
     * handed to StockDetailRptQueryNewPlugin as materialIds with self_use_multi set. When the
     * showpartition filter item is false the new plugin runs with an empty map, and only otherwise
     * does this class build the report through queryResult.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object paramObject) throws Throwable {
        try {
            if (ThreadCache.get("self_print_value") != null && ThreadCache.get("self_print_value") instanceof String) {
                String printValue = (String) ThreadCache.get("self_print_value");
                ThreadCache.remove("self_print_value");
                if (printValue != null && printValue.length() != 0) {
                    Map<String, Object> selfDefinition = new HashMap<>(16);
                    selfDefinition.put("self_use_multi", "useMulti");
                    selfDefinition.put("materialIds", printValue);
                    DataSet rows = new StockDetailRptQueryNewPlugin().queryAll(param, selfDefinition);
                    selfDefinition.remove("self_use_multi");
                    selfDefinition.remove("materialIds");
                    return rows;
                } else {
                    // An empty print value skips the report; a one-column bd_material query with a
                    // fixed id filter is returned so the caller still receives a DataSet.
                    return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id", new QFilter("id", "=", 0L).toArray(), null);
                }
            } else if (!param.getFilter().getFilterItem("showpartition").getBoolean()) {
                return new StockDetailRptQueryNewPlugin().queryAll(param, new HashMap<>(16));
            }
            return queryResult(param);
        } catch (Exception e) {
            // Every exception is logged and then rethrown unchanged. A business exception logs
            // only its message after the stockDetailRpt=? prefix; any other exception also logs
            // its full stack trace, one frame per line.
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
            logger.info(sBuilder.toString());
            throw e;
        }
    }

    /**
     * Runs the report pipeline in an order the steps depend on. The zero filter runs before
     * opening balances are added, because opening rows carry zeros in all four displayed columns
     * and would be dropped. The running balance needs the opening rows, totals are built only
     * after rows before the chosen start period are gone, and sorting follows the union of detail
     * rows so those rows get their place.
     */
    private DataSet queryResult(ReportQueryParam param) {
        init(param);//初始化条件
        DataSet dataSet = getCostRecordDataSet();
        // A material id of -1 ends the report after the first query, and the cost-record rows are
        // returned without balances, totals or the final column shape.
        if (materialId == -1) {
            //无结果返回
            return dataSet;
        }
        dataSet = dataSet.union(getCostAdjustDataSet());//联合查询成本调整单单据

        dataSet = filterByAllZeroCondition(dataSet);//过滤掉数量、金额都为0的数据

        dataSet = unionPeriodBeginDataSet(dataSet);//联合期初余额

        dataSet = calPeriodEndDataSet(dataSet);//计算期末

        dataSet = filterStratPeriod(dataSet);//过滤掉起始会期前的数据

        dataSet = unionTotalDataSet(dataSet);//生成本期合计、本年累计数据

        dataSet = unionDetailDataSet(dataSet);//联合成本要素明细数据

        dataSet = topSumRow(dataSet);//置顶合计行

        dataSet = onlyShowSumRow(dataSet);//仅显示合计行
        dataSet = dataSet.select(getFinalSelects().split(","));
        return dataSet;
    }

    /**
     * 联合成本明细计算数据
     *
     * @param dataSet
     * @return
     */
    private DataSet unionDetailDataSet(DataSet dataSet) {
        // 联合成本要素明细计算数据
        if (showdetail && !onlyShowSumRow) {
            // Rows are read from a copy so that dataSet itself stays available for the three copy
            // and where branches below.
            DataSet tempDataSet = dataSet.copy();
            Set<Object> costRecordEntryIds = new HashSet<>();
            Set<Object> costAdjustEntryIds = new HashSet<>();

            // Entry ids are split by srcobject because cost-record lines and adjustment lines keep
            // their details in different tables; standard cost difference lines also carry
            // costadjustbill and are looked up in cal_costadjust_detail. Null ids are skipped, and
            // opening balance and total rows, whose srcobject is null, match neither branch.
            for (Row row : tempDataSet) {
                Object entryId = row.get("entryid");
                String srcObject = row.getString("srcObject");
                if ("costadjustbill".equals(srcObject)) {
                    if (entryId != null) {
                        costAdjustEntryIds.add(entryId);
                    }
                } else if ("costrecord".equals(srcObject)) {
                    if (entryId != null) {
                        costRecordEntryIds.add(entryId);
                    }
                }
            }

            // Each id set is read in batches; an empty set still yields an empty DataSet with the
            // selected columns, so the union and join below keep working.
            DataSet costRecordDetailDataSet = getDetailByBatch(costRecordEntryIds, "cal_costrecord_detail", getCostRecordDetailSelects());
            DataSet adjustDetailDataSet = getDetailByBatch(costAdjustEntryIds, "cal_costadjust_detail", getCostAdjustDetailSelects());
            // Each bill line (ordercol_first 0, ordercol_second 1) is left-joined to its detail
            // rows on both entryid and srcobject, so a cost record and an adjustment sharing an
            // entry id never take each other's details; a line with no details still yields one
            // row with null element fields. getDetailSelects then recomputes the amounts from each
            // detail's actualcost.
            DataSet detailDataSet = dataSet.copy().where("ordercol_first=0 and ordercol_second=1").join(costRecordDetailDataSet.union(adjustDetailDataSet), JoinType.LEFT).on("entryid", "entryid").on("srcobject", "srcobject")
                    .select(getLeftSelects(), getRightSelects()).finish().select(getDetailSelects());
            // Everything that is not a bill line (opening balances, period and year totals) gets
            // four null element columns so its column set matches the detail rows. The bill lines
            // themselves stay in with the localized subtotal text as costelementname, so each bill
            // amount reads as the subtotal of the detail rows that follow with ordercol_second 2.
            DataSet sumDataSet = dataSet.copy().where("ordercol_first<>0 or ordercol_second<>1")
                    .addNullField("costelementnumber").addNullField("costelementname")
                    .addNullField("costsubelementnumber").addNullField("costsubelementname");
            //单据行作为成本要素的小计行
            dataSet = dataSet.where("ordercol_first=0 and ordercol_second=1")
                    .addNullField("costelementnumber").addField(ResManager.loadKDString("'小计'",
                            "StockDetailRptQueryPlugin_12", "fi-cal-report", new Object[0]), "costelementname")
                    .addNullField("costsubelementnumber").addNullField("costsubelementname");

            //联合成本要素计算明细数据
            dataSet = dataSet.union(detailDataSet).union(sumDataSet);
        }

        return dataSet;
    }

    /**
     * 联合成本要素明细数据的列
     *
     * @return
     */
    private String[] getDetailSelects() {
        // Shapes a joined detail row. Quantities are carried over from the bill line unchanged,
        // while the detail's actualcost goes to periodinamount on an IN bill or periodoutamount on
        // an OUT bill, with 0 on the other side; end columns are 0 and ordercol_second 2 sorts
        // these rows after the bill lines of the same period. Example: an IN line of 10 units with
        // details costing 70 and 30 gives two rows, both with periodinqty 10, holding in-amounts
        // 70 and 30.
        StringBuilder select = new StringBuilder();
        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,comment,storageorgnumber,storageorgname,ownername,");
        select.append("warehousenumber,warehousename,warehsgroupnumber,warehsgroupname,locationnumber,locationname,lot,");
        select.append("assist,projectname,tracknumber,entryid,srcobject,");
        select.append("periodinqty,case when calbilltype = 'IN' then actualcost else 0 end as periodinamount,");
        select.append("periodoutqty,case when calbilltype = 'OUT' then actualcost else 0 end as periodoutamount,");
        select.append("0 as periodendqty,0 as periodendamount,");
        select.append("billid,bizentityobject,");
        select.append("2 as ordercol_second, 0 as ordercol_first,");
        select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname");
        return select.toString().split(",");
    }

    /**
     * 联合成本要素右表的列
     *
     * @return
     */
    private String[] getRightSelects() {
        // Columns taken from the detail side of the join; actualcost feeds the amount expressions
        // in getDetailSelects.
        StringBuilder select = new StringBuilder();
        select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
        select.append("actualcost");
        return select.toString().split(",");
    }

    /**
     * 联合成本要素左表的列
     *
     * @return
     */
    private String[] getLeftSelects() {
        // Columns taken from the bill-line side of the join; ordercol_first only exists after
        // unionTotalDataSet, which runs earlier in the pipeline.
        StringBuilder select = new StringBuilder();
        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,comment,storageorgnumber,storageorgname,ownername,");
        select.append("warehousenumber,warehousename,warehsgroupnumber,warehsgroupname,locationnumber,locationname,lot,");
        select.append("assist,projectname,tracknumber,entryid,srcobject,");
        select.append("periodinqty,periodinamount,");
        select.append("periodoutqty,periodoutamount,");
        select.append("periodendqty,periodendamount,");
        select.append("billid,bizentityobject,");
        select.append("ordercol_second,ordercol_first");
        return select.toString().split(",");
    }

    /**
     * Reads adjustment details with adjustamt exposed as actualcost and tags each row
     * costadjustbill, so it joins only to adjustment and standard cost difference lines.
     */
    private String getCostAdjustDetailSelects() {
        StringBuilder select = new StringBuilder();
        select.append("entryid,costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,");
        select.append("case when adjustamt = null then 0 else adjustamt end as actualcost,");
        select.append("'costadjustbill' as srcobject");
        return select.toString();
    }

    /**
     * Reads cost-record details; the constant srcobject costrecord matches the tag that
     * getCostRecordSelects puts on the bill lines.
     */
    private String getCostRecordDetailSelects() {
        StringBuilder select = new StringBuilder();
        select.append("entryid,costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,");
        select.append("case when actualcost = null then 0 else actualcost end as actualcost,");
        select.append("'costrecord' as srcobject");
        return select.toString();
    }

    /**
     * Builds the column layout on top of the base class columns: hidden material header columns
     * are inserted after the voucher column, then cost-element columns (only when detail is
     * shown), the in, out and end groups, and hidden key columns are appended in that order. The
     * cost-element check reads fields set by init; on an instance where init has not run both
     * flags are still false and those columns are left out.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);
        insertSelfDefinition(cols);
        createCostElementColumns(cols);
        createDecimalColumns(cols);
        createHideColumns(cols);
        return cols;
    }

    /**
     * Splits the columns at the first one whose localized caption equals the voucher caption and
     * puts seven hidden columns after it. Example: for columns a, voucher, b and c the loop breaks
     * with i = 1, pre holds a and voucher, i becomes 2 and behind holds b and c. If no caption
     * matches, every column lands in pre, behind stays empty and the hidden columns go at the end.
     */
    private void insertSelfDefinition(List<AbstractReportColumn> cols) {

        List<AbstractReportColumn> pre = new ArrayList<>(16);
        List<AbstractReportColumn> middle = new ArrayList<>(16);
        List<AbstractReportColumn> behind = new ArrayList<>(16);
        int i = 0;
        for (; i < cols.size(); i++) {
            pre.add(cols.get(i));
            String localeValue = cols.get(i).getCaption().getLocaleValue();
            if (localeValue.equals(getLocale_isVoucher())) {
                break;
            }
        }
        ReportColumn head_materialnumber = new ReportColumn();
        head_materialnumber.setCaption(locale_materialNo);
        head_materialnumber.setWidth(width);
        head_materialnumber.setFieldKey("head_materialnumber");
        head_materialnumber.setFieldType("text");
        head_materialnumber.setHide(true);
        ReportColumn head_materialname = new ReportColumn();
        head_materialname.setCaption(locale_materialName);
        head_materialname.setWidth(width);
        head_materialname.setFieldKey("head_materialname");
        head_materialname.setFieldType("text");
        head_materialname.setHide(true);
        ReportColumn head_baseunit = new ReportColumn();
        head_baseunit.setCaption(locale_materialUnit);
        head_baseunit.setWidth(width);
        head_baseunit.setFieldKey("head_baseunit");
        head_baseunit.setFieldType("text");
        head_baseunit.setHide(true);

        ReportColumn head_model = new ReportColumn();
        head_model.setCaption(locale_materialModel);
        head_model.setWidth(width);
        head_model.setFieldKey("head_model");
        head_model.setFieldType("text");
        head_model.setHide(true);

        ReportColumn head_group = new ReportColumn();
        head_group.setCaption(locale_materialType);
        head_group.setWidth(width);
        head_group.setFieldKey("head_group");
        head_group.setFieldType("text");
        head_group.setHide(true);


        // Base-data column showing the category number; the next column reads the name of the same
        // base data through materialcategory.
        ReportColumn materialcategory = ReportColumn.createBaseDataColumn("materialcategory", "bd_materialcategory");
        materialcategory.setDisplayProp("number");
        materialcategory.setCaption(locale_MaterialCategoryNum);
        materialcategory.setWidth(width);
        materialcategory.setHide(true);

        ReportColumn materialcategoryname = ReportColumn.createBaseDataPropColumn("materialcategoryname", "materialcategory", "name");
        materialcategoryname.setCaption(locale_MaterialCategoryName);
        materialcategoryname.setWidth(width);
        materialcategoryname.setHide(true);

        middle.add(head_materialnumber);
        middle.add(head_materialname);
        middle.add(head_baseunit);
        middle.add(head_model);
        middle.add(head_group);
        middle.add(materialcategory);
        middle.add(materialcategoryname);

        // Skips the matched voucher column, which is already in pre.
        i += 1;
        for (; i < cols.size(); i++) {
            behind.add(cols.get(i));
        }
        cols.clear();
        cols.addAll(pre);
        cols.addAll(middle);
        cols.addAll(behind);
    }

    /**
     * 取得基础信息
     */
    private void init(ReportQueryParam param) {
        // Copies every filter item the query steps need into fields: the period range and display
        // flags, the cost-element decision from the calculation policy, the material and its base
        // unit, and the optional dimension filters. A collection left null here means no condition
        // on that dimension in the later filters.
        filterInfo = param.getFilter();
        filter_costAccount = filterInfo.getDynamicObject("costaccount");
        filter_startPeriod = PeriodHelper.getStartPeriod(filter_costAccount.getLong("id"));
        filter_endPeriod = filterInfo.getDynamicObject("endperiod");
        // Period numbers use year*100+month, e.g. year 2024 and period 3 give 202403, so they
        // compare correctly across years.
        filter_startPeriodNumber = filter_startPeriod.getInt("periodyear") * 100 + filter_startPeriod.getInt("periodnumber");
        filter_endPeriodNumber = filter_endPeriod.getInt("periodyear") * 100 + filter_endPeriod.getInt("periodnumber");
        filter_startDate = filter_startPeriod.getDate("begindate");
        filter_endDate = filter_endPeriod.getDate("enddate");
        onlyShowSumRow = filterInfo.getBoolean("onlyshowsumrow");
        topSumRow = filterInfo.getBoolean("topsumrow");
        showdetail = filterInfo.getBoolean("showdetail");
        Object calPolicyId = filter_costAccount.getDynamicObject("calpolicy").getPkValue();
        DynamicObject calPolicy = BusinessDataServiceHelper.loadSingleFromCache(calPolicyId, "cal_bd_calpolicy");
        showdetail = showdetail && calPolicy.getBoolean("calbycostelement"); //核算政策按成本要素核算时才显示成本要素明细
        Object filterInfoValue = filterInfo.getFilterItem("currentMateiralId").getValue();
        // The material id arrives as a String filter value; a value that is not a number makes
        // Long.parseLong throw NumberFormatException.
        materialId = Long.parseLong((String) filterInfoValue);
        DynamicObjectCollection materialColl = QueryServiceHelper.query("bd_material", "baseunit.id", new QFilter[]{
                new QFilter("id", "=", materialId)
        });

        if (materialColl.size() > 0) {
            baseUnitId = materialColl.get(0).getLong("baseunit.id");
        }

        currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");
        filter_ownertype = (String) filterInfo.getValue("ownertypehead");
        // Only the three owner types handled here set filter_ownerFrom; for any other or empty
        // type it keeps its earlier value, which starts as null.
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        if (StringUtils.isNotEmpty(filterInfo.getString("lotnumber"))) {
            filter_lot = filterInfo.getString("lotnumber").split(";");
        }
        filter_project = filterInfo.getDynamicObjectCollection("mulproject");
        filter_tracknumber = filterInfo.getDynamicObjectCollection("multracknum");
        filter_invType = filterInfo.getDynamicObjectCollection("mulinvtype");
        filter_invStatus = filterInfo.getDynamicObjectCollection("mulinvstatus");
        qtyShowCondition = filterInfo.getString("qtyshowcondition");
        amountShowCondition = filterInfo.getString("amountshowcondition");
        filter_mulcalrange = filterInfo.getDynamicObjectCollection("mulcalrange");

        // Empty segments, such as those left by a trailing comma, are skipped; the values are
        // added to the set already held by the field.
        String mulaccounttype = filterInfo.getString("mulaccounttype");
        if (StringUtils.isNotEmpty(mulaccounttype)) {
            for (String s : mulaccounttype.split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    filter_mulaccounttype.add(s);
                }
            }
        }
        filter_ordertype = filterInfo.getString("ordertype");

        // 是否使用新余额表模型
        isNewBalance = CalBalanceModelHelper.isNewBalance();

    }

    /**
     * 构造成本记录过滤条件
     */
    private QFilter getCostRecordFilter() {
        // Limits cost records to the chosen account, the material and book dates from the start
        // date of filter_startPeriod to the end date of filter_endPeriod, leaves out split-created
        // and initialization bills, and keeps only bills in status C. Each multi-select dimension
        // becomes an IN condition only when its collection is not null.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue()); //成本账簿
        q.and("bookdate", ">=", filter_startDate);
        q.and("bookdate", "<=", filter_endDate);
        q.and("entry.material", "=", materialId);//物料
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", false);

        // ReportUtil adds the owner condition for cal_costrecord from the owner type and the
        // selected owners.
        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costrecord");

        if (filter_storageOrg != null) {//存货组织
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        if (!warehsGroupSet.isEmpty()) {//仓库组
            q.and("entry.warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {//仓库
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("entry.warehouse", "in", set);
        }
        if (filter_location != null) {//仓位
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entry.location", "in", set);
        }
        if (filter_lot != null) {//批号
            q.and("entry.lot", "in", filter_lot);
        }
        if (filter_project != null) {//项目
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("entry.project", "in", set);
        }
        if (filter_tracknumber != null) {//跟踪号
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_tracknumber) {
                set.add(info.getPkValue());
            }
            q.and("entry.tracknumber", "in", set);
        }

        if (filter_invType != null) {//库存类型
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("entry.invtype", "in", set);
        }
        if (filter_invStatus != null) {//库存状态
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("entry.invstatus", "in", set);
        }
        if (filter_mulcalrange != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                set.add(dynamicObject.getPkValue());
            }
            q.and("entry.calrange", "in", set);
        }
        if (!filter_mulaccounttype.isEmpty()) {
            q.and("entry.accounttype", "in", filter_mulaccounttype);
        }
        // 排除不更新余额的业务类型
        q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        return q;
    }

    /**
     * Runs the cost-record query; each row is one bill entry in the shape given by
     * getCostRecordSelects.
     */
    private DataSet getCostRecordDataSet() {
        QFilter q = getCostRecordFilter();
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                getCostRecordSelects(), new QFilter[]{q}, null);
        return dataSet;
    }

    private String getCostRecordSelects() {
        StringBuilder select = new StringBuilder();
        // isvoucher is normalised so that any value other than '1' reads as '0'.
        select.append("period.periodyear as year,period.periodnumber as period,bizdate,bookdate,auditdate as audittime,")
                .append("case when isvoucher = '1' then '1' else '0' end  as isvoucher,");//isvoucher
        select.append("billno as billno,calbilltype as calbilltype,billtype.name as billtype,comment as comment,");
        select.append("entry.ownertype as ownertype,entry.owner as owner,");
        select.append("storageorgunit.number as storageorgnumber,storageorgunit.name as storageorgname,");
        select.append("entry.warehouse.number as warehousenumber,");//warehousenumber
        select.append("entry.warehouse.name as warehousename,");
        select.append("entry.warehouse.group.number as warehsgroupnumber,");//warehousegroupnumber
        select.append("entry.warehouse.group.name as warehsgroupname,");
        select.append("entry.location.number as locationnumber,entry.location.name as locationname,entry.lot as lot,");
        select.append("entry.assist as assist,entry.project.name as projectname,entry.tracknumber.number as tracknumber,");
        // A line's direction comes from calbilltype: IN lines fill only the in columns and OUT
        // lines only the out columns, the other side being 0. Amounts use standardcost for account
        // type D and actualcost for every other type, and the unit price follows the same rule.
        select.append("case when calbilltype = 'IN' then entry.baseqty else 0 end as periodinqty,");
        select.append("case when calbilltype = 'IN' and entry.accounttype != 'D' then entry.actualcost ")
                .append(" when calbilltype = 'IN' and entry.accounttype = 'D' then entry.standardcost  ")
                .append(" else 0 end as periodinamount,");
        select.append("case when calbilltype = 'OUT' then entry.baseqty else 0 end as periodoutqty,");
        select.append("case when calbilltype = 'OUT' and entry.accounttype != 'D' then entry.actualcost ")
                .append("when calbilltype = 'OUT' and entry.accounttype = 'D' then entry.standardcost ")
                .append("else 0 end as periodoutamount, ");
        select.append("0 as periodendqty,0 as periodendamount,");
        select.append("case when entry.accounttype = 'D' then entry.unitstandardcost else entry.unitactualcost end as unitprice,");
        // The bak columns repeat the in quantity and amount; calPeriodEndDataSet adds them to the
        // running balance, which lets opening balance rows and adjustments put a different value
        // there than they display as receipts.
        select.append("case when calbilltype = 'IN' then entry.baseqty else 0 end as periodinqtybak,");
        select.append("case when calbilltype = 'IN' and entry.accounttype != 'D' then entry.actualcost ")
                .append(" when calbilltype = 'IN' and entry.accounttype = 'D' then entry.standardcost  ")
                .append(" else 0 end as periodinamountbak,");
        // billid and bizentityobject identify the source bill for the hidden columns; entryid
        // together with srcobject costrecord is the key later used to fetch cost-element details.
        select.append("id as billid,'cal_costrecord_subentity' as bizentityobject,entry.id as entryid,'costrecord' as srcobject");

        return select.toString();
    }

    /**
     * Combines cost adjustment bills and standard cost difference bills into one set with the same
     * columns as cost records. Lines whose displayed in and out amounts are both 0 are dropped
     * even when their bak amount is not 0, so they never reach the running balance.
     */
    private DataSet getCostAdjustDataSet() {
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                getCostAdjustSelects(), new QFilter[]{getCostAdjustFilter(true)}, null);
        DataSet stdDiff = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill",
                getStdDiffSelects(), new QFilter[]{getCostAdjustFilter(false)}, null);
        dataSet = dataSet.union(stdDiff);

        return dataSet.filter("periodinamount != 0 or periodoutamount != 0");
    }

    /**
     * 构造成本调整单过滤条件
     */
    private QFilter getCostAdjustFilter(boolean isCostAdjust) {
        // Applies the same account, material, book date and dimension conditions as
        // getCostRecordFilter to the entryentity fields of the bills and keeps only status C. With
        // isCostAdjust true, lines of the standard-cost account type are left out; the standard
        // cost difference query passes false and keeps them.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());//成本账簿
        q.and("bookdate", ">=", filter_startDate);
        q.and("bookdate", "<=", filter_endDate);
        q.and("entryentity.material", "=", materialId);//物料
        q.and("billstatus", "=", "C");
        //成本调整单排除标准成本核算类型的分录
        if (isCostAdjust) {
            q.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
        }

        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costadjustbill");

        if (filter_storageOrg != null) {//存货组织
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.storageorgunit", "in", set);
        }

        if (!warehsGroupSet.isEmpty()) {//仓库组
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {//仓库
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.warehouse", "in", set);
        }
        if (filter_location != null) {//仓位
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.location", "in", set);
        }
        if (filter_lot != null) {//批号
            q.and("entryentity.lot", "in", filter_lot);
        }
        if (filter_project != null) {//项目
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.project", "in", set);
        }
        if (filter_tracknumber != null) {//跟踪号
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_tracknumber) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.tracknumber", "in", set);
        }
        if (filter_invType != null) {//库存类型
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.invtype", "in", set);
        }

        if (filter_invStatus != null) {//库存状态
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.invstatus", "in", set);
        }

        if (filter_mulcalrange != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                set.add(dynamicObject.getPkValue());
            }
            q.and("entryentity.calrange", "in", set);
        }

        if (!filter_mulaccounttype.isEmpty()) {
            q.and("entryentity.accounttype", "in", filter_mulaccounttype);
        }
        return q;
    }

    private String getCostAdjustSelects() {
        String s = ResManager.loadKDString("成本调整单", "StockDetailRptQueryPlugin_13", "fi-cal-report", new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append("period.periodyear as year,period.periodnumber as period,bizdate,bookdate,auditdate as audittime,")
                .append("case when isvoucher = '1' then '1' else '0' end  as isvoucher,");//isvoucher
        // biztype A makes the line IN and any other value makes it OUT; billtype is the localized
        // bill name placed in the select as a quoted literal.
        select.append("billno as billno,case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype," + "'").append(s).append("' as billtype,remark as comment,");
        select.append("entryentity.ownertype as ownertype,entryentity.owner,");
        select.append("entryentity.storageorgunit.number as storageorgnumber,entryentity.storageorgunit.name as storageorgname,");
        select.append("entryentity.warehouse.number as warehousenumber,entryentity.warehouse.name as warehousename,");//仓库
        select.append("entryentity.warehouse.group.number as warehsgroupnumber,entryentity.warehouse.group.name as warehsgroupname,");//仓库组
        select.append("entryentity.location.number as locationnumber,entryentity.location.name as locationname,entryentity.lot as lot,");
        select.append("entryentity.assist as assist,entryentity.project.name as projectname,entryentity.tracknumber.number as tracknumber,");
        // Adjustment lines carry no quantity. The displayed in amount takes adjustamt in two cases
        // only: account type D with difftype not B and createtype not C1, or any other account
        // type with difftype B; every other line shows 0.
        select.append(" 0 as periodinqty,case when biztype = 'A' and entryentity.accounttype = 'D' and difftype <> 'B' and createtype <> 'C1' then entryentity.adjustamt ")
                .append(" when biztype = 'A' and entryentity.accounttype <> 'D' and difftype = 'B' then entryentity.adjustamt else 0 end as periodinamount,");
        // Out amounts follow the same two cases for biztype B lines.
        select.append("0 as periodoutqty,case when biztype = 'B' and entryentity.accounttype = 'D' and difftype <> 'B' and createtype <> 'C1' then entryentity.adjustamt ")
                .append(" when biztype = 'B' and entryentity.accounttype <> 'D' and difftype = 'B' then entryentity.adjustamt  else 0 end as periodoutamount,");
        select.append("0 as periodendqty,0 as periodendamount,");
        select.append("0 as unitprice,");
        // periodinamountbak takes adjustamt for every biztype A line whatever the other
        // conditions, so the running end amount includes it even when periodinamount shows 0;
        // biztype B lines have no bak amount and lower the end amount only through
        // periodoutamount.
        select.append("0 as periodinqtybak,case when biztype = 'A' then entryentity.adjustamt else 0 end as periodinamountbak,");
        select.append("id as billid,'cal_costadjust_subentity' as bizentityobject,entryentity.id as entryid,'costadjustbill' as srcobject");
        return select.toString();
    }

    /**
     * Same shape as getCostAdjustSelects for standard cost difference bills; only account type D
     * lines with createtype other than C1 show an amount, and both other branches give 0.
     */
    private String getStdDiffSelects() {
        String s = ResManager.loadKDString("标准成本差异单", "StockDetailRptQueryPlugin_23", "fi-cal-report", new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append("period.periodyear as year,period.periodnumber as period,bizdate,bookdate,auditdate as audittime,");
        select.append("case when isvoucher = '1' then '1' else '0' end  as isvoucher,");//isvoucher
        select.append("billno as billno,case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,").append("'").append(s).append("' as billtype,remark as comment,");
        select.append("entryentity.ownertype as ownertype,entryentity.owner,");//owner
        select.append("entryentity.storageorgunit.number as storageorgnumber,entryentity.storageorgunit.name as storageorgname,");
        select.append("entryentity.warehouse.number as warehousenumber,entryentity.warehouse.name as warehousename,");//仓库
        select.append("entryentity.warehouse.group.number as warehsgroupnumber,entryentity.warehouse.group.name as warehsgroupname,");//仓库组
        select.append("entryentity.location.number as locationnumber,entryentity.location.name as locationname,entryentity.lot as lot,");
        select.append("entryentity.assist as assist,entryentity.project.name as projectname,entryentity.tracknumber.number as tracknumber,");
        select.append(" 0 as periodinqty,case when biztype = 'A' and entryentity.accounttype = 'D' and createtype <> 'C1' then entryentity.adjustamt ")
                .append(" when biztype = 'A' and entryentity.accounttype <> 'D' then 0 else 0 end as periodinamount,");
        select.append("0 as periodoutqty,case when biztype = 'B' and entryentity.accounttype = 'D' and createtype <> 'C1' then entryentity.adjustamt ")
                .append(" when biztype = 'B' and entryentity.accounttype <> 'D' then 0  else 0 end as periodoutamount,");
        select.append("0 as periodendqty,0 as periodendamount,");
        select.append("0 as unitprice,");
        select.append("0 as periodinqtybak,case when biztype = 'A' then entryentity.adjustamt else 0 end as periodinamountbak,");
        // These lines are tagged costadjustbill as well, so their cost-element details are read
        // from cal_costadjust_detail, while bizentityobject names cal_stdcostdiffbill.
        select.append("id as billid,'cal_stdcostdiffbill' as bizentityobject,entryentity.id as entryid,'costadjustbill' as srcobject");
        return select.toString();
    }

    /**
     * 关联owner名称
     *
     * @param dataSet
     * @return
     */
    private DataSet joinOwnerDataSet(DataSet dataSet) {
        // Left-joins every bos_org record on ownerid = id and adds its name as ownername, keeping
        // the columns listed in getAliasSelects; a row whose owner is not found gets a null name.
        DataSet ownerSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org",
                "id,name,number", null, null);//货主
        return dataSet.join(ownerSet, JoinType.LEFT).on("ownerid", "id")
                .select(getAliasSelects().split(","), new String[]{"name as ownername"}).finish();
    }

    /**
     * 期初余额联合上
     *
     * @param dataSet
     * @return
     */
    private DataSet unionPeriodBeginDataSet(DataSet dataSet) {
        // Tags bill lines with ordercol_second 1 and opening balance rows with 0, so in each
        // period the opening row sorts first and starts the running balance.
        return dataSet.addField("1", "ordercol_second").union(getPeriodBeginDataSet().addField("0", "ordercol_second"));
    }

    /**
     * 过滤掉收入、发出的数量和金额均为0的数据
     *
     * @param  calDataSet
     * @return
     */
    private DataSet filterByAllZeroCondition(DataSet calDataSet) {
        // Drops bill lines whose four displayed quantities and amounts are all 0; a line stays if
        // any one of them is nonzero, e.g. an adjustment whose only value is a periodoutamount of
        // 5.
        StringBuilder select = new StringBuilder();
        select.append("periodinqty <> 0 or periodinamount <> 0 or ");
        select.append(" periodoutqty <> 0 or periodoutamount <> 0");
        calDataSet = calDataSet.filter(select.toString());
        return calDataSet;
    }

    /**
     * 查询期初余额，按年、月分组
     *
     */
    private DataSet getPeriodBeginDataSet() {
        // Produces one opening balance row per period in range. It lists the non-adjustment
        // periods of the account's period type between the start and end numbers, builds a zero
        // row for each, and left-joins the summed balances on year and month, so a period without
        // any balance record still gets a row.
        QFilter q = QFilter.of("periodyear*100+periodnumber >= ?", new Object[]{filter_startPeriodNumber});
        q.and(QFilter.of("periodyear*100+periodnumber <= ?", new Object[]{filter_endPeriodNumber}));
        DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype", new QFilter[]{
                new QFilter("id", "=", filter_costAccount.get("id"))
        });
        // Only periods of the period type set on the cost account's calculation policy are
        // counted.
        q.and("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
        q.and("isadjustperiod", "=", false);//过滤掉调整期间
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                new QFilter[]{q}, "periodyear asc,periodnumber asc");
        // indexOf keeps periodNumberList free of duplicates; the list is a field, so numbers from
        // an earlier call on the same instance stay in it.
        for (DynamicObject info : coll) {
            if (periodNumberList.indexOf(info.getInt("periodyear") * 100
                    + info.getInt("periodnumber")) < 0) {
                periodNumberList.add(info.getInt("periodyear") * 100 + info.getInt("periodnumber"));
            }
        }
        DataSet zeroPeriodBeginDataSet = null;
        // The cal_balance query limited to one row serves only as a row source: each copy is
        // reshaped into constant year, month and zero columns, giving one template row per period,
        // and the copies are chained with union.
        try (DataSet singleDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "id", null, null, 1)) {
            for (int i = 0; i < periodNumberList.size(); i++) {
                int periodNumber = periodNumberList.get(i);
                int year = periodNumber / 100;
                int month = periodNumber % 100;
                // For 202403 the template row holds year 2024, month 3 and zero opening quantity
                // and cost.
                DataSet dataSet = singleDataSet.copy().select(new String[]{year + " as year", month + " as month", "0 as periodbeginqty", "0 as periodbeginactualcost"});
                if (i == 0) {
                    zeroPeriodBeginDataSet = dataSet;
                } else if (zeroPeriodBeginDataSet != null) {
                    zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.union(dataSet);
                } else {
                    zeroPeriodBeginDataSet = dataSet;
                }
            }
        }

        // 按是否使用新余额表模型选择余额表
        DataSet dataSet = null;
        String beginSelect = "material as currentMaterialId,periodendqty as periodbeginqty,periodendactualcost as periodbeginactualcost,yearinqty,yearinactualcost,yearissueqty,yearissueactualcost";
        // getDataSet returns the balance snapshots with year and month added; they are then summed
        // per material, year and month.
        dataSet = getDataSet(isNewBalance ? "cal_bal" : "cal_balance", beginSelect, periodNumberList);
        dataSet = dataSet.groupBy(new String[]{"currentMaterialId", "year", "month"})
                .sum("periodbeginqty").sum("periodbeginactualcost").finish();
        if (zeroPeriodBeginDataSet != null) {
            // The left join keeps every template period; the template's zero columns are dropped
            // and the summed values are taken from the balance side.
            zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.join(dataSet, JoinType.LEFT).on("year", "year").on("month", "month")
                    .select(new String[]{"year", "month"}, new String[]{"periodbeginqty", "periodbeginactualcost"}).finish();
            // Maps the result into the bill-line column set, with the opening values in the bak
            // columns.
            return zeroPeriodBeginDataSet.select(getPeriodBeginFinalSelects().split(","));
        } else {
            return dataSet.select(getPeriodBeginFinalSelects().split(","));
        }
    }

    /**
     * 计算期末
     */
    private DataSet calPeriodEndDataSet(DataSet dataSet) {
        // Computes a running balance within each period. After sorting, PreRowValue reads the
        // previous row: when it has the same year and period its end value is carried on, this
        // row's bak receipt added and its issue subtracted; otherwise the balance restarts from
        // this row alone. Example: opening 10 units, then an IN line of 5, then an OUT line of 3
        // give end quantities 10, 15 and 12, and amounts follow the same steps with
        // periodinamountbak and periodoutamount. The bak columns are not selected, so they end
        // here.
        return dataSet.orderBy(getCalperiodEndOrderByField())
                .select((getTempSelects() + "," +
                        "case when PreRowValue(year) = year and PreRowValue(period) = period then PreRowValue(periodendqty) + periodinqtybak - periodoutqty " +
                        "else periodinqtybak - periodoutqty end periodendqty," +
                        "case when PreRowValue(year) = year and PreRowValue(period) = period then PreRowValue(periodendamount) + periodinamountbak - periodoutamount " +
                        "else periodinamountbak - periodoutamount end periodendamount," +
                        "unitprice,billid,bizentityobject,ordercol_second").split(","));
    }

    private String[] getCalperiodEndOrderByField() {

        // With D as the only account type, calbilltype sorts before the dates, so IN lines come
        // ahead of OUT lines within a period ('IN' precedes 'OUT' as strings); otherwise dates
        // alone order the lines.
        if (filter_mulaccounttype.size() == 1 && filter_mulaccounttype.contains("D")) {
            if ("A".equals(filter_ordertype)) {
                return new String[]{"year", "period", "ordercol_second", "calbilltype", "bookdate", "audittime"};
            } else {
                return new String[]{"year", "period", "ordercol_second", "calbilltype", "audittime", "bookdate"};
            }
        } else {
            if ("A".equals(filter_ordertype)) {
                return new String[]{"year", "period", "ordercol_second", "bookdate", "audittime"};
            } else {
                return new String[]{"year", "period", "ordercol_second", "audittime", "bookdate"};
            }
        }

    }

    /* 数量范围筛选结果 */
    private DataSet filterByQtyCondition(DataSet periodTotalDataSet) {
        if (StringUtils.isNotEmpty(qtyShowCondition)) {
            String sign = "";
            if ("A".equals(qtyShowCondition)) {
                sign = "=";
            } else if ("B".equals(qtyShowCondition)) {
                sign = "<>";
            } else if ("C".equals(qtyShowCondition)) {
                sign = ">";
            } else if ("D".equals(qtyShowCondition)) {
                sign = "<";
            }
            // Keeps the period totals that pass the comparison, e.g. code C keeps those whose
            // periodendqty is greater than 0.
            return periodTotalDataSet.filter("periodendqty " + sign + " 0");
        }
        return periodTotalDataSet;
    }

    /* 金额范围筛选结果 */
    private DataSet filterByAmountCondition(DataSet periodTotalDataSet) {
        // Works like filterByQtyCondition but tests periodendamount.
        if (StringUtils.isNotEmpty(amountShowCondition)) {
            String sign = "";
            if ("A".equals(amountShowCondition)) {
                sign = "=";
            } else if ("B".equals(amountShowCondition)) {
                sign = "<>";
            } else if ("C".equals(amountShowCondition)) {
                sign = ">";
            } else if ("D".equals(amountShowCondition)) {
                sign = "<";
            }
            return periodTotalDataSet.filter("periodendamount " + sign + " 0");
        }
        return periodTotalDataSet;
    }

    /**
     * 过滤成本记录起始期间
     */
    private DataSet filterStratPeriod(DataSet dataSet) {
        // Uses the start period the user picked in the filter, unlike init, which took the cost
        // account's start period from PeriodHelper; rows of earlier periods are removed here,
        // before any totals are built.
        DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        // Example: a start period of 2024/3 keeps rows whose year*100+period is at least 202403.
        QFilter q = new QFilter("year*100+period", ">=", startPeriodNumber);
        dataSet = dataSet.filter(q.toString());
        return dataSet;
    }

    /**
     * 生成本期合计、本年累计数据
     */
    private DataSet unionTotalDataSet(DataSet dataSet) {
        // Adds a period total per year and period and a year total per year, and removes the rows
        // of periods whose totals fail the quantity or amount condition. In a period total the in
        // and out columns are sums, while minP keyed on ordercol_second takes the end values from
        // the opening row (ordercol_second 0), which hold the opening balance; the sums are then
        // applied to that. Example: opening 10, received 5 and issued 3 give a period end of 10 +
        // 5 - 3 = 12.
        DataSet periodTotalDataSet = dataSet.copy().groupBy(new String[]{"year", "period"}).sum("periodinqty")
                .sum("periodinamount").sum("periodoutqty").sum("periodoutamount").minP("ordercol_second", "periodendqty")
                .minP("ordercol_second", "periodendamount").finish()
                .select(new String[]{"year", "period", "periodinqty", "periodinamount", "periodoutqty",
                        "periodoutamount", "periodendqty+periodinqty-periodoutqty as periodendqty", "periodendamount+periodinamount-periodoutamount as periodendamount"})
                .select(getPeriodTotalFinalSelects().split(","));

        //范围筛选
        periodTotalDataSet = filterByQtyCondition(periodTotalDataSet);
        periodTotalDataSet = filterByAmountCondition(periodTotalDataSet);

        String validPeriod = null;

        StringBuilder sBuilder = new StringBuilder(16);
        // Lists each surviving period as year*100+period; a copy is read so the totals stay
        // available for the year grouping below.
        for (Row row : periodTotalDataSet.copy()) {
            int year = row.getInteger("year");
            int period = row.getInteger("period");
            int periodNumber = year * 100 + period;
            sBuilder.append(periodNumber).append(",");
        }
        validPeriod = sBuilder.toString();
        // The trailing comma is cut before building the IN list, e.g. 202401,202403; if no period
        // survives, the always-false condition 1 <> 1 removes every remaining row.
        if (!StringUtils.isEmpty(validPeriod)) {
            validPeriod = validPeriod.substring(0, validPeriod.length() - 1);
            dataSet = dataSet.filter("year*100+period in (" + validPeriod + ")");
        } else {
            dataSet = dataSet.filter("1 <> 1");
        }

        // Year totals sum only the period totals that passed the range conditions.
        DataSet yearTotalDataSet = periodTotalDataSet.copy().groupBy(new String[]{"year"}).sum("periodinqty")
                .sum("periodinamount").sum("periodoutqty").sum("periodoutamount").finish();

        DataSet yearInOutDataSet = null;
        // Receipts and issues brought into the year come from status C initialization bills under
        // the new balance model, with costs adding cost and cost difference, and from cal_balance
        // rows with period 0 under the old one.
        if (isNewBalance) {
            //新余额年初收入从初始化单据中读取
            yearInOutDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", "period.periodyear as year,entryentity.yearinqty as yearinqty," +
                            "entryentity.yearincost + entryentity.yearincostdiff as yearinactualcost," +
                            "entryentity.yearissueqty as yearissueqty,entryentity.yearissuecost + entryentity.yearissuecostdiff as yearissueactualcost",
                    new QFilter[]{getInitBillFilter()}, null).groupBy(new String[]{"year"}).sum("yearinqty")
                    .sum("yearinactualcost").sum("yearissueqty").sum("yearissueactualcost").finish();

        } else {
            yearInOutDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "year,yearinqty,yearinactualcost,"
                            + "yearissueqty,yearissueactualcost",
                    new QFilter[]{getPeriodBeginBalFilter()}, null).groupBy(new String[]{"year"}).sum("yearinqty")
                    .sum("yearinactualcost").sum("yearissueqty").sum("yearissueactualcost").finish();
        }

        // The left join adds those year amounts to the period sums; the end columns of a year
        // total are 0.
        yearTotalDataSet = yearTotalDataSet.join(yearInOutDataSet, JoinType.LEFT).on("year", "year").select(
                new String[]{"year", "0 as periodendqty", "0 as periodendamount", "periodinqty+yearinqty as periodinqty", "periodinamount+yearinactualcost "
                        + "as periodinamount", "periodoutqty+yearissueqty as periodoutqty", "periodoutamount+yearissueactualcost as periodoutamount"})
                .finish().select(getYearTotalFinalSelects().split(","));
        // ordercol_first 0, 1 and 2 mark ordinary rows, period totals and year totals; both kinds
        // of total row get ordercol_second 1.
        return dataSet.addField("0", "ordercol_first").union(
                periodTotalDataSet.addField("1", "ordercol_second").addField("1", "ordercol_first"))
                .union(yearTotalDataSet.addField("1", "ordercol_second").addField("2", "ordercol_first"));
    }

    /**
     * 是否置顶合计行
     */
    private DataSet topSumRow(DataSet dataSet) {
        // Sorts the final rows by year and period, then by row kind, then in the same order
        // calPeriodEndDataSet used. A descending ordercol_first puts each period total ahead of
        // that period's other rows and an ascending one puts it after; year totals sit at period 0
        // or 99, so they come before or after every month of their year.
        if (topSumRow) {
            if (filter_mulaccounttype.size() == 1 && filter_mulaccounttype.contains("D")) {
                if ("A".equals(filter_ordertype)) {
                    return dataSet.orderBy(new String[]{"year", "period", "ordercol_first desc", "ordercol_second", "calbilltype", "bookdate", "audittime"});
                } else {
                    return dataSet.orderBy(new String[]{"year", "period", "ordercol_first desc", "ordercol_second", "calbilltype", "audittime", "bookdate"});
                }
            } else {
                if ("A".equals(filter_ordertype)) {
                    return dataSet.orderBy(new String[]{"year", "period", "ordercol_first desc", "ordercol_second", "bookdate", "audittime"});
                } else {
                    return dataSet.orderBy(new String[]{"year", "period", "ordercol_first desc", "ordercol_second", "audittime", "bookdate"});
                }
            }
        } else {
            if (filter_mulaccounttype.size() == 1 && filter_mulaccounttype.contains("D")) {
                if ("A".equals(filter_ordertype)) {
                    return dataSet.orderBy(new String[]{"year", "period", "ordercol_first", "ordercol_second", "calbilltype", "bookdate", "audittime"});
                } else {
                    return dataSet.orderBy(new String[]{"year", "period", "ordercol_first", "ordercol_second", "calbilltype", "audittime", "bookdate"});
                }
            } else {
                if ("A".equals(filter_ordertype)) {
                    return dataSet.orderBy(new String[]{"year", "period", "ordercol_first", "ordercol_second", "bookdate", "audittime"});
                } else {
                    return dataSet.orderBy(new String[]{"year", "period", "ordercol_first", "ordercol_second", "audittime", "bookdate"});
                }
            }
        }
    }

    /**
     * 是否仅显示合计行
     */
    private DataSet onlyShowSumRow(DataSet dataSet) {
        // Keeps only period and year totals, whose ordercol_first is 1 or 2.
        if (onlyShowSumRow) {
            return dataSet.filter("ordercol_first <> 0");
        } else {
            return dataSet;
        }
    }

    /**
     * 构造期初过滤条件
     */
    private QFilter getPeriodBeginBalFilter() {
        // Selects cal_balance rows with period 0 for the account and material within the period
        // range, using the same owner and dimension conditions as the bill queries;
        // unionTotalDataSet sums their year receipts and issues.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
        q.and("material", "=", materialId);
        q.and("period", "=", 0);
        q.and("year*100+month", ">=", filter_startPeriodNumber);
        q.and("year*100+month", "<=", filter_endPeriodNumber);

        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_balance");

        if (filter_storageOrg != null) {//存货组织
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        if (!warehsGroupSet.isEmpty()) {//仓库组
            q.and("warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {//仓库
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse", "in", set);
        }
        if (filter_location != null) {//仓位
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("location", "in", set);
        }
        if (filter_lot != null) {//批号
            q.and("lot", "in", filter_lot);
        }
        if (filter_project != null) {//项目
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("project", "in", set);
        }
        if (filter_tracknumber != null) {//跟踪号
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_tracknumber) {
                set.add(info.getPkValue());
            }
            q.and("tracknumber", "in", set);
        }

        if (filter_invType != null) {//库存类型
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("invtype", "in", set);
        }

        if (filter_invStatus != null) {//库存状态
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("invstatus", "in", set);
        }
        if (filter_mulcalrange != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                set.add(dynamicObject.getPkValue());
            }
            q.and("calrange", "in", set);
        }
        if (!filter_mulaccounttype.isEmpty()) {
            q.and("accounttype", "in", filter_mulaccounttype);
        }
        return q;
    }

    /**
     * 新余额年初收入从初始化单据中读取对应的过滤条件
     *
     * @return
     */
    private QFilter getInitBillFilter() {
        // Selects status C initialization bills of the account and material for the new balance
        // model, with the dimension conditions applied to the bill's entries.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
        q.and("entryentity.material", "=", materialId);
        q.and("billstatus", "=", "C");

        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costadjustbill");

        if (filter_storageOrg != null) {//存货组织
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.storageorgunit", "in", set);
        }
        if (!warehsGroupSet.isEmpty()) {//仓库组
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {//仓库
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.warehouse", "in", set);
        }
        if (filter_location != null) {//仓位
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.location", "in", set);
        }
        if (filter_lot != null) {//批号
            q.and("entryentity.lot", "in", filter_lot);
        }
        if (filter_project != null) {//项目
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.project", "in", set);
        }
        if (filter_tracknumber != null) {//跟踪号
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_tracknumber) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.tracknumber", "in", set);
        }
        if (filter_invType != null) {//库存类型
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.invtype", "in", set);
        }
        if (filter_invStatus != null) {//库存状态
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.invstatus", "in", set);
        }
        if (filter_mulcalrange != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                set.add(dynamicObject.getPkValue());
            }
            // Logs the selected calculation range ids at info level.
            logger.info("------------------------calrange:" + set);
            q.and("entryentity.calrange", "in", set);
        }
        if (!filter_mulaccounttype.isEmpty()) {
            q.and("entryentity.accounttype", "in", filter_mulaccounttype);
        }
        return q;
    }

    /**
     * Shapes an opening balance row: the displayed in, out and end columns are 0 and the opening
     * quantity and cost go into the bak columns, so they start the running balance in
     * calPeriodEndDataSet but never enter the period's in and out sums.
     */
    private String getPeriodBeginFinalSelects() {
        String s = ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report", new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append("year as year,month as period,null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
        select.append("null as billno,null as calbilltype,'").append(s).append("' as billtype,null as comment,null as ownertype,");
        select.append("0 as owner,null as storageorgnumber,null as storageorgname,");
        select.append("null as warehousenumber,null as warehousename,");
        select.append("null as warehsgroupnumber,null as warehsgroupname,null as locationnumber,null as locationname,null as lot,");
        select.append("null as assist,null as projectname,null as tracknumber,");
        select.append("0 as periodinqty,0 as periodinamount,");
        select.append("0 as periodoutqty,0 as periodoutamount,");
        select.append("0 as periodendqty,0 as periodendamount,");
        select.append("0 as unitprice,");
        select.append("periodbeginqty as periodinqtybak,periodbeginactualcost as periodinamountbak,");
        select.append("0 as billid,null as bizentityobject,null as entryid,null as srcobject");
        return select.toString();
    }

    /**
     * Shapes a period total in the bill-line column set; its unitprice of 0 makes getPriceSelect
     * fall back to amount divided by quantity.
     */
    private String getPeriodTotalFinalSelects() {
        String s = ResManager.loadKDString("本期合计", "StockDetailRptQueryPlugin_15", "fi-cal-report", new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append("year as year,period as period,null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
        select.append("null as billno,null as calbilltype,'").append(s).append("' as billtype,null as ownertype,null as comment,0 as owner,");
        select.append("null as storageorgnumber,null as storageorgname,");
        select.append("null as warehousenumber,null as warehousename,null as warehsgroupnumber,null as warehsgroupname,null as locationnumber,null as locationname,null as lot,");
        select.append("null as assist,null as projectname,null as tracknumber,null as entryid,null as srcobject,");
        select.append("periodinqty as periodinqty,periodinamount as periodinamount,");
        select.append("periodoutqty as periodoutqty,periodoutamount as periodoutamount,");
        select.append("periodendqty as periodendqty,periodendamount as periodendamount,");
        select.append("0 as unitprice,");
        select.append("0 as billid,null as bizentityobject");
        return select.toString();
    }

    private String getYearTotalFinalSelects() {
        String s = ResManager.loadKDString("本年合计", "StockDetailRptQueryPlugin_16", "fi-cal-report", new Object[0]);
        StringBuilder select = new StringBuilder();
        // Year totals get period 99 so they sort after every month, or 0 with topSumRow so they
        // sort before; getFinalSelects shows 99 as 0.
        int period = 99;
        if (topSumRow) {
            period = 0;
        }
        select.append("year as year," + period + " as period,");
        select.append("null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
        select.append("null as billno,null as calbilltype,'").append(s).append("' as billtype,null as comment,null as ownertype,");
        select.append("0 as owner,null as storageorgnumber,null as storageorgname,");
        select.append("null as warehousenumber,null as warehousename,null as warehsgroupnumber,null as warehsgroupname,");
        select.append("null as locationnumber,null as locationname,null as lot,");
        select.append("null as assist,null as projectname,null as tracknumber,null as entryid,null as srcobject,");
        select.append("periodinqty as periodinqty,periodinamount as periodinamount,");
        select.append("periodoutqty as periodoutqty,periodoutamount as periodoutamount,");
        select.append("periodendqty as periodendqty,periodendamount as periodendamount,");
        select.append("0 as unitprice,");
        select.append("0 as billid,null as bizentityobject");
        return select.toString();
    }

    /**
     * Columns carried unchanged through calPeriodEndDataSet; the end columns, unitprice, billid,
     * bizentityobject and ordercol_second are selected next to them there.
     */
    private String getTempSelects() {
        StringBuilder select = new StringBuilder();
        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,comment,ownertype,owner,storageorgnumber,storageorgname,");
        select.append("warehousenumber,warehousename,warehsgroupnumber,warehsgroupname,locationnumber,locationname,lot,");
        select.append("assist,projectname,tracknumber,entryid,srcobject,");
        select.append("periodinqty,periodinamount,");
        select.append("periodoutqty,periodoutamount");

        return select.toString();
    }

    /**
     * Left-side columns kept by joinOwnerDataSet.
     */
    private String getAliasSelects() {
        StringBuilder select = new StringBuilder();
        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,storageorgnumber,storageorgname,");
        select.append("warehousenumber,warehousename,warehsgroupnumber,warehsgroupname,locationnumber,locationname,lot,");
        select.append("assist,projectname,tracknumber,");
        select.append("periodinqty,periodinamount,");
        select.append("periodoutqty,periodoutamount,");
        select.append("periodendqty,periodendamount,");
        select.append("unitprice,");
        select.append("periodinqtybak,periodinamountbak,");
        select.append("billid,bizentityobject,entryid,srcobject");
        return select.toString();
    }

    /**
     * Builds the output columns: period 99 is shown as 0, assist is renamed assistproperty, prices
     * are computed, and baseunitid, currencyid and materialid are written as constants taken from
     * the fields.
     */
    private String getFinalSelects() {
        StringBuilder select = new StringBuilder();
        select.append("year,case when period = 99 then 0 else period end as period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,comment,storageorgnumber,storageorgname,");
        select.append("ownertype,owner,owner as ownernumber,warehousenumber,warehousename,warehsgroupnumber,")
                .append("warehsgroupname,locationnumber,locationname,lot,");
        select.append("assist as assistproperty,projectname,tracknumber,");
        select.append("periodinqty,periodinamount,");
        select.append("periodoutqty,periodoutamount,");
        select.append("periodendqty,periodendamount,");
        // In and out prices prefer the row's unit price and fall back to amount over quantity; the
        // end price is always amount over quantity.
        select.append(getPriceSelect("periodinamount", "periodinqty")).append(" as periodinprice,");
        select.append(getPriceSelect("periodoutamount", "periodoutqty")).append(" as periodoutprice,");
        select.append(getEndPriceSelect("periodendamount", "periodendqty")).append(" as periodendprice,");
        select.append(baseUnitId).append(" as baseunitid,");
        select.append(currencyId).append(" as currencyid,");

        // The cost-element columns are selected only when onlyShowSumRow is not set, which is the
        // case where unionDetailDataSet added them.
        if (showdetail && !onlyShowSumRow) { //显示成本要素并且非只显示合计行
            select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
        }

        select.append("billid,bizentityobject").append(",")
                .append(materialId).append(" as materialid");
        return select.toString();
    }

    /**
     * Returns 0 for a zero quantity and amount/qty otherwise; e.g. an end amount of 120 over a
     * quantity of 10 gives 12.
     */
    private String getEndPriceSelect(String amount, String qty) {
        return "case when  " + qty + " = 0 then 0 else " + amount + "/" + qty + " end ";
    }

    /**
     * Uses unitprice when it and the quantity are both nonzero, 0 when the quantity is 0, and
     * amount/qty otherwise. Example: unitprice 0, amount 50 and quantity 4 give 12.5, while
     * unitprice 8 with quantity 4 gives 8 whatever the amount.
     */
    private String getPriceSelect(String amount, String qty) {
        return "case when unitprice <> 0  and " + qty + " <> 0 " + "then unitprice when " + qty + " = 0" + " then 0 else " + amount + "/" + qty + " end ";
    }

    /**
     * Adds the received, issued and ending column groups; their keys become periodinqty,
     * periodinprice, periodinamount and so on, matching getFinalSelects.
     */
    private void createDecimalColumns(List<AbstractReportColumn> cols) {
        createDecimalColumn(cols, locale_periodIn, "periodin");
        createDecimalColumn(cols, locale_periodOut, "periodout");
        createDecimalColumn(cols, locale_periodEnd, "periodend");
    }

    /**
     * Uses the same condition as getFinalSelects, so the columns and the selected data agree.
     */
    private void createCostElementColumns(List<AbstractReportColumn> cols) {
        if (showdetail && !onlyShowSumRow) { //显示成本要素并且非只显示合计行
            createCostDetailColumns(cols);
        }
    }

    /**
     * Appends four text columns whose keys match the cost-element columns selected in
     * getFinalSelects.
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
     * Adds one group whose children are keyed fieldKey plus qty, price and amount.
     */
    private void createDecimalColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {
        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);
        cols.add(groupCol);

        ReportColumn qty = new ReportColumn();
        qty.setCaption(locale_qty);
        qty.setWidth(width);
        qty.setFieldKey(fieldKey + "qty");
        qty.setFieldType("qty");
        // Quantity precision follows the unit in baseunitid; price and amount follow the currency
        // in currencyid.
        qty.setMeasureUnitField("baseunitid");

        ReportColumn price = new ReportColumn();
        price.setCaption(locale_price);
        price.setWidth(width);
        price.setFieldKey(fieldKey + "price");
        price.setFieldType("price");
        price.setCurrencyField("currencyid");

        ReportColumn amount = new ReportColumn();
        amount.setCaption(locale_amount);
        amount.setWidth(width);
        amount.setFieldKey(fieldKey + "amount");
        amount.setFieldType("amount");
        amount.setCurrencyField("currencyid");

        groupCol.getChildren().add(qty);
        groupCol.getChildren().add(price);
        groupCol.getChildren().add(amount);
    }

    /**
     * Appends hidden columns for the constant unit and currency, the source bill keys, the
     * material id and head_precision; they carry values without being shown.
     */
    private void createHideColumns(List<AbstractReportColumn> cols) {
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

        ReportColumn bizEntityObject = new ReportColumn();
        bizEntityObject.setCaption(locale_currency);
        bizEntityObject.setWidth(width);
        bizEntityObject.setFieldKey("bizentityobject");
        bizEntityObject.setFieldType("text");
        bizEntityObject.setHide(true);

        ReportColumn billId = new ReportColumn();
        billId.setCaption(locale_currency);
        billId.setWidth(width);
        billId.setFieldKey("billid");
        billId.setFieldType("text");
        billId.setHide(true);

        ReportColumn currentMaterialId = new ReportColumn();
        currentMaterialId.setCaption(locale_currency);
        currentMaterialId.setWidth(width);
        currentMaterialId.setFieldKey("currentMateiralId");
        currentMaterialId.setFieldType("text");
        currentMaterialId.setHide(true);

        ReportColumn currentPrecision = new ReportColumn();
        currentPrecision.setCaption(locale_currency);
        currentPrecision.setWidth(width);
        currentPrecision.setFieldKey("head_precision");
        currentPrecision.setFieldType("text");
        currentPrecision.setHide(true);

        cols.add(baseUnitId);
        cols.add(currencyId);
        cols.add(bizEntityObject);
        cols.add(billId);
        cols.add(currentMaterialId);
        cols.add(currentPrecision);
    }

    /**
     * Reads the given entity's detail rows for a set of entry ids with one query per batch of up
     * to BATCH_SIZE ids and unions the results.
     */
    private DataSet getDetailByBatch(Set<Object> ids, String entityName, String selectFields) {
        // A null or empty set gets an always-false query, which still returns the selected
        // columns, so callers can union and join without a null check.
        if (ids == null || ids.size() < 1) {//参数为空的以无结果集返回
            QFilter qFilter = QFilter.of("1<>1");
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields,
                    new QFilter[]{qFilter}, null);
        }
        // 按批次拆分分录id
        List<Set<Object>> balIdsArray = getBatchIdList(ids);
        DataSet detailDataSet = null;
        for (int arrayIndex = 0; arrayIndex < balIdsArray.size(); arrayIndex++) {
            QFilter qFilter = new QFilter("entryid", "in", balIdsArray.get(arrayIndex));
            DataSet currDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields,
                    new QFilter[]{qFilter}, null);
            if (detailDataSet == null) {
                detailDataSet = currDetailDataSet;
            } else {
                detailDataSet = detailDataSet.union(currDetailDataSet);
            }
        }
        if (detailDataSet == null) {//参数为空的以无结果集返回
            QFilter qFilter = QFilter.of("1<>1");
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields,
                    new QFilter[]{qFilter}, null);
        }
        return detailDataSet;
    }

    /**
     * Cuts the ids into consecutive sets in iteration order, starting a new set whenever the
     * counter is a multiple of BATCH_SIZE; e.g. 250000 ids give sets of 100000, 100000 and 50000.
     */
    private List<Set<Object>> getBatchIdList(Set<Object> ids) {
        List<Set<Object>> balIdsArray = new ArrayList<Set<Object>>(16);
        Set<Object> balIds = null;
        long index = 0;
        for (Object id : ids) {
            if (index % BATCH_SIZE == 0) {
                balIds = new HashSet<Object>();
                balIdsArray.add(balIds);
            }
            if (balIds != null) {
                balIds.add(id);
            }
            index++;
        }
        return balIdsArray;
    }

    /**
     * Reads one balance snapshot per period number and unions them. Under the new model it queries
     * the dimension fields from CalBalanceModelHelper plus the balances, groups by those fields
     * with the maximum quantity and the summed cost, and renames the result; under the old model
     * it uses the select fields passed in.
     */
    private DataSet getDataSet(String tableName, String selectFields, List<Integer> periods) {
        DataSet balanceSet = null;
        List<DataSet> list = new ArrayList<>(16);
        for (Integer period : periods) {
            String newBalanceSelectField;
            String balanceFields;
            DataSet result;
            if (isNewBalance) {
                String dimFields = CalBalanceModelHelper.getDimFields(false) + ",year";//维度字段
                String[] groupSelectField = dimFields.split(",");
                newBalanceSelectField = dimFields + ",baseqty_bal as periodbeginqty,actualcost_bal as periodbeginactualcost";
                QFilter q = getPeriodBeginBalNewFilter(tableName, period);
                DataSet newBalanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), tableName, newBalanceSelectField,
                        new QFilter[]{q}, null);
                balanceFields = "material as currentMaterialId,periodbeginqty,periodbeginactualcost";
                result = newBalanceSet.groupBy(groupSelectField).max("periodbeginqty").sum("periodbeginactualcost").finish().select(balanceFields);
            } else {
                QFilter q = getPeriodBeginBalNewFilter(tableName, period);
                result = QueryServiceHelper.queryDataSet(this.getClass().getName(), tableName, selectFields, new QFilter[]{q}, null);
            }
            // Example: period 202403 adds year 2024 and month 3 as columns.
            result = result.addField(period / 100 + "", "year");
            result = result.addField(period % 100 + "", "month");
            if (balanceSet == null) {
                balanceSet = result;
            } else {
                list.add(result);
            }
        }
        // The first result is kept apart and the rest are unioned onto it in one call.
        DataSet[] rest = list.toArray(new DataSet[list.size()]);

        // 无期间时返回空数据集
        balanceSet = balanceSet == null ? getDefaultEmptyDataSet(tableName) : balanceSet;
        // With no periods the default DataSet is returned; with exactly one period no union is
        // needed.
        return rest.length == 0 ? balanceSet : balanceSet.union(rest);
    }

    /**
     * Returns a query of the table with only its id column and a fixed id filter, used when there
     * are no periods to read.
     */
    public DataSet getDefaultEmptyDataSet(String tableName) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), tableName, "id", new QFilter("id", "=", 0L).toArray(), null);
    }

    /**
     * 构造期初过滤条件
     */
    private QFilter getPeriodBeginBalNewFilter(String tableName, Integer periodNumber) {
        // Matches balance rows of the account and material that are in effect at the given period:
        // they start before it and their endperiod reaches it. Example: for 202403 a row with
        // period 202401 and endperiod 202412 matches, while a row with period 202403 does not.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
        q.and("material", "=", materialId);
        q.and("period", "<", periodNumber);
        q.and("endperiod", ">=", periodNumber);

        //属主过滤
        if ("cal_bal".equals(tableName)) {
            ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_bal");
        } else if ("cal_balance".equals(tableName)) {
            ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_balance");
        }

        if (filter_storageOrg != null) {//存货组织
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        if (!warehsGroupSet.isEmpty()) {//仓库组
            q.and("warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {//仓库
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse", "in", set);
        }
        if (filter_location != null) {//仓位
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("location", "in", set);
        }
        if (filter_lot != null) {//批号
            q.and("lot", "in", filter_lot);
        }
        if (filter_project != null) {//项目
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("project", "in", set);
        }

        if (filter_invType != null) {//库存类型
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("invtype", "in", set);
        }
        if (filter_invStatus != null) {//库存状态
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("invstatus", "in", set);
        }
        if (filter_mulcalrange != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                set.add(dynamicObject.getPkValue());
            }
            q.and("calrange", "in", set);
        }
        if (!filter_mulaccounttype.isEmpty()) {
            q.and("accounttype", "in", filter_mulaccounttype);
        }
        return q;
    }
}
