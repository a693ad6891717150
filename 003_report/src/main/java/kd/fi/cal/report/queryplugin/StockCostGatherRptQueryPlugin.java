/*
 * Builds the data and the columns of a stock cost summary report that shows opening, receipt,
 * issue and closing quantity, unit price and amount for each material and each chosen dimension,
 * over a date range under one cost account. query first calls init, which copies the report filter
 * into instance fields that every other method reads. getCalDataSet takes cost amounts from the
 * cost balance table, cost records and cost adjustment bills. When per-transceiver columns or
 * assist quantities are needed, getInvDataSet adds quantities from the inventory balance and stock
 * bills and prices them by joining to the cost records that getCalDataSet stored in calRecordDsf,
 * so it must run second. Movements dated before the start date are folded into opening values,
 * both sides are grouped on the same dimensions and left-joined, display filters apply, and
 * subtotal and total rows are unioned in. getColumns builds column groups whose field keys match
 * the field names the query produces.
 */
package kd.fi.cal.report.queryplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.MaterialCategoryHelper;
import kd.fi.cal.common.model.CalBillRule;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 库存汇总表
 */
public class StockCostGatherRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Report filter captured by init; every filter field below is read from it, so init must run
     * before any query helper.
     */
    private FilterInfo filterInfo;

    /**
     * Cost account chosen in the filter; its primary key scopes every cost query and is used to
     * look up both the accounting owners and the accounting period that contains the start date.
     */
    private DynamicObject filter_costAccount;
    private Date filter_startdate;
    private Date filter_enddate;
    /**
     * When true, noShowZeroInOut keeps only rows with a non-zero receipt or issue quantity or
     * amount.
     */
    private boolean noShowZeroInOut;
    /**
     * When false, filterByAllZeroCondition drops rows whose opening, receipt, issue and closing
     * figures are all zero.
     */
    private boolean showAllZero;
    /**
     * Report field names to group by, appended by appendCommonGroupCols from the letter codes in
     * groupType. The same list sets the subtotal grouping, the leading sort keys and which
     * dimension columns getColumns leaves visible.
     */
    private List<String> groupTypes = new ArrayList<>(8);
    /**
     * When true, query keeps only rows whose ordercol is non-zero, which are the subtotal and
     * total rows built by unionGroupDataSet.
     */
    private boolean onlyShowSumRow;
    /**
     * Chooses where the grand total goes: when true it joins the rows before sorting and ordercol
     * sorts descending; otherwise it is added after sorting.
     */
    private boolean topSumRow;
    /**
     * Id of the local currency from the filter; unionGroupDataSet writes it as the currencyid
     * constant of subtotal and total rows, because summing would not keep it.
     */
    private long currencyId;

    private DynamicObjectCollection filter_owner;
    private DynamicObjectCollection filter_storageOrg;
    private DynamicObjectCollection filter_warehouse;
    private DynamicObjectCollection filter_location;

    /**
     * In addFormFilters a single chosen material becomes a lower bound on material number, while
     * several chosen materials become an in-list of ids.
     */
    private DynamicObjectCollection filter_materialFrom, filter_materialgroupfrom; // 物料范围
    private DynamicObject filter_materialTo; // 物料范围
    private DynamicObject filter_assistProperty; // 辅助属性
    private String filter_lot; // 批号
    private DynamicObjectCollection filter_project, filter_trackNumber, filter_invType, filter_invStatus, filter_mulMaterialCategory;
    // 物料分类辅助工具
    private MaterialCategoryHelper materialCategoryHelper = null;
    /**
     * String of letter codes from mulgrouptype; hasGroup tests it by substring. init replaces null
     * with "A", which matches none of the codes appendCommonGroupCols checks, so only the fixed
     * material dimensions remain.
     */
    private String groupType;

    // 显示条件
    private String qtyShowCondition;
    /**
     * Display codes A to D pick end value = 0, <> 0, > 0 or < 0, for quantity here and for amount
     * in amountShowCondition; any other value, or an empty one, filters nothing.
     */
    private String amountShowCondition;
    // 记账单收发数据，供库存余额按记账单关联取金额
    private DataSet calRecordDsf;
    // 库存组织
    private List<Long> invOrgIds = new ArrayList<>();
    /**
     * Owner ids of the cost account, loaded in init; addFormFilters restricts owners to this array
     * whenever the user chose no owner.
     */
    private Long[] acctOwnerIds = {};

    /**
     * Receipt sub-column key to caption. A key is a transceiver type id, or a bill entity key
     * followed by "0", and it forms field names such as "rec" + key + "_qty". Insertion order is
     * the column order in getColumns.
     */
    private Map<String, String>    recs                     = new LinkedHashMap<>();//有序
    /**
     * Issue counterpart of recs: keys are transceiver type ids or a bill entity key followed by
     * "1", forming names such as "sed" + key + "_amount".
     */
    private Map<String, String>    sends                    = new LinkedHashMap<>();//有序
    /**
     * Filter flags: displayin and displayout add the overall receipt and issue column groups in
     * getColumns.
     */
    private Boolean                displayin;
    private Boolean                displayout;
    /**
     * When true, assist-unit quantity and price columns are shown, and notLoadBizBill returns
     * false, so stock bills are always read for the second-unit figures.
     */
    private Boolean                displayqty2nd;
    /**
     * Computed in init: true only when there is no grouping standard, no material group filter and
     * no group-by-material-group code "K". When false, getGroupDimf adds "group" to the grouping
     * keys.
     */
    private boolean                notShowMaterialGroup;//不显示物料分组(默认)
    private DynamicObject          materialgroupstandard;//物料分组标准
    public static final String     MATERIALGROUPSTANDARD     = "materialgroupstandard";// 物料分组标准

    /**
     * 仓库分组
     */
    private Set<Long> warehsGroupSet = new HashSet<>(8);

    private String getLocale_qty() {
        return ResManager.loadKDString("数量", "StockGatherRptQueryPlugin_25", "fi-cal-report", new Object[0]);
    }

    /**
     * Built by a field initializer, so the caption is resolved once, in the language active when
     * the plugin instance is created; the three captions below follow the same rule.
     */
    private LocaleString locale_qty = new LocaleString(getLocale_qty());// 数量;

    private String getLocale_assistqty() {
        return ResManager.loadKDString("辅助数量", "StockCostGatherRptQueryPlugin_6", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_assistqty = new LocaleString(getLocale_assistqty());// 辅助数量;

    private String getLocale_assistprice() {
        return ResManager.loadKDString("辅助单价", "StockCostGatherRptQueryPlugin_7", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_assistprice = new LocaleString(getLocale_assistprice());// 辅助单价;

    private String getLocale_price() {
        return ResManager.loadKDString("单价", "StockGatherRptQueryPlugin_26", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_price = new LocaleString(getLocale_price());// 单价;

    private String getLocale_amount() {
        return ResManager.loadKDString("金额", "StockGatherRptQueryPlugin_27", "fi-cal-report", new Object[0]);
    }

    private LocaleString locale_amount = new LocaleString(getLocale_amount());// 金额;

    /**
     * One static width object shared by every generated decimal column.
     */
    private static final LocaleString width = new LocaleString("100px");

    // <收发类型或特定单据标识>
    private Set<Long> recSedTypes = new HashSet<>(16);
    /**
     * recSedTypes holds the ids of the chosen transceiver types; recSpBills and sedSpBills hold
     * the bill entity keys for which special receipt or issue columns were requested. If any of
     * the three is non-empty, showRecSedTypeOrSpBills switches every data source into restricted
     * mode.
     */
    private Set<String> recSpBills = new HashSet<>(16);
    private Set<String> sedSpBills = new HashSet<>(16);

    /**
     * Bill entities kept out of the transceiver-type filter: in restricted mode their stock bill
     * queries are skipped unless the entity was requested, and cost records for them come only
     * through the special-bill query.
     */
    private static final List<String> SPBILLS = Arrays.asList("im_adjustbill", "im_assembbill", "im_locationtransfer", "im_disassemblebill");

    // 按物料查询的维度
    private List<String> rptDims = new ArrayList<>(16);
    // 选中的出入库单取数设置
    private Map<String, List<CalBillRule>> inCalBillRuleMap;
    /**
     * Entity key to bill rules for issue bills; this map and the receipt map stay null when
     * notLoadBizBill is true, because initCalBillRules returns early then.
     */
    private Map<String, List<CalBillRule>> outCalBillRuleMap;
    // 高级版本属性映射
    // 报表维度 -> 出入库单据字段
    private Map<String, String> rptDimCalBillDimMap = new HashMap<>(16);
    // 报表维度-> 成本记账
    private Map<String, String> rptDimCalRecordDimMap = new HashMap<>(16);
    // 报表维度-> 成本调整
    private Map<String, String> rptDimCalAdjDimMap = new HashMap<>(16);
    // 报表维度 -> 差异结转期末成本余额
    private Map<String, String> rptDimCalBalDimMap = new HashMap<>(16);
    // 报表维度 -> 库存期末余额
    private Map<String, String> rptDimInvBalDimMap = new HashMap<>(16);
    // 不更新余额单据
    private Set<Long> notUpdBalBizTypes;
    // 是否启用新期间余额
    private Boolean isNewPeriodBal = false;
    // 是否启用新的余额模型
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Produces the report rows. The order matters: init fills the shared state, the cost side must
     * be built before the inventory side because getInvDataSet joins calRecordDsf, and the
     * add-column helpers fill tsSumFields and cAdjSumFields before the group-by methods read them.
     * The grouped cost rows are the master set, and inventory figures are attached to them by a
     * left join.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object obj) {
        init(param);

        // Material-to-group lookup; it is used only when not null, in addBaseMaterialGroup for
        // both sides.
        DataSet materialGroupDs = ReportUtil.getClassifiedMaterialDataSet(filterInfo, notShowMaterialGroup, materialgroupstandard);

        DataSet dataSet = getCalDataSet();
        DataSet invDataSet = getInvDataSet();
        // Grouping by material category attaches a materialcategory field to both sides. With
        // owner grouping ("C") the helper is called with false and the join also matches owner;
        // without it the helper is called with true and only material is matched.
        if (hasGroup(groupType, "L")) {
            if (hasGroup(groupType, "C")) {
                dataSet = dataSet.leftJoin(materialCategoryHelper.getMaterialCategoryDataSet(false))
                        .on("owner", "owner")
                        .on("material", "material")
                        .select(dataSet.getRowMeta().getFieldNames(), new String[] { "materialcategory" }).finish();
            } else {
                dataSet = dataSet.leftJoin(materialCategoryHelper.getMaterialCategoryDataSet(true))
                        .on("material", "material")
                        .select(dataSet.getRowMeta().getFieldNames(), new String[] { "materialcategory" }).finish();
            }
            // The inventory side is null when notLoadBizBill holds, so every step on it must
            // accept null.
            if (invDataSet != null) {
                if (hasGroup(groupType, "C")) {
                    invDataSet = invDataSet.leftJoin(materialCategoryHelper.getMaterialCategoryDataSet(false))
                            .on("owner", "owner")
                            .on("material", "material")
                            .select(invDataSet.getRowMeta().getFieldNames(), new String[] { "materialcategory" }).finish();
                } else {
                    invDataSet = invDataSet.leftJoin(materialCategoryHelper.getMaterialCategoryDataSet(true))
                            .on("material", "material")
                            .select(invDataSet.getRowMeta().getFieldNames(), new String[] { "materialcategory" }).finish();
                }
            }

        }

        dataSet = addBaseMaterialGroup(dataSet, materialGroupDs);
        invDataSet = addBaseMaterialGroup(invDataSet, materialGroupDs);

        // Both sets start empty and are filled as side effects: addTransceiverColumn puts in the
        // per-transceiver inventory fields, addCostTransciverColumn the cost-adjustment amount
        // fields. getCalGroupbyDs and addPrice later add more names to these same sets.
        Set<String> tsSumFields = new HashSet<>();
        Set<String> cAdjSumFields = new HashSet<>();
        invDataSet = addTransceiverColumn(invDataSet, tsSumFields);

        dataSet = addCostTransciverColumn(dataSet, cAdjSumFields);

        // Groups the cost side and derives the closing figures and prices; the inventory side is
        // grouped on the same keys apart from currencyid.
        DataSet calGroupByDs = getCalGroupByDs(dataSet, cAdjSumFields);
        DataSet invGroupByDs = getInvGroupByDs(invDataSet, tsSumFields);

        // With a left join every cost row is kept; inventory-only fields stay null where no
        // inventory group matches, which is why filterByAllZeroCondition tests the second-unit
        // fields against null.
        if (invGroupByDs != null) {
            // 左关联无匹配时 也就没有辅助单价、辅助数量了
            JoinDataSet calLJoinInvDs = calGroupByDs.join(invGroupByDs, JoinType.LEFT);

            // Join keys are the full grouping dimensions, the same keys getInvGroupByDs grouped
            // by, so each cost group meets at most one inventory group.
            List<String> groupDimf = getGroupDimf();
            for (String dimf : groupDimf) {
                calLJoinInvDs = calLJoinInvDs.on(dimf, dimf);
            }

            calGroupByDs = addPrice(tsSumFields, calGroupByDs, calLJoinInvDs);
        }
        // Display filters run in this order on detail rows only, before any subtotal exists, so
        // the subtotals sum just the rows that remain visible.
        calGroupByDs = filterByQtyCondition(calGroupByDs);
        calGroupByDs = filterByAmountCondition(calGroupByDs);
        calGroupByDs = noShowZeroInOut(calGroupByDs);
        calGroupByDs = filterByAllZeroCondition(calGroupByDs);

        // ordercol is 0 for detail rows; unionGroupDataSet sets it to 1 for subtotals and 2 for
        // the grand total, so sorting and the onlyShowSumRow filter can tell them apart.
        calGroupByDs = calGroupByDs.addField("0", "ordercol"); // ordercol是用于排序的 这里增加个字段用于后续union时候处理
        // 临时加field materialauxpty 用于unionmax分组时 用最大的物料取最大的辅助属性
        DataSet resultDs = calGroupByDs.addField("material", "materialauxpty").union(unionGroupDataSet(calGroupByDs, true));

        // With topSumRow the total row is unioned before sorting and ordercol sorts descending, so
        // sum rows come before detail rows that share the same group values.
        resultDs = topSumRow ? resultDs.union(unionGroupDataSet(calGroupByDs, false).addField("0", "materialauxpty")) : resultDs;
        // union out排序
        List<String> orders = new ArrayList<>(groupTypes.size() + 2);
        orders.addAll(groupTypes);
        orders.add(topSumRow ? "ordercol desc" : "ordercol");
        // Within each group the sort goes by ordercol and then by material number.
        orders.add("materialnum");
        resultDs = resultDs.orderBy(orders.toArray(new String[0]));

        // Without topSumRow the grand total is appended after sorting, which places it at the end.
        resultDs = topSumRow ? resultDs : resultDs.union(unionGroupDataSet(calGroupByDs, false).addField("0", "materialauxpty"));

        // 仅显示合计 根据ordercol过滤
        resultDs = onlyShowSumRow ? resultDs.filter("ordercol <> 0") : resultDs;
        return resultDs;
    }

    /**
     * Hides a row when every main figure is zero. The second-unit checks are added only when
     * displayqty2nd is set; that flag forces the inventory side to load, so the 2nd_qty fields
     * from addPrice exist, though they may be null after the left join.
     */
    private DataSet filterByAllZeroCondition(DataSet calGroupByDs) {
        if (!showAllZero) {// 隐藏全为0
            String filter = "bgn_qty <> 0 or bgn_amount <> 0 or rec_qty <> 0 or rec_amount <> 0 or sed_qty <> 0 or sed_amount <> 0 or end_qty <> 0 or end_amount <> 0 ";
            if (displayqty2nd) {
                filter += " or (bgn2nd_qty <> 0 and bgn2nd_qty <> null) or (rec2nd_qty <> 0 and rec2nd_qty <> null) or (sed2nd_qty <> 0 and sed2nd_qty <> null) or (end2nd_qty <> 0 and end2nd_qty <> null)";
            }
            calGroupByDs = calGroupByDs.filter(filter);
        }
        return calGroupByDs;
    }

    /**
     * Hides each dimension column, matched by dataIndex or by the basedata property it refers to,
     * whose field is not in groupTypes, then appends decimal column groups in a fixed order:
     * opening, overall receipt, each recs entry, overall issue, each sends entry, closing. It
     * reads state filled only by init, so it depends on query having run on the same instance.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> oldColumns = super.getColumns(columns);
        List<AbstractReportColumn> newColumns =new ArrayList<>(oldColumns.size());
        for (AbstractReportColumn abstractReportColumn : oldColumns) {
            ReportColumn column = (ReportColumn) abstractReportColumn;
            String columnName = column.createColumn().get("dataIndex").toString();
            boolean nonContainColumnName = groupTypes.indexOf(columnName) < 0;

            if (("owner".equals(columnName) || "owner".equals(column.getRefBasedataProp())) && nonContainColumnName) {
                column.setHide(true);
            } else if (("storageorg".equals(columnName) || "storageorg".equals(column.getRefBasedataProp())) && nonContainColumnName) {
                column.setHide(true);
            } else if (("warehs".equals(columnName) || "warehs".equals(column.getRefBasedataProp())) && nonContainColumnName) {
                column.setHide(true);
            } else if (("location".equals(columnName) || "location".equals(column.getRefBasedataProp())) && nonContainColumnName) {
                column.setHide(true);
            } else if ("lot".equals(columnName) && nonContainColumnName) {
                column.setHide(true);
            } else if ("auxpty".equals(columnName) && nonContainColumnName) {
                column.setHide(true);
            } else if ("project".equals(columnName) && nonContainColumnName) {
                column.setHide(true);
            } else if ("tracknumber".equals(columnName) && nonContainColumnName) {
                column.setHide(true);
            } else if ("eauxpty".equals(columnName) && nonContainColumnName) {
                column.setHide(true);
            } else if ("group".equals(columnName)) {
                column.setHide(notShowMaterialGroup);
            } else if ("unit2nd".equals(columnName) && !displayqty2nd) {
                column.setHide(true);
            } else if (("warehsgroup".equals(columnName) || "warehsgroup".equals(column.getRefBasedataProp())) && nonContainColumnName) {
                column.setHide(true);
            } else if (("materialcategory".equals(columnName) || "materialcategory".equals(column.getRefBasedataProp())) && nonContainColumnName) {
                column.setHide(true);
            }
            ((List)newColumns).add(column);
        }
        createDecimalColumn(newColumns, ResManager.loadKDString("期初", "SalesEstimateGroupQueryPlugin_1", "fi-cal-report", new Object[0]), "bgn");
        if (displayin) {
            createDecimalColumn(newColumns, ResManager.loadKDString("收入", "StockCostGatherRptQueryPlugin_8", "fi-cal-report", new Object[0]), "rec");
        }

        for (Map.Entry<String, String> entry : recs.entrySet()) {
            createDecimalColumn(newColumns, entry.getValue(), "rec" + entry.getKey());
        }
        if (displayout) {
            createDecimalColumn(newColumns, ResManager.loadKDString("发出", "StockCostGatherRptQueryPlugin_9", "fi-cal-report", new Object[0]), "sed");
        }
        for (Map.Entry<String, String> entry : sends.entrySet()) {
            createDecimalColumn(newColumns, entry.getValue(), "sed" + entry.getKey());
        }

        createDecimalColumn(newColumns, ResManager.loadKDString("期末", "StockCostGatherRptQueryPlugin_10", "fi-cal-report", new Object[0]), "end");
        return newColumns;
    }

    /**
     * Reads the filter into fields. Order matters: initRecAndSeds must run before
     * initCalBillRules, which calls notLoadBizBill on recs and sends. appendCommonGroupCols and
     * notShowMaterialGroup must be set before initRptDims, because it keeps only the dimensions
     * that getGroupDimf returns.
     */
    private void init(ReportQueryParam param) {
        filterInfo = param.getFilter();
        // Starts the storage-org list fresh, so addFormFilters and the adjustment queries see only
        // the orgs chosen for this run.
        this.invOrgIds = new ArrayList<>();
        initRecAndSeds();
        this.displayin = filterInfo.getBoolean("displayin");
        this.displayout = filterInfo.getBoolean("displayout");
        this.displayqty2nd = filterInfo.getBoolean("displayqty2nd");
        this.filter_costAccount = filterInfo.getDynamicObject("costaccount");
        // Requires a cost account in the filter; its primary key is cast to Long to fetch the
        // owners used when no owner is chosen.
        this.acctOwnerIds = AccountingSysHelper.getOwners((Long) filter_costAccount.getPkValue());

        this.filter_startdate = filterInfo.getDate("startdate");
        // Moves the end date to the end of that day, so a bookdate <= end comparison takes in the
        // whole last day.
        this.filter_enddate = DateUtils.getDayEndTime(filterInfo.getDate("enddate"));
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(filter_startdate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(filter_enddate);

        this.noShowZeroInOut = filterInfo.getBoolean("noshowzeroinout");
        this.showAllZero = filterInfo.getBoolean("showallzero");

        // 用户选择的报表维度
        this.groupType = filterInfo.getString("mulgrouptype");
        if (groupType == null) {
            groupType = "A";
        }
        appendCommonGroupCols();

        onlyShowSumRow = filterInfo.getBoolean("onlyshowsumrow");
        topSumRow = filterInfo.getBoolean("topsumrow");
        // Requires a local currency in the filter; its id becomes the currency of the sum rows.
        currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");

        // 高级过滤
        this.filter_owner = filterInfo.getDynamicObjectCollection("mulowner");
        filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        // Selected storage orgs become invOrgIds; addFormFilters and both adjustment queries
        // filter on them only when the list is non-empty.
        if (filter_storageOrg != null && filter_storageOrg.size() > 0) {
            for (DynamicObject info : filter_storageOrg) {
                invOrgIds.add((Long) info.getPkValue());
            }
        }
        //仓库分组
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        this.filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        this.filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        this.filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        this.filter_materialTo = filterInfo.getDynamicObject("materialto");
        this.filter_materialgroupfrom = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        this.filter_assistProperty = filterInfo.getDynamicObject("assist");
        this.filter_lot = filterInfo.getString("lotnumber");
        this.filter_project = filterInfo.getDynamicObjectCollection("mulproject");
        this.filter_trackNumber = filterInfo.getDynamicObjectCollection("multracknum");
        this.filter_invType = filterInfo.getDynamicObjectCollection("mulinvtype");
        this.filter_invStatus = filterInfo.getDynamicObjectCollection("mulinvstatus");

        // 显示条件
        this.qtyShowCondition = filterInfo.getString("qtyshowcondition");
        this.amountShowCondition = filterInfo.getString("amountshowcondition");

        materialgroupstandard = filterInfo.getDynamicObject(MATERIALGROUPSTANDARD);
        notShowMaterialGroup = materialgroupstandard == null && (filter_materialgroupfrom == null || filter_materialgroupfrom.size() < 1)
                && !hasGroup(groupType, "K");

        // 取数准备
        initRptDims();
        initCalBillRules();
        initRptDimCalBalDimMap();
        initRptDimCalRecordDimMap();
        initRptDimCalAdjDimMap();

        // Business types in this set are excluded from cost records and stock bills by "not in"
        // filters, and only when the set is non-empty.
        notUpdBalBizTypes = CommonSettingHelper.getNotUpdBalBizType();
        // 获取是否启用新期间余额
        isNewPeriodBal = (Boolean) DispatchServiceHelper.invokeBizService("scmc", "im", "InvBalanceService", "isNewPeriodBal");
        // 物料分类
        filter_mulMaterialCategory = filterInfo.getDynamicObjectCollection("mulmatcategory");
        // The category helper is built when a category filter exists or when grouping by category
        // ("L"): addFormFilters uses its material ids and query uses its category data set.
        if (filter_mulMaterialCategory != null || hasGroup(groupType, "L")) {
            DynamicObjectCollection costacconts = new DynamicObjectCollection();
            costacconts.add(filter_costAccount);
            materialCategoryHelper = new MaterialCategoryHelper(costacconts, filter_owner, filter_mulMaterialCategory);
        }

    }

    /**
     * Turns the chosen transceiver types into sub-columns. Transceiver "2" adds both a receipt and
     * an issue column, "0" a receipt only, "1" an issue only, each keyed by the row id as a
     * string. For example, id 123 with transceiver "2" gives field names rec123_* and sed123_*,
     * and 123 is added to recSedTypes.
     */
    private void initRecAndSeds() {
        DynamicObjectCollection receivers = filterInfo.getDynamicObjectCollection("showreceiver");
        // 追加收发信息
        if (receivers != null && receivers.size() != 0) {
            for (DynamicObject receiver : receivers) {
                String transceiver = receiver.getString("transceiver");
                String transceiverName = receiver.getString("name");
                String transceiverNumber = receiver.getString("id");
                if ("2".equals(transceiver)) {
                    String msg = String
                            .format(ResManager.loadKDString("%1$s入", "StockGatherRptQueryPlugin_52", "fi-cal-report", new Object[0]), transceiverName);
                    recs.put(transceiverNumber, msg);
                    String msg1 = String
                            .format(ResManager.loadKDString("%1$s出", "StockGatherRptQueryPlugin_53", "fi-cal-report", new Object[0]), transceiverName);
                    sends.put(transceiverNumber, msg1);
                } else if ("0".equals(transceiver)) {
                    recs.put(transceiverNumber, transceiverName);
                } else if ("1".equals(transceiver)) {
                    sends.put(transceiverNumber, transceiverName);
                }
                recSedTypes.add(receiver.getLong("id"));
            }
        }

        // Comma-separated special-bill codes. Each named case adds one column keyed by the entity
        // plus "0" for receipt or "1" for issue, and records the entity in recSpBills or
        // sedSpBills. addTransceiverColumn later matches that key against entityid + recorsed.
        String showspecialbill = filterInfo.getString("showspecialbill");
        if (showspecialbill != null && !showspecialbill.trim().equals("")) {
            String[] specialbills = showspecialbill.trim().split(",");
            MulComboProp showSpecialBillProp = (MulComboProp) EntityMetadataCache.getDataEntityType("cal_stockcostgatherrpt").findProperty("showspecialbill");
            for (String specialbill : specialbills) {
                switch (specialbill) {
                    case "transrec":
                        recs.put("im_adjustbill0", ResManager.loadKDString("形态转换入", "StockCostGatherRptQueryPlugin_0", "fi-cal-report", new Object[0]));
                        recSpBills.add("im_adjustbill");
                        break;
                    case "transsend":
                        sends.put("im_adjustbill1", ResManager.loadKDString("形态转换出", "StockCostGatherRptQueryPlugin_1", "fi-cal-report", new Object[0]));
                        sedSpBills.add("im_adjustbill");
                        break;
                    case "assembbillrec":
                        recs.put("im_assembbill0", ResManager.loadKDString("组装后", "StockCostGatherRptQueryPlugin_2", "fi-cal-report", new Object[0]));
                        recSpBills.add("im_assembbill");
                        break;
                    case "assembbillsend":
                        sends.put("im_assembbill1", ResManager.loadKDString("组装前", "StockCostGatherRptQueryPlugin_3", "fi-cal-report", new Object[0]));
                        sedSpBills.add("im_assembbill");
                        break;
                    case "locationtransferbillrec":
                        recs.put("im_locationtransfer0", ResManager.loadKDString("仓位移动调入", "StockCostGatherRptQueryPlugin_4", "fi-cal-report",
                                new Object[0]));
                        recSpBills.add("im_locationtransfer");
                        break;
                    case "locationtransferbillsend":
                        sends.put("im_locationtransfer1", ResManager.loadKDString("仓位移动调出", "StockCostGatherRptQueryPlugin_5", "fi-cal-report",
                                new Object[0]));
                        sedSpBills.add("im_locationtransfer");
                        break;
                    case "costadjustbillrec":
                        recs.put("cal_costadjustbill0", ResManager.loadKDString("成本调整入", "StockCostGatherRptQueryPlugin_11", "fi-cal-report", new Object[0]));
                        recSpBills.add("cal_costadjustbill");
                        break;
                    case "costadjustbillsed":
                        sends.put("cal_costadjustbill1", ResManager.loadKDString("成本调整出", "StockCostGatherRptQueryPlugin_12", "fi-cal-report", new Object[0]));
                        sedSpBills.add("cal_costadjustbill");
                        break;
                    // For other codes the suffix decides the side, and the caption comes from the
                    // combo item. For example, "abc_billrec" gives key "abc_bill0" and entity
                    // "abc_bill"; "abc_billsend" gives key "abc_bill1". replace acts on every
                    // occurrence of the suffix text, not only at the end.
                    default:
                        if (specialbill.endsWith("rec")) {
                            recs.put(specialbill.replace("rec", "0"), showSpecialBillProp.getItemByName(specialbill));
                            recSpBills.add(specialbill.replace("rec", ""));
                        } else if (specialbill.endsWith("sed") || specialbill.endsWith("send")) {
                            sends.put(specialbill.replace("sed", "1").replace("send", "1"), showSpecialBillProp.getItemByName(specialbill));
                            sedSpBills.add(specialbill.replace("sed", "").replace("send", ""));
                        }
                        break;
                }
            }
        }

    }

    /**
     * Copies the inventory sums (per-transceiver columns, assist unit and the four second-unit
     * quantities) onto the cost rows through the left join, then works out the second-unit and
     * per-transceiver prices. Example: rec_amount 300 with rec2nd_qty 10 gives rec2nd_price 30; a
     * zero quantity gives 0.
     */
    private DataSet addPrice(Set<String> tsSumFields, DataSet calGroupByDs, JoinDataSet calLJoinInvDs) {
        // These names are appended to tsSumFields only after getInvGroupByDs has summed that set,
        // so here it serves as the select list of the right side; a null assist unit becomes 0.
        tsSumFields.addAll(Arrays.asList("case when unit2nd is null then 0 else unit2nd end as unit2nd", "bgn2nd_qty", "end2nd_qty", "rec2nd_qty",
                "sed2nd_qty"));
        calGroupByDs = calLJoinInvDs.select(calGroupByDs.getRowMeta().getFieldNames(), tsSumFields.toArray(new String[0])).finish();

        List<String> allColumns = new ArrayList<>(Arrays.asList(calGroupByDs.getRowMeta().getFieldNames()));
        allColumns.add("case when bgn2nd_qty = 0 then 0 else bgn_amount/bgn2nd_qty end as bgn2nd_price");
        allColumns.add("case when end2nd_qty = 0 then 0 else end_amount/end2nd_qty end as end2nd_price");
        allColumns.add("case when rec2nd_qty = 0 then 0 else rec_amount/rec2nd_qty end as rec2nd_price");
        allColumns.add("case when sed2nd_qty = 0 then 0 else sed_amount/sed2nd_qty end as sed2nd_price");

        // Cost-adjustment keys are skipped: they carry amounts only, with no quantity to divide
        // by.
        for (String rec : recs.keySet()) {
            if (rec.equals("cal_costadjustbill0")) {
                continue;
            }
            allColumns.add("case when rec" + rec + "_qty = 0 then 0 else rec" + rec + "_amount/rec" + rec + "_qty end as rec" + rec + "_price");
            allColumns.add("case when rec" + rec + "2nd_qty = 0 then 0 else rec" + rec + "_amount/rec" + rec + "2nd_qty end as rec" + rec + "2nd_price");
        }
        for (String sed : sends.keySet()) {
            if (sed.equals("cal_costadjustbill1")) {
                continue;
            }
            allColumns.add("case when sed" + sed + "_qty = 0 then 0 else sed" + sed + "_amount/sed" + sed + "_qty end as sed" + sed + "_price");
            allColumns.add("case when sed" + sed + "2nd_qty = 0 then 0 else sed" + sed + "_amount/sed" + sed + "2nd_qty end as sed" + sed + "2nd_price");
        }
        calGroupByDs = calGroupByDs.select(allColumns.toArray(new String[0]));

        return calGroupByDs;

    }

    /**
     * Builds the sum rows. With subTotal it groups by groupTypes, one row per group; otherwise
     * there are no keys and it yields one grand-total row. Quantity and amount fields are summed,
     * prices are recomputed from the summed figures, material number becomes the caption, and
     * other fields become blanks, zeros or constants unless they are grouping keys of a subtotal.
     */
    private DataSet unionGroupDataSet(DataSet dataSet, boolean subTotal) {
        String[] groups = subTotal ? groupTypes.toArray(new String[0]) : new String[0];
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(groups);

        List<String> fields = new ArrayList<>(32);
        for (Field field : dataSet.getRowMeta().getFields()) {

            String alia = field.getAlias();
            // Field kinds are tested by name: any alias containing "qty" or "amount" is summed,
            // and the checks below see only the rest.
            if (alia.contains("qty") || alia.contains("amount")) {
                groupbyDataSet.sum(alia);
            } else if (alia.contains("price")) {
                // Price alias to its quantity and amount: "rec123_price" uses rec123_qty and
                // rec123_amount, and "end2nd_price" divides end_amount by end2nd_qty, because the
                // second-unit price uses the main amount.
                String aliaPre = alia.substring(0, alia.lastIndexOf("_"));
                String qtyf = aliaPre + "_qty";
                alia = "case when " + qtyf + " = 0 then 0 else " + aliaPre.replace("2nd", "") + "_amount/" + qtyf + " end as " + alia;
            } else if (alia.equals("materialnum")) {
                String totalName;
                if (subTotal) {
                    totalName = ResManager.loadKDString("小计", "StockGatherRptQueryPlugin_29", "fi-cal-report", new Object[0]);
                } else {
                    totalName = ResManager.loadKDString("总计", "StockGatherRptQueryPlugin_32", "fi-cal-report", new Object[0]);
                }
                alia = "'" + totalName + "' as " + alia;
            } else if (field.getDataType() instanceof StringType) {
                // String fields that are not grouping keys of this row become a single blank, so
                // they do not show a value from one of the group's rows.
                if (!subTotal || groupTypes.indexOf(alia) < 0) {
                    alia = "' ' as " + alia;
                }
            } else if (alia.equals("ordercol")) {
                alia = (subTotal ? "1" : "2") + " as " + alia;// 小计为1，总计为2，用于排序
            } else if (alia.equals("currencyid")) {
                alia = currencyId + " as " + alia;
            } else if (!subTotal || groupTypes.indexOf(alia) < 0) {
                alia = "0 as " + alia;
            }
            fields.add(alia);
        }
        DataSet groupByDs = null;
        // Subtotals also take the largest material of the group as materialauxpty; query adds that
        // field as a constant 0 to the grand total.
        if (subTotal) {
            fields.add("materialauxpty");
            groupByDs = groupbyDataSet.max("material", "materialauxpty").finish().select(fields.toArray(new String[0]));
        } else {
            groupByDs = groupbyDataSet.finish().select(fields.toArray(new String[0]));
        }

        return groupByDs;
    }

    /**
     * Balance filters start with the cost account and then take the user's dimension filters,
     * translated into balance field names.
     */
    private List<QFilter> getCalBalFilter() {
        List<QFilter> baseFilters = new ArrayList<>(16);

        QFilter filter = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
        baseFilters.add(filter);
        addFormFilters(rptDimCalBalDimMap, baseFilters);
        return baseFilters;
    }

    /**
     * Builds cost rows for opening balance plus movements. The balance row valid just before the
     * start date's accounting period is taken, and all cost records and adjustments from that
     * period's begin date to the end date are read. Those dated up to the day before the start
     * date are folded into the opening figures; later ones are appended as movements.
     */
    private DataSet getCalDataSet() {
        // 期初余额表
        List<QFilter> balFilter = getCalBalFilter();
        //核算会计平台日历期间 如果为空 代表默认日历期间
        DynamicObject periodDyc = getYearPeriodByDate(filter_costAccount.getPkValue(), filter_startdate);
        // Period code is periodyear * 100 + periodnumber, for example period 7 of year Y gives
        // Y*100 + 7. When no period is found the code is 1 and periodBeginDate is null, so the
        // record queries have no lower date bound.
        int yearPeriod = periodDyc == null ? 1 : periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
        Date periodBeginDate = periodDyc == null ? null : periodDyc.getDate("begindate");
        // period < code <= endperiod selects balance rows whose validity covers the period just
        // before the one holding the start date.
        QFilter periodf = new QFilter("period", "<", yearPeriod);
        periodf.and(new QFilter("endperiod", ">=", yearPeriod));
        balFilter.add(periodf);

        DataSet calDs;
        // In the new balance model, cal_bal rows are grouped by the dimension fields, taking the
        // max quantity and the summed actual cost, and then selected into the same layout that the
        // old model reads directly from cal_balance.
        if (isNewBalance) {
            // -------new 从期初余额表
            String moreFields = ",warehouse.group,baseunit,material.number,currency,"
                    + "baseqty_bal as periodendqty,actualcost_bal as periodendactualcost";
            String select = CalBalanceModelHelper.getDimFields(true) + moreFields;
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) + ",warehouse.group,baseunit,material.number,currency").split(",");

            calDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", select,
                    balFilter.toArray(new QFilter[0]), null);

            calDs = calDs.groupBy(groupSelect).max("periodendqty").sum("periodendactualcost").finish();
            calDs = calDs.select(getBalSelectFields());

        } else {
            // ------old 从期初余额表
            calDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", getBalSelectFields(), balFilter.toArray(new QFilter[0]),
                    null);

        }

        // 取得开始日期前一天的记账单 相加
        Date startDateLastTime = getPreDay(filter_startdate);

        DataSet recRecordDs = getCalRecOrSedRecordDs(periodBeginDate, filter_enddate, true);
        DataSet sedRecordDs = getCalRecOrSedRecordDs(periodBeginDate, filter_enddate, false);

        //增加一个dsf供 库存余额用 库存余额需要根据记账单id来取金额
        this.calRecordDsf = recRecordDs.union(sedRecordDs).select("entityid, entryid, recorsed, rec_amount, sed_amount");

        // Only the date part of bookdate is compared, so every record on the day before the start
        // date counts as earlier.
        calDs = calDs.union(recRecordDs.filter("date(year(bookdate),month(bookdate),day(bookdate)) <= " + getStrToDate(startDateLastTime))
                .removeFields("bookdate"));
        calDs = calDs.union(sedRecordDs.filter("date(year(bookdate),month(bookdate),day(bookdate)) <= " + getStrToDate(startDateLastTime))
                .removeFields("bookdate"));

        // 当出入库筛选不包含多出入库筛选的特定单据，则成本调整和标准成本差异调整单不进入计算
        DataSet recAdjDs = null;
        // In restricted mode, adjustment bills are read only when cost adjustment or standard cost
        // difference was requested as a special bill on that side; otherwise they are always
        // included.
        boolean showRecSedTypeOrSpBills = showRecSedTypeOrSpBills();
        boolean showCostAdjBillRecSp = showRecSedTypeOrSpBills && recSpBills.contains("cal_costadjustbill");
        boolean showCostStdDiffAdjBillRecSp = showRecSedTypeOrSpBills && recSpBills.contains("cal_stdcostdiffbill");

        if (!showRecSedTypeOrSpBills || showCostAdjBillRecSp || showCostStdDiffAdjBillRecSp) {
            // 调入成本调整
            recAdjDs = getCalRecOrSedAdjDs(periodBeginDate, filter_enddate, true, false);
            // 调入标准成本差异调整
            DataSet stdDiffAdjDs = getCalRecOrSedStdDiffAdjDs(periodBeginDate, filter_enddate, true, true);
            recAdjDs = recAdjDs.union(stdDiffAdjDs);
            calDs = calDs.union(recAdjDs.filter("date(year(bookdate),month(bookdate),day(bookdate)) <= " + getStrToDate(startDateLastTime))
                    .removeFields("bookdate"));
        }

        DataSet sedAdjDs = null;
        boolean showCostAdjBillSedSp = showRecSedTypeOrSpBills && sedSpBills.contains("cal_costadjustbill");
        boolean showCostStdDiffAdjBillSedSp = showRecSedTypeOrSpBills && sedSpBills.contains("cal_stdcostdiffbill");
        if (!showRecSedTypeOrSpBills || showCostAdjBillSedSp || showCostStdDiffAdjBillSedSp) {
            // 发出成本调整
            sedAdjDs = getCalRecOrSedAdjDs(periodBeginDate, filter_enddate, false, false);
            // 发出标准成本差异调整
            DataSet stdDiffAdjDs = getCalRecOrSedStdDiffAdjDs(periodBeginDate, filter_enddate, false, true);
            sedAdjDs = sedAdjDs.union(stdDiffAdjDs);
            calDs = calDs.union(sedAdjDs.filter("date(year(bookdate),month(bookdate),day(bookdate)) <= " + getStrToDate(startDateLastTime))
                    .removeFields("bookdate"));
        }
        // 可以认为是期初
        // 期初余额表 增加 前一天记账单差额 count(bgn_qty / bgn_amount） + 上期收入(rec_qty / rec_amount） - 上期发出(sed_qty/sed_amount)
        List<String> fields = new ArrayList<>(32);
        for (Field field : calDs.getRowMeta().getFields()) {

            // 前期收发并入期初，其余数值列置0
            String alia = field.getAlias();
            if (alia.equals("bgn_qty")) {
                alia = "bgn_qty + rec_qty - sed_qty as bgn_qty";
            } else if (alia.equals("bgn_amount")) {
                alia = "bgn_amount + rec_amount - sed_amount as bgn_amount";
            } else if (field.getDataType() instanceof BigDecimalType) {
                alia = "0 as " + alia;
            }
            fields.add(alia);
        }
        calDs = calDs.select(fields.toArray(new String[0]));

        Date startDateStartTime = getPreDay(filter_startdate);

        // Movements on or after the start date are appended unchanged as receipt and issue rows.
        calDs = calDs
                .union(recRecordDs.filter("date(year(bookdate),month(bookdate),day(bookdate)) > " + getStrToDate(startDateStartTime))
                        .removeFields("bookdate"));
        if (recAdjDs != null) {
            calDs = calDs.union(recAdjDs.filter("date(year(bookdate),month(bookdate),day(bookdate)) > " + getStrToDate(startDateStartTime))
                    .removeFields("bookdate"));
        }
        calDs = calDs.union(sedRecordDs.filter("date(year(bookdate),month(bookdate),day(bookdate)) > " + getStrToDate(startDateStartTime))
                .removeFields("bookdate"));
        if (sedAdjDs != null) {
            calDs = calDs.union(sedAdjDs.filter("date(year(bookdate),month(bookdate),day(bookdate)) > " + getStrToDate(startDateStartTime))
                    .removeFields("bookdate"));
        }

        return calDs;
    }

    /**
     * 获取指定日期的前一天
     *
     * @param startDate
     * @return
     */
    private static Date getPreDay(Date startDate) {
        // Shifts the date by one calendar day and keeps the time of day; callers compare only the
        // date part.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

    /**
     * Sums the cost rows by the grouping keys plus currency, then derives closing = opening +
     * receipts - issues, and the prices, with a zero-quantity guard. Example: opening 115,
     * receipts 30, issues 45 gives a closing of 100; a closing amount of 2000 then gives end_price
     * 20.
     */
    private DataSet getCalGroupByDs(DataSet calDs, Set<String> cAdjSumFields) {
        List<String> endFields = new ArrayList<>(32);
        DataSet calGroupbyDs = getCalGroupbyDs(calDs, cAdjSumFields);
        for (Field field : calGroupbyDs.getRowMeta().getFields()) {
            String alia = field.getAlias();
            if (alia.equals("end_qty")) {
                alia = "bgn_qty + rec_qty - sed_qty as end_qty";
            } else if (alia.equals("end_amount")) {
                alia = "bgn_amount + rec_amount - sed_amount as end_amount";
            }
            endFields.add(alia);
        }
        endFields.add("case when bgn_qty = 0 then 0 else bgn_amount/bgn_qty end as bgn_price");
        endFields.add("case when rec_qty = 0 then 0 else rec_amount/rec_qty end as rec_price");
        endFields.add("case when sed_qty = 0 then 0 else sed_amount/sed_qty end as sed_price");
        calDs = calGroupbyDs.select(endFields.toArray(new String[0]));
        // end_price is added in a second step because it uses end_qty, which is computed only by
        // the select above.
        calDs = calDs.addField("case when end_qty = 0 then 0 else end_amount/end_qty end", "end_price");
        return calDs;
    }

    // 无需取出入库单时返回null
    private DataSet getInvDataSet() {
        // Inventory side: the month's opening balance plus receipt and issue bill lines, all
        // loaded together. Lines before the start date fold into opening quantities with zero
        // amounts. Later lines take their amounts from the matching cost records in calRecordDsf,
        // so getCalDataSet must already have run.
        if (notLoadBizBill()) {
            return null;
        }
        // 库存期初余额
        DataSet invBalDs = getInvBgnQtyDataSet();
        // 收入数
        List<OrmInput> billsIO = getInvRecQtyDataSet();
        // 发出数
        List<OrmInput> sedBillsIO = getInvSedQtyDataSet();
        // Receipt inputs come first and issue inputs follow; each carries a row layout built from
        // its own side's first rule.
        billsIO.addAll(sedBillsIO);
        Algo algo = Algo.create(this.getClass().getName());
        DataSet allBillDs = algo.createDataSet(billsIO.toArray(new OrmInput[billsIO.size()]));

        String lessStartDatef = "date(year(bookdate),month(bookdate),day(bookdate)) <= " + getStrToDate(getPreDay(filter_startdate));

        DataSet invBillsDs = allBillDs.filter(lessStartDatef).removeFields("bookdate");

        invBalDs = invBalDs.union(invBillsDs);

        List<String> fields = new ArrayList<>(32);
        for (Field field : invBalDs.getRowMeta().getFields()) {
            // 开始日期前的收发并入期初
            String alia = field.getAlias();
            // Opening quantities absorb earlier movements, as on the cost side; amounts and all
            // other decimal fields become 0, because opening cost comes only from the cost side.
            if (alia.equals("bgn_qty")) {
                alia = "bgn_qty + rec_qty - sed_qty as bgn_qty";
            } else if (alia.equals("bgn2nd_qty")) {
                alia = "bgn2nd_qty + rec2nd_qty - sed2nd_qty as bgn2nd_qty";
            } else if (field.getDataType() instanceof BigDecimalType) {
                alia = "0 as " + alia;
            }
            fields.add(alia);
        }
        invBalDs = invBalDs.select(fields.toArray(new String[0]));

        Date dayStartTime = getPreDay(filter_startdate);

        String largeStartTimef = "date(year(bookdate),month(bookdate),day(bookdate)) > " + getStrToDate(dayStartTime);

        String[] fieldNames = allBillDs.getRowMeta().getFieldNames();

        List<String> invFieldNames = new ArrayList<>(Arrays.asList(fieldNames));
        // The bill lines carry zero amounts, so those fields are dropped and taken from the joined
        // cost records instead.
        invFieldNames.remove("rec_amount");
        invFieldNames.remove("sed_amount");
        fieldNames = invFieldNames.toArray(new String[0]);
        DataSet invBillRealDs = allBillDs.filter(largeStartTimef).join(calRecordDsf).on("entityid", "entityid").on("entryid", "entryid")
                .on("recorsed", "recorsed").select(fieldNames, new String[] { "rec_amount", "sed_amount" }).finish().removeFields("bookdate");
        invBalDs = invBalDs.union(invBillRealDs);

        return invBalDs;
    }

    /**
     * Groups the inventory rows by the same keys the cost side uses, except currencyid, so the two
     * can be joined. It sums the base quantities and the per-transceiver fields already in
     * tsSumFields, keeps the largest assist unit, and derives closing quantities as opening +
     * receipts - issues.
     */
    private DataSet getInvGroupByDs(DataSet invBalDs, Set<String> tsSumFields) {
        if (invBalDs == null) {
            return null;
        }
        List<String> sumFields = new ArrayList<>(Arrays.asList("bgn_qty", "bgn2nd_qty", "end_qty", "end2nd_qty", "rec_qty", "rec2nd_qty", "sed_qty",
                "sed2nd_qty"));
        sumFields.addAll(tsSumFields);
        List<String> groupDimf = getGroupDimf();
        GroupbyDataSet invGroupDs = invBalDs.groupBy(groupDimf.toArray(new String[0]));
        for (String item : sumFields) {
            invGroupDs = invGroupDs.sum(item);
        }
        invGroupDs = invGroupDs.max("unit2nd");

        List<String> endFields = new ArrayList<>(32);
        DataSet invGroupFinishDs = invGroupDs.finish();
        for (Field field : invGroupFinishDs.getRowMeta().getFields()) {

            String alia = field.getAlias();
            if (alia.equals("end_qty")) {
                alia = "bgn_qty + rec_qty - sed_qty as end_qty";
            } else if (alia.equals("end2nd_qty")) {
                alia = "bgn2nd_qty + rec2nd_qty - sed2nd_qty as end2nd_qty";
            }
            endFields.add(alia);
        }

        invBalDs = invGroupFinishDs.select(endFields.toArray(new String[endFields.size()]));

        return invBalDs;
    }

    /**
     * 发出单据取数
     *
     * @return
     */
    private List<OrmInput> getInvSedQtyDataSet() {
        // Builds one query input per issue bill rule. Each select starts with the report
        // dimensions and ends with a fixed tail of quantities, keys and bookdate.
        List<OrmInput> billsIO = new ArrayList<>(outCalBillRuleMap.size());
        RowMeta rowMeta = null;
        for (Map.Entry<String, List<CalBillRule>> item : outCalBillRuleMap.entrySet()) {
            for (CalBillRule outCalBillRule : item.getValue()) {
                StringBuilder sb = new StringBuilder();

                // 计算的出入库单字段 -> 对应的出入库单字段
                Map<String, String> outCalBizFieldMap = outCalBillRule.getCalBizFieldMap();
                appendBizBillDim(outCalBizFieldMap, sb);

                String baseUnit = outCalBizFieldMap.get("baseunit");

                // The assist unit and assist quantity paths are derived by renaming the base
                // field, for example "billentry.baseunit" becomes "billentry.unit2nd".
                sb.append(baseUnit.replace("baseunit", "unit2nd")).append(" as unit2nd,");
                sb.append("0 as bgn_qty,0 as bgn2nd_qty,0 as end_qty, 0 as end2nd_qty,");
                sb.append("0 as rec_qty,0 as rec2nd_qty,");

                String baseQty = outCalBizFieldMap.get("baseqty");
                sb.append(baseQty).append(" as sed_qty,");
                sb.append(baseQty.replace("baseqty", "qtyunit2nd")).append(" as sed2nd_qty,");

                sb.append("'").append(item.getKey()).append("' as entityid,");
                // The entry id path is the material path with ".masterid" removed and its last
                // segment cut, so "billentry.material.masterid" gives "billentry"; its value
                // matches entry.bizbillentryid in cost records.
                String material = outCalBizFieldMap.get("material").replace(".masterid", "");
                sb.append(material, 0, material.lastIndexOf(".")).append(" as entryid,");
                String invscheme = outCalBizFieldMap.get("invscheme");
                // tstype holds the transceiver type as text so addTransceiverColumn can compare it
                // with the recs and sends keys; bills without an inventory scheme get a blank.
                invscheme = invscheme == null ? "' '" : "to_char(" + invscheme + ".transceivertype)";
                sb.append(invscheme).append(" as tstype,'1' as recorsed,0 as rec_amount,0 as sed_amount,");
                String bizTimeField = outCalBizFieldMap.get("bookdate");

                sb.append(bizTimeField).append(" as bookdate");

                // The row layout comes from an empty query (1!=1) on the first rule and is reused
                // for every later input, so all inputs share one layout.
                if (rowMeta == null) {
                    DataSet billRecDs = QueryServiceHelper.queryDataSet(StockCostGatherRptQueryPlugin.class + "getInvRecQtyDataSet", item.getKey(),
                            sb.toString(), new QFilter[] { QFilter.of("1!=1") }, null);
                    rowMeta = billRecDs.getRowMeta();
                }
                List<QFilter> filters = getInvBaseFilter(outCalBizFieldMap);
                filters.addAll(outCalBillRule.getBillFilters());
                if (item.getKey().contains("im_mdc_")) {
                    // 兼容新版单据类型拆分为单据形态模型 模型标识名称固定为billtype
                    filters.add(new QFilter("billtype.billformid.number", "=", item.getKey()));
                }
                // '显示特定单据选择了多出入库单时，不过滤收发类型 执行特定单据过滤
                if (showRecSedTypeOrSpBills()) {
                    if (SPBILLS.contains(item.getKey())) {
                        if (sedSpBills.contains(item.getKey())) {
                            // do nothing
                        } else {
                            continue;
                        }
                    } else {
                        QFilter recSedTypef = new QFilter("invscheme.transceivertype", "in", recSedTypes);
                        filters.add(recSedTypef);
                    }
                }
                filters.add(new QFilter("billstatus", "=", "C"));
                OrmInput billIO = new OrmInput(this.getClass().getName() + item.getKey(), item.getKey(), sb.toString(), filters.toArray(new QFilter[0]),
                        rowMeta);
                billsIO.add(billIO);
            }
        }
        return billsIO;
    }

    /**
     * 期初余额表
     *
     * @return
     */
    private DataSet getInvBgnQtyDataSet() {
        // Reads the inventory balance in force just before the start date's calendar month;
        // getInvBaseFilter starts bill reading at the first day of that same month, so the two
        // join up.
        List<QFilter> baseFilters = new ArrayList<>(16);
        String selectFields = getInvBalanceSelector();

        // Only the old balance entity needs the balancetype filter; the new period balance entity
        // is queried without it.
        if (!isNewPeriodBal) {
            QFilter filter = new QFilter("balancetype", "=", "2");
            baseFilters.add(filter);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(filter_startdate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Calendar month code year * 100 + month, for example month 3 of year Y gives Y*100 + 3;
        // Calendar months count from 0, hence the + 1.
        int period = year * 100 + month;
        QFilter periodf = new QFilter("period", "<", period);
        periodf.and(new QFilter("endperiod", ">=", period));

        addFormFilters(rptDimInvBalDimMap, baseFilters);

        baseFilters.add(periodf);

        String entityName = "im_invbalance";
        if (isNewPeriodBal) {
            entityName = "im_cal_periodbalance";
        }

        DataSet invBalDs = QueryServiceHelper.queryDataSet(StockCostGatherRptQueryPlugin.class + "getInvBalanceDataSet", entityName, selectFields,
                baseFilters.toArray(new QFilter[0]), null);

        return invBalDs;
    }

    /**
     * 收入单据取数
     *
     * @return
     */
    private List<OrmInput> getInvRecQtyDataSet() {

        // Same as the issue-side builder, but quantities land in rec_qty and rec2nd_qty and
        // recorsed is '0'.
        List<OrmInput> billsIO = new ArrayList<>(inCalBillRuleMap.size());
        RowMeta rowMeta = null;
        for (Map.Entry<String, List<CalBillRule>> item : inCalBillRuleMap.entrySet()) {
            for (CalBillRule inCalBillRule : item.getValue()) {
                StringBuilder sb = new StringBuilder();

                //计算的出入库单字段 -> 对应的出入库单字段
                Map<String, String> inCalBizFieldMap = inCalBillRule.getCalBizFieldMap();
                appendBizBillDim(inCalBizFieldMap, sb);

                String baseUnit = inCalBizFieldMap.get("baseunit");
                sb.append(baseUnit.replace("baseunit", "unit2nd")).append(" as unit2nd,");
                sb.append("0 as bgn_qty,0 as bgn2nd_qty,0 as end_qty, 0 as end2nd_qty,");

                String baseQty = inCalBizFieldMap.get("baseqty");
                sb.append(baseQty).append(" as rec_qty,");
                sb.append(baseQty.replace("baseqty", "qtyunit2nd")).append(" as rec2nd_qty,");
                sb.append("0 as sed_qty, 0 as sed2nd_qty,");

                sb.append("'").append(item.getKey()).append("' as entityid,");
                String material = inCalBizFieldMap.get("material").replace(".masterid", "");
                sb.append(material, 0, material.lastIndexOf(".")).append(" as entryid,");
                String invscheme = inCalBizFieldMap.get("invscheme");
                invscheme = invscheme == null ? "' '" : "to_char(" + invscheme + ".transceivertype)";
                sb.append(invscheme).append(" as tstype,'0' as recorsed,0 as rec_amount,0 as sed_amount,");
                String bizTimeField = inCalBizFieldMap.get("bookdate");
                sb.append(bizTimeField).append(" as bookdate");

                if (rowMeta == null) {
                    DataSet billRecDs = QueryServiceHelper.queryDataSet(StockCostGatherRptQueryPlugin.class + "getInvRecQtyDataSet", item.getKey(),
                            sb.toString(), new QFilter[] { QFilter.of("1!=1") }, null);
                    rowMeta = billRecDs.getRowMeta();
                    // The issue fields are literal zeros in this select, so the shared layout
                    // declares them as decimals to match the issue bills' real quantity fields.
                    rowMeta.getField("sed2nd_qty").setDataType(DataType.BigDecimalType);
                    rowMeta.getField("sed_qty").setDataType(DataType.BigDecimalType);
                }

                List<QFilter> filters = getInvBaseFilter(inCalBizFieldMap);
                filters.addAll(inCalBillRule.getBillFilters());
                if (item.getKey().contains("im_mdc_")) {
                    // 兼容新版单据类型拆分为单据形态模型 模型标识名称固定为billtype
                    filters.add(new QFilter("billtype.billformid.number", "=", item.getKey()));
                }
                // 执行收发类型过滤
                // '显示特定单据选择了多出入库单时，不过滤收发类型 执行特定单据过滤
                if (showRecSedTypeOrSpBills()) {
                    if (SPBILLS.contains(item.getKey())) {
                        if (recSpBills.contains(item.getKey())) {
                            // do nothing
                        } else {
                            continue;
                        }
                    } else {
                        QFilter recSedTypef = new QFilter("invscheme.transceivertype", "in", recSedTypes);
                        filters.add(recSedTypef);
                    }
                }
                filters.add(new QFilter("billstatus", "=", "C"));
                OrmInput billIO = new OrmInput(this.getClass().getName() + item.getKey(), item.getKey(), sb.toString(), filters.toArray(new QFilter[0]),
                        rowMeta);
                billsIO.add(billIO);

            }
        }
        return billsIO;
    }

    /**
     * 获取库存余额表取数字段语句
     *
     * @return
     */
    private String getInvBalanceSelector() {
        // Builds the inventory balance select in rptDims order so it lines up with the bill
        // selects it is unioned with. Material number is emitted right after material, and
        // warehouse group is read through the warehouse field. The closing quantities of the
        // previous period become the opening, and transceiver and amount fields are placeholders.
        StringBuilder sb = new StringBuilder();
        for (String dim : rptDims) {
            if ("materialnum".equals(dim)) { // 这个维度库存余额表无法取
                continue;
            }
            if ("warehsgroup".equals(dim)) {
                sb.append(rptDimInvBalDimMap.get("warehs")).append(".group as ").append("warehsgroup").append(",");
                continue;
            }
            sb.append(rptDimInvBalDimMap.get(dim)).append(" as ").append(dim).append(",");
            if ("material".equals(dim)) {
                sb.append(rptDimInvBalDimMap.get(dim)).append(".number as materialnum").append(",");
            }

        }
        sb.append("unit2nd,");
        // The two balance models store the same figures under different field names.
        if (isNewPeriodBal) {
            sb.append(
                    "baseqty_bal as bgn_qty,qty2nd_bal as bgn2nd_qty,0 as end_qty, 0 as end2nd_qty,");
        } else {
            sb.append(
                    "endbaseqty as bgn_qty,endqty2nd as bgn2nd_qty,0 as end_qty, 0 as end2nd_qty,");
        }
        sb.append("0 as rec_qty,0 as rec2nd_qty,0 as sed_qty, 0 as sed2nd_qty,");
        sb.append("' ' as entityid,0 as entryid,' ' as tstype,' ' as recorsed,0 as rec_amount, 0 as sed_amount");

        return sb.toString();
    }

    /**
     * Adds the base figures to the caller's set, so cAdjSumFields ends up holding every summed
     * field, and groups by the report dimensions plus currencyid, keeping separate currencies
     * apart.
     */
    private DataSet getCalGroupbyDs(DataSet calDs, Set<String> sumFields) {
        sumFields.addAll(Arrays.asList("bgn_qty", "bgn_amount", "end_qty", "end_amount", "rec_qty", "rec_amount", "sed_qty", "sed_amount"));
        List<String> groupDimf = getGroupDimf();
        groupDimf.add("currencyid");
        GroupbyDataSet calBgnGroupDs = calDs.groupBy(groupDimf.toArray(new String[0]));
        for (String item : sumFields) {
            calBgnGroupDs = calBgnGroupDs.sum(item);
        }
        return calBgnGroupDs.finish();
    }

    /**
     * 获取分组字段
     *
     * @return
     */
    private List<String> getGroupDimf() {
        // Returns a new list on each call because callers add to it. Example: groupType "E" with
        // groups hidden gives material, materialnum, baseunit, storageorg, warehs.
        List<String> groups = new ArrayList<>(Arrays.asList("material", "materialnum", "baseunit"));
        groups.addAll(groupTypes);
        if (!notShowMaterialGroup && !groups.contains("group")) {
            groups.add("group");
        }
        return groups;
    }

    /**
     * 根据核算会计平台的周期类型 和指定日期 获取期间
     *
     * @param costAccountId
     * @param date
     * @return
     */
    private DynamicObject getYearPeriodByDate(Object costAccountId, Date date) {
        // Returns null when the cost account is not found or no non-adjustment period of its
        // period type covers the date; the caller then falls back to period code 1.
        DynamicObject periodDyc = null;
        QFilter filter = new QFilter("id", "=", costAccountId);
        DynamicObject calAcctDyc = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy,calpolicy.periodtype", new QFilter[] { filter });
        if (calAcctDyc != null) {
            QFilter beginDate = new QFilter("begindate", "<=", date);
            QFilter endDatef = new QFilter("enddate", ">=", date);
            QFilter periodTypef = new QFilter("periodtype", "=", calAcctDyc.getLong("calpolicy.periodtype"));
            //过滤调整期数据
            QFilter notAdjPeriodf = new QFilter("isadjustperiod", "=", false);
            periodDyc = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate",
                    new QFilter[] { beginDate, endDatef, periodTypef, notAdjPeriodf });
        }
        return periodDyc;
    }

    /**
     * 成本记账单
     *
     * @param startDate
     * @param endDate
     * @param isRec     true 收
     *                  false 发出
     * @return
     */
    protected DataSet getCalRecOrSedRecordDs(Date startDate, Date endDate, boolean isRec) {
        // Reads approved cost records of one direction for the cost account, excluding
        // split-created and initial bills. In restricted mode it runs two queries: ordinary
        // records limited to the chosen transceiver types and to non-special entities, plus the
        // requested special entities without a type filter. Both are unioned.
        List<QFilter> baseFilters = new ArrayList<>(16);
        String selectFields = getCalRecordSelector(isRec);

        QFilter filter = new QFilter("issplitcreate", "=", false);
        filter.and(new QFilter("isinitbill", "=", false));
        if (startDate != null) {
            filter.and(new QFilter("bookdate", ">=", startDate));
        }
        filter.and(new QFilter("bookdate", "<=", endDate));
        filter.and(new QFilter("calbilltype", "=", isRec ? "IN" : "OUT"));
        filter.and(new QFilter("costaccount", "=", filter_costAccount.getPkValue()));
        // The "not in" filter is added only for a non-empty set.
        if (notUpdBalBizTypes.size() > 0) {
            filter.and("biztype", "not in", notUpdBalBizTypes);
        }
        baseFilters.add(filter);

        addFormFilters(rptDimCalRecordDimMap, baseFilters);

        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        baseFilters.add(billStatusf);
        List<QFilter> spBillFilters = new ArrayList<>(16);
        // '显示特定单据选择了多出入库单时，不过滤收发类型 执行特定单据过滤
        if (showRecSedTypeOrSpBills()) {
            // Copied before the transceiver filter is added below, so the special-bill query does
            // not inherit it.
            spBillFilters.addAll(baseFilters);
            if (isRec) {
                spBillFilters.add(new QFilter("bizentityobject.id", "in", recSpBills));
            } else {
                spBillFilters.add(new QFilter("bizentityobject.id", "in", sedSpBills));
            }
            QFilter recSedTypef = new QFilter("invscheme.transceivertype", "in", recSedTypes);
            recSedTypef.and(new QFilter("bizentityobject.id", "not in", SPBILLS));
            baseFilters.add(recSedTypef);
        }

        DataSet recRecordDs = QueryServiceHelper.queryDataSet(StockCostGatherRptQueryPlugin.class + "getCalBalanceDataSet", "cal_costrecord",
                selectFields, baseFilters.toArray(new QFilter[0]), null);

        if (spBillFilters.size() > 0) {
            DataSet spBillDs = QueryServiceHelper.queryDataSet(StockCostGatherRptQueryPlugin.class + "getCalBalanceDataSet", "cal_costrecord",
                    selectFields, spBillFilters.toArray(new QFilter[0]), null);
            recRecordDs = recRecordDs.union(spBillDs);
        }
        return recRecordDs;
    }

    /**
     * 成本调整单
     *
     * @param startDate
     * @param endDate
     * @param isRec     true 收
     *                  false 发出
     * @return
     */
    protected DataSet getCalRecOrSedAdjDs(Date startDate, Date endDate, boolean isRec, boolean iscostdiff) {
        // Reads approved cost adjustment bills, biztype A for receipts and B for issues. An entry
        // with accounttype D counts unless difftype is B or createtype is C1; any other entry
        // counts only when difftype is B.
        List<QFilter> baseFilters = new ArrayList<>(16);
        String selectFields = getCalAdjSelector(isRec, iscostdiff);

        QFilter filter = new QFilter("biztype", "=", isRec ? "A" : "B");
        filter.and(new QFilter("billstatus", "=", BillStatus.C));
        filter.and(new QFilter("costaccount", "=", filter_costAccount.getPkValue()));

        if (invOrgIds.size() > 0) {
            filter.and(new QFilter("entryentity.storageorgunit", "in", invOrgIds));
        }

        QFilter standf = new QFilter("entryentity.accounttype", "=", "D");
        standf.and(new QFilter("difftype", "<>", "B"));//普通调整单的标准成本差异调整调整方式为“直接反映差异”，得根据difftype过滤掉
        standf.and(new QFilter("createtype", "<>", "C1"));//记账生成的差异结转单不统计
        QFilter notStandf = new QFilter("entryentity.accounttype", "<>", "D");
        notStandf.and(new QFilter("difftype", "=", "B"));//普通调整单的标准成本差异调整调整方式为“直接反映差异”，得根据difftype筛选
        filter.and(standf.or(notStandf));
        if (startDate != null) {
            filter.and(new QFilter("bookdate", ">=", startDate));
        }
        filter.and(new QFilter("bookdate", "<=", endDate));

        baseFilters.add(filter);

        addFormFilters(rptDimCalAdjDimMap, baseFilters);

        DataSet recRecordDs = QueryServiceHelper.queryDataSet(StockCostGatherRptQueryPlugin.class + "getCalRecOrSedAdjDs", "cal_costadjustbill",
                selectFields, baseFilters.toArray(new QFilter[0]), null);
        return recRecordDs;
    }

    /**
     * 标准成本差异调整单
     *
     * @param startDate
     * @param endDate
     * @param isRec
     * @return
     */
    protected DataSet getCalRecOrSedStdDiffAdjDs(Date startDate, Date endDate, boolean isRec, boolean iscostdiff) {
        // Reads approved standard cost difference bills flagged to update cost. The accounttype
        // condition keeps every entry except those with accounttype D created with type C1.
        List<QFilter> baseFilters = new ArrayList<>(16);
        String selectFields = getCalAdjSelector(isRec, iscostdiff);

        QFilter filter = new QFilter("biztype", "=", isRec ? "A" : "B");
        filter.and(new QFilter("billstatus", "=", BillStatus.C));
        filter.and(new QFilter("costaccount", "=", filter_costAccount.getPkValue()));
        filter.and("isupdatecost", "=", "1");

        if (invOrgIds.size() > 0) {
            filter.and(new QFilter("entryentity.storageorgunit", "in", invOrgIds));
        }
        QFilter standf = new QFilter("entryentity.accounttype", "=", "D");
        standf.and(new QFilter("createtype", "<>", "C1"));//记账生成的差异结转单不统计
        QFilter notStandf = new QFilter("entryentity.accounttype", "<>", "D");
        // 标准成本分录 + 非标准成本分录
        filter.and(standf.or(notStandf));
        if (startDate != null) {
            filter.and(new QFilter("bookdate", ">=", startDate));
        }
        filter.and(new QFilter("bookdate", "<=", endDate));
        baseFilters.add(filter);

        addFormFilters(rptDimCalAdjDimMap, baseFilters);

        DataSet recRecordDs = QueryServiceHelper.queryDataSet(StockCostGatherRptQueryPlugin.class + "getCalRecOrSedAdjDs", "cal_stdcostdiffbill",
                selectFields, baseFilters.toArray(new QFilter[0]), null);
        return recRecordDs;
    }

    /**
     * 成本记账单取数字段
     *
     * @param isRec
     * @return
     */
    private String getCalRecordSelector(boolean isRec) {
        // Selects report dimensions in rptDims order, then a fixed tail. The amount is the
        // standard cost for accounttype D entries and the actual cost otherwise. entityid and
        // entryid identify the source bill line that getInvDataSet joins on.
        StringBuilder sb = new StringBuilder();
        for (String dim : rptDims) {
            sb.append(rptDimCalRecordDimMap.get(dim)).append(" as ").append(dim).append(",");
        }
        String recOrsed = isRec ? "0" : "1";
        // 出入库单 公共概念 唯一标识记录
        sb.append("bizentityobject.number as entityid,entry.bizbillentryid as entryid,")
                .append("' ' as tstype,'").append(recOrsed).append("' as recorsed,costaccount.calpolicy.currency as currencyid,")
                .append("0 as bgn_qty,0 as bgn_price, 0 as bgn_amount,")
                .append("0 as end_qty,0 as end_price, 0 as end_amount,");

        String select = isRec ?
                "entry.baseqty as rec_qty,0 as rec_price, case when entry.accounttype = 'D' then entry.standardcost else entry.actualcost end as rec_amount,0 as sed_qty,0 as sed_price, 0 as sed_amount" :
                "0 as rec_qty,0 as rec_price, 0 as rec_amount,entry.baseqty as sed_qty,0 as sed_price, case when entry.accounttype = 'D' then entry.standardcost else entry.actualcost end as sed_amount";
        sb.append(select).append(",bookdate");
        return sb.toString();
    }

    /**
     * Adjustment rows carry an amount only, with zero quantities, and a literal entityid. This
     * lets addCostTransciverColumn match "cal_costadjustbill" + recorsed, while standard cost
     * difference rows never fall into that column.
     */
    private String getCalAdjSelector(boolean isRec, boolean iscostdiff) {

        StringBuilder sb = new StringBuilder();
        for (String dim : rptDims) {
            sb.append(rptDimCalAdjDimMap.get(dim)).append(" as ").append(dim).append(",");
        }
        String recOrsed = isRec ? "0" : "1";
        if (iscostdiff) {
            sb.append("'cal_stdcostdiffbill' as entityid");
        } else {
            sb.append("'cal_costadjustbill' as entityid");
        }
        sb.append(",0 as entryid,")
                .append("' ' as tstype,'").append(recOrsed).append("' as recorsed,costaccount.calpolicy.currency as currencyid,")
                .append("0 as bgn_qty,0 as bgn_price, 0 as bgn_amount,")
                .append("0 as end_qty,0 as end_price, 0 as end_amount,");

        String select = isRec ?
                "0 as rec_qty,0 as rec_price, entryentity.adjustamt as rec_amount,0 as sed_qty,0 as sed_price, 0 as sed_amount" :
                "0 as rec_qty,0 as rec_price, 0 as rec_amount,0 as sed_qty,0 as sed_price, entryentity.adjustamt as sed_amount";
        sb.append(select).append(",bookdate");
        return sb.toString();
    }

    /**
     * 不显示出入库为0行 只要还有一个不为0 正常显示
     *
     * @param dataSet
     * @return
     */
    private DataSet noShowZeroInOut(DataSet dataSet) {
        // Keeps a row if any one of the four movement figures is non-zero.
        if (noShowZeroInOut) {
            return dataSet.filter("rec_qty <> 0 or rec_amount <> 0 or sed_qty <> 0 or sed_amount <> 0");
        }
        return dataSet;
    }

    private DataSet filterByQtyCondition(DataSet dataSet) {
        if (StringUtils.isNotEmpty(qtyShowCondition)) {
            if ("A".equals(qtyShowCondition)) {
                return dataSet.filter("end_qty = 0");
            } else if ("B".equals(qtyShowCondition)) {
                return dataSet.filter("end_qty <> 0");
            } else if ("C".equals(qtyShowCondition)) {
                return dataSet.filter("end_qty > 0");
            } else if ("D".equals(qtyShowCondition)) {
                return dataSet.filter("end_qty < 0");
            }
        }
        return dataSet;
    }

    private DataSet filterByAmountCondition(DataSet dataSet) {
        if (StringUtils.isNotEmpty(amountShowCondition)) {
            if ("A".equals(amountShowCondition)) {
                return dataSet.filter("end_amount = 0");
            } else if ("B".equals(amountShowCondition)) {
                return dataSet.filter("end_amount <> 0");
            } else if ("C".equals(amountShowCondition)) {
                return dataSet.filter("end_amount > 0");
            } else if ("D".equals(amountShowCondition)) {
                return dataSet.filter("end_amount < 0");
            }
        }
        return dataSet;
    }

    /**
     * 获取余额表取数字段语句
     *
     * @return
     */
    private String getBalSelectFields() {
        // Builds the cost balance select in rptDims order; material number comes through material
        // so it sits where rptDims puts it. Period-end quantity and cost become the opening
        // figures, and every other figure starts at zero.
        StringBuilder sb = new StringBuilder();
        for (String dim : rptDims) {
            if ("materialnum".equals(dim)) { // materialnum随material一并取
                continue;
            }
            if ("warehsgroup".equals(dim)) {
                sb.append(rptDimCalBalDimMap.get("warehs")).append(".group as ").append("warehsgroup").append(",");
            } else {
                sb.append(rptDimCalBalDimMap.get(dim)).append(" as ").append(dim).append(",");
            }
            if ("material".equals(dim)) {
                sb.append(rptDimCalBalDimMap.get(dim)).append(".number as materialnum").append(",");
            }

        }
        sb.append("' ' as entityid,0 as entryid,")
                .append("' ' as tstype,' ' as recorsed,currency as currencyid,")
                .append("periodendqty as bgn_qty,0 as bgn_price, periodendactualcost as bgn_amount,")
                .append("0 as end_qty,0 as end_price, 0 as end_amount,")
                .append("0 as rec_qty,0 as rec_price, 0 as rec_amount,0 as sed_qty,0 as sed_price, 0 as sed_amount");
        return sb.toString();
    }

    /**
     * 追加常用的维度groups
     */
    private void appendCommonGroupCols() {

        if (hasGroup(groupType, "B")) {// 核算组织
        }

        // Each present letter code appends field names in this fixed order, and that order becomes
        // the grouping, subtotal and sort order.
        if (hasGroup(groupType, "C")) {
            groupTypes.add("owner");
        }

        if (hasGroup(groupType, "D")) {
            groupTypes.add("storageorg");
        }

        // A warehouse needs its storage org, so "E" also adds storageorg unless "D" already did.
        if (hasGroup(groupType, "E")) {
            // 注意依赖顺序
            if (!hasGroup(groupType, "D")) {
                groupTypes.add("storageorg");
            }
            groupTypes.add("warehs");
        }

        // Location needs both org and warehouse. For example, "F" alone adds storageorg, warehs
        // and location, while "DF" adds storageorg from D, then warehs and location.
        if (hasGroup(groupType, "F")) {
            if (!hasGroup(groupType, "D") && !hasGroup(groupType, "E")) {
                groupTypes.add("storageorg");
            }
            if (!hasGroup(groupType, "E")) {
                groupTypes.add("warehs");
            }
            groupTypes.add("location");
        }

        if (hasGroup(groupType, "G")) {
            groupTypes.add("lot");
        }

        if (hasGroup(groupType, "H")) {
            groupTypes.add("auxpty");
        }

        if (hasGroup(groupType, "I")) {
            groupTypes.add("project");
        }

        if (hasGroup(groupType, "M")) {
            groupTypes.add("tracknumber");
        }
        // 仓库组
        if (hasGroup(groupType, "J")) {
            groupTypes.add("warehsgroup");
        }

        if (hasGroup(groupType, "K")) {
            groupTypes.add("group");
        }

        if (hasGroup(groupType, "L")) {
            groupTypes.add("materialcategory");
        }

    }

    /**
     * Substring test, so the code string may hold several letters in any order or with separators.
     */
    private boolean hasGroup(String groupType, String value) {
        return groupType.contains(value);
    }

    /**
     * Adds a captioned column group whose children are quantity, price, assist quantity and assist
     * price (only when displayqty2nd) and amount, keyed as fieldKey + "_qty", "_price", "2nd_qty",
     * "2nd_price", "_amount". Cost-adjustment groups get only the amount column.
     */
    private void createDecimalColumn(List<AbstractReportColumn> cols, String name, String fieldKey) {
        LocaleString groupName = new LocaleString(name);

        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);
        cols.add(groupCol);

        boolean isCostAdj = fieldKey.contains("cal_costadjustbill");

        if (!isCostAdj) {
            ReportColumn qty = new ReportColumn();
            qty.setCaption(locale_qty);
            qty.setWidth(width);
            qty.setFieldKey(fieldKey + "_qty");
            qty.setFieldType("qty");
            qty.setMeasureUnitField("baseunit");
            groupCol.getChildren().add(qty);

            ReportColumn price = new ReportColumn();
            price.setCaption(locale_price);
            price.setWidth(width);
            price.setFieldKey(fieldKey + "_price");
            price.setFieldType("price");
            price.setCurrencyField("currencyid");
            groupCol.getChildren().add(price);

            if (displayqty2nd) {
                ReportColumn qty2nd = new ReportColumn();
                qty2nd.setCaption(locale_assistqty);
                qty2nd.setWidth(width);
                qty2nd.setFieldKey(fieldKey + "2nd_qty");
                qty2nd.setFieldType("qty");
                qty2nd.setMeasureUnitField("unit2nd");
                qty2nd.setHide(isCostAdj);
                groupCol.getChildren().add(qty2nd);

                ReportColumn price2nd = new ReportColumn();
                price2nd.setCaption(locale_assistprice);
                price2nd.setWidth(width);
                price2nd.setFieldKey(fieldKey + "2nd_price");
                price2nd.setFieldType("price");
                price2nd.setCurrencyField("currencyid");
                price2nd.setHide(isCostAdj);
                groupCol.getChildren().add(price2nd);
            }
        }

        ReportColumn amount = new ReportColumn();
        amount.setCaption(locale_amount);
        amount.setWidth(width);
        amount.setFieldKey(fieldKey + "_amount");
        amount.setFieldType("amount");
        amount.setCurrencyField("currencyid");
        groupCol.getChildren().add(amount);
    }

    /**
     * 拼接时间字段sql语句
     *
     * @param date
     * @return
     */
    private String getStrToDate(Date date) {
        // Renders the date at day precision as a to_date expression, matching the date(year,
        // month, day) form the filters compare it with.
        return "to_date('" + (new SimpleDateFormat("yyyy-MM-dd")).format(date) + "','yyyy-MM-dd')";
    }

    /**
     * Adds three fields per recs and sends key (quantity, assist quantity, amount) that carry the
     * row's figure only when the key matches. A bill row of entity abc_bill with recorsed '0'
     * matches key "abc_bill0"; a row with tstype "123" matches key "123". Balance rows have blank
     * keys, so they add 0.
     */
    private DataSet addTransceiverColumn(DataSet dataSet, Set<String> tsSumFields) {
        if (dataSet == null) {
            return null;
        }
        List<String> transceColumns = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        for (String column : recs.keySet()) {
            if (column.equals("cal_costadjustbill0")) {
                continue;
            }
            String tsTypeOrSpBill = "case when  entityid + recorsed= '" + column + "' or '" + column + "'= tstype ";
            String recQty = "rec" + column + "_qty";
            transceColumns.add(tsTypeOrSpBill + "then rec_qty else 0 end as " + recQty);
            tsSumFields.add(recQty);

            String rec2ndQty = "rec" + column + "2nd_qty";
            transceColumns.add(tsTypeOrSpBill + "then rec2nd_qty else 0 end as " + rec2ndQty);
            tsSumFields.add(rec2ndQty);

            String recAmount = "rec" + column + "_amount";
            transceColumns.add(tsTypeOrSpBill + "then rec_amount else 0 end as " + recAmount);
            tsSumFields.add(recAmount);

        }
        for (String column : sends.keySet()) {
            if (column.equals("cal_costadjustbill1")) {
                continue;
            }
            String tsTypeOrSpBill = "case when  entityid + recorsed= '" + column + "' or '" + column + "'= tstype ";
            String sedQty = "sed" + column + "_qty";
            transceColumns.add(tsTypeOrSpBill + " then sed_qty else 0 end as " + sedQty);
            tsSumFields.add(sedQty);

            String sed2ndQty = "sed" + column + "2nd_qty";
            transceColumns.add(tsTypeOrSpBill + "then sed2nd_qty else 0 end as " + sed2ndQty);
            tsSumFields.add(sed2ndQty);

            String sedAmount = "sed" + column + "_amount";
            transceColumns.add(tsTypeOrSpBill + "then sed_amount else 0 end as " + sedAmount);
            tsSumFields.add(sedAmount);

        }
        dataSet = dataSet.select(transceColumns.toArray(new String[0]));
        return dataSet;
    }

    /**
     * Cost-adjustment columns are built on the cost side only, because adjustment bills exist only
     * there; only the amount is split out.
     */
    private DataSet addCostTransciverColumn(DataSet dataSet, Set<String> tsSumFields) {
        List<String> transceColumns = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        if (recs.containsKey("cal_costadjustbill0")) {
            String recAmount = "reccal_costadjustbill0_amount";
            transceColumns.add("case when  entityid + recorsed= 'cal_costadjustbill0' then rec_amount else 0 end as " + recAmount);
            tsSumFields.add(recAmount);
        }
        if (sends.containsKey("cal_costadjustbill1")) {
            String sedAmount = "sedcal_costadjustbill1_amount";
            transceColumns.add("case when  entityid + recorsed= 'cal_costadjustbill1' then sed_amount else 0 end as " + sedAmount);
            tsSumFields.add(sedAmount);
        }
        dataSet = dataSet.select(transceColumns.toArray(new String[0]));
        return dataSet;
    }

    /**
     * Adds group and materialtype by material; a null input or a null lookup returns the data set
     * unchanged.
     */
    private DataSet addBaseMaterialGroup(DataSet dataSet, DataSet materialGroup) {
        if (dataSet == null) {
            return null;
        }
        return materialGroup == null ? dataSet
                : dataSet.join(materialGroup).on("material", "material").select(dataSet.getRowMeta()
                .getFieldNames(), new String[] { "group", "materialtype" }).finish();
    }

    /**
     * The candidate dimensions in select order, reduced to those getGroupDimf returns, so only
     * grouped dimensions are queried. ownertype, invtype and invstatus never appear there and are
     * always dropped.
     */
    private void initRptDims() {
        rptDims.add("storageorg");
        rptDims.add("material");
        rptDims.add("materialnum");
        rptDims.add("baseunit");
        rptDims.add("warehs");
        rptDims.add("warehsgroup");
        rptDims.add("location");
        rptDims.add("ownertype");
        rptDims.add("owner");
        rptDims.add("invtype");
        rptDims.add("invstatus");
        rptDims.add("auxpty");
        rptDims.add("project");
        rptDims.add("tracknumber");
        rptDims.add("lot");
        rptDims.retainAll(getGroupDimf());
    }

    /**
     * 初始化对应的出入库单提前计算完成
     */
    private void initCalBillRules() {
        // The bill-field maps and rules are built only when stock bills will be read; the issue
        // and receipt builders read them.
        if (notLoadBizBill()) {// 不需要出入库单字段
            return;
        }
        initRptDimInvBalDimMap();
        initRptDimCalBillDimMap();

        CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
        calBillRuleHelper.loadAllRules();

        inCalBillRuleMap = calBillRuleHelper.getInCalBillRuleMap();
        outCalBillRuleMap = calBillRuleHelper.getOutCalBillRuleMap();

    }

    /**
     * True only when assist quantities are hidden and each side has no sub-columns, or only its
     * cost-adjustment column. For example, recs holding just cal_costadjustbill0, empty sends and
     * displayqty2nd false give true.
     */
    private boolean notLoadBizBill() { // 收发均只有成本调整单且不显示辅助数量时，无需取出入库单
        boolean notInvRecBills = recs.isEmpty() || recs.containsKey("cal_costadjustbill0") && recs.size() == 1;
        boolean notInvSedBills = sends.isEmpty() || sends.containsKey("cal_costadjustbill1") && sends.size() == 1;
        return !displayqty2nd && notInvRecBills && notInvSedBills;
    }

    /**
     * Maps a report dimension to a bill-rule field name; each rule's getCalBizFieldMap then turns
     * that name into the bill's actual field path, so the lookup has two steps.
     */
    private void initRptDimCalBillDimMap() {
        rptDimCalBillDimMap.put("storageorg", "org");
        rptDimCalBillDimMap.put("material", "material");
        rptDimCalBillDimMap.put("baseunit", "baseunit");
        rptDimCalBillDimMap.put("warehs", "warehouse");
        rptDimCalBillDimMap.put("location", "location");
        rptDimCalBillDimMap.put("ownertype", "ownertype");

        rptDimCalBillDimMap.put("owner", "owner");

        rptDimCalBillDimMap.put("invtype", "invtype");
        rptDimCalBillDimMap.put("invstatus", "invstatus");

        rptDimCalBillDimMap.put("auxpty", "assistproperty");

        rptDimCalBillDimMap.put("project", "project");
        rptDimCalBillDimMap.put("tracknumber", "tracknumber");

        rptDimCalBillDimMap.put("lot", "lot");

    }

    /**
     * 出入库单字段取数
     *
     * @param calFieldBizFieldMap cal
     * @param sb                  sb
     */
    private void appendBizBillDim(Map<String, String> calFieldBizFieldMap, StringBuilder sb) {
        // Appends the rule's field for each report dimension. When the rule has no field, a
        // basedata property of cal_incalbill becomes 0 and a text property becomes '', which keeps
        // the column count equal across bills. Material also emits its number.
        for (String dim : rptDims) {
            if ("materialnum".equals(dim)) {// 这个维度出入库单无法取
                continue;
            }
            if ("warehsgroup".equals(dim)) {
                sb.append(calFieldBizFieldMap.get("warehouse")).append(".group as ").append("warehsgroup").append(",");
                continue;
            }
            String key = rptDimCalBillDimMap.get(dim);
            String bizBillField = calFieldBizFieldMap.get(key);
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(bizBillField)) {
                DynamicProperty property = EntityMetadataCache.getDataEntityType("cal_incalbill").getProperty(key);
                if (property instanceof BasedataProp) {
                    sb.append("0");
                } else if (property instanceof TextProp) {
                    sb.append("''");
                } else {
                    sb.append(bizBillField);
                }
            } else {
                sb.append(bizBillField);
            }
            sb.append(" as ").append(dim).append(",");
            if ("material".equals(dim)) {
                sb.append(bizBillField).append(".number as ematerialnum,");
            }
        }
    }

    /**
     * 出入库单据公共过滤条件
     *
     * @param calFieldBizFieldMap
     * @return
     */
    private List<QFilter> getInvBaseFilter(Map<String, String> calFieldBizFieldMap) {
        // Bill filter for one rule: from the first day of the start date's month through the end
        // date, excluding not-updating business types and initial bills, plus the user's dimension
        // filters. Earlier days of that month fold into opening in getInvDataSet.
        List<QFilter> baseFilters = new ArrayList<>(16);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(filter_startdate);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Date firstDayOfMonth = calendar.getTime();

        // 单据时间在当月
        String bookDateField = calFieldBizFieldMap.get("bookdate");

        QFilter basef = new QFilter(bookDateField, "<=", filter_enddate);
        basef.and(new QFilter(bookDateField, ">=", DateUtils.getDayStartTime(firstDayOfMonth)));

        //排除不更新成本的业务类型
        String bizTypeField = calFieldBizFieldMap.get("biztype");
        if (notUpdBalBizTypes.size() > 0 && StringUtils.isNotEmpty(bizTypeField)) {
            basef.and(bizTypeField, "not in", notUpdBalBizTypes);
        }

        baseFilters.add(basef);

        String isInitBillField = calFieldBizFieldMap.get("isinitbill");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(isInitBillField)) {
            baseFilters.add(new QFilter(isInitBillField, "=", false));
        }

        // 按维度过滤条件
        Map<String, String> rptDimBizFieldMapCopy = new HashMap<>(rptDimCalBillDimMap);
        // 复制一份，修改不影响原映射
        for (Map.Entry<String, String> item : rptDimBizFieldMapCopy.entrySet()) {
            item.setValue(calFieldBizFieldMap.get(item.getValue()));
        }
        addFormFilters(rptDimBizFieldMapCopy, baseFilters);

        return baseFilters;
    }

    /**
     * 前端选择条件过滤
     *
     * @param rptDimBillFieldMap
     * @param baseFilters
     */
    private void addFormFilters(Map<String, String> rptDimBillFieldMap, List<QFilter> baseFilters) {
        // Translates the user's choices into filters on the given source's field names. Owner type
        // is always limited to organisations, and when no owner is chosen the owners fall back to
        // the cost account's. The storage org filter is inserted first in the list.
        String ownerTypeField = rptDimBillFieldMap.get("ownertype");
        // 货主类型仅为组织
        baseFilters.add(new QFilter(ownerTypeField, "=", "bos_org"));
        // 库存组织
        if (invOrgIds.size() > 0) {
            String orgField = rptDimBillFieldMap.get("storageorg");
            // 库存组织
            baseFilters.add(0, new QFilter(orgField, "in", invOrgIds));
        }

        String ownerField = rptDimBillFieldMap.get("owner");
        // 货主
        if (filter_owner != null) {
            Set<Object> set = new HashSet<>(filter_owner.size());
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            baseFilters.add(new QFilter(ownerField, "in", set));
        } else {
            baseFilters.add(new QFilter(ownerField, "in", acctOwnerIds));
        }

        // 仓库
        String warehouseField = rptDimBillFieldMap.get("warehs");
        // 多仓库组id
        if (!warehsGroupSet.isEmpty()) {
            baseFilters.add(new QFilter(warehouseField + ".group", "in", warehsGroupSet));
        }

        if (filter_warehouse != null) {
            Set<Object> set = new HashSet<>(filter_warehouse.size());
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            baseFilters.add(new QFilter(warehouseField, "in", set));
        }
        // 仓位
        if (filter_location != null) {
            Set<Object> set = new HashSet<>(filter_location.size());
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            String locationField = rptDimBillFieldMap.get("location");
            baseFilters.add(new QFilter(locationField, "in", set));
        }

        String materialField = rptDimBillFieldMap.get("material");
        // 物料范围
        if (filter_materialFrom != null) {
            // Example: choosing one material with number M and a "to" material N gives M <= number
            // <= N; choosing several materials filters on their ids, and the "to" bound still
            // applies.
            if (filter_materialFrom.size() > 1) {// 多值
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                baseFilters.add(new QFilter(materialField, "in", materialSet));

            } else if (filter_materialFrom.size() == 1) {// 单值
                baseFilters.add(new QFilter(materialField + ".number", ">=", filter_materialFrom.get(0).getString("number")));
            }
        }

        if (filter_materialTo != null) {
            baseFilters.add(new QFilter(materialField + ".number", "<=", filter_materialTo.getString("number")));
        }

        // 物料分类
        if (filter_mulMaterialCategory != null) {
            // The helper exists whenever this filter is non-null, because init builds it under
            // that same condition.
            Set<Long> materialIds = materialCategoryHelper.getMaterialIds();
            baseFilters.add(new QFilter(materialField, "in", materialIds));
        }

        // 辅助属性
        if (filter_assistProperty != null) {
            String auxptyField = rptDimBillFieldMap.get("auxpty");
            baseFilters.add(new QFilter(auxptyField, "=", filter_assistProperty.getPkValue()));
        }
        // 批号
        if (StringUtils.isNotEmpty(filter_lot)) {
            String lotField = rptDimBillFieldMap.get("lot");
            baseFilters.add(new QFilter(lotField, "=", filter_lot));
        }

        // 存货类型
        if (filter_invType != null) {
            Set<Long> invTypeSet = new HashSet<>(filter_invType.size());
            for (DynamicObject invType : filter_invType) {
                invTypeSet.add(invType.getLong("id"));
            }
            String invTypeField = rptDimBillFieldMap.get("invtype");
            baseFilters.add(new QFilter(invTypeField, "in", invTypeSet));
        }

        // 库存状态
        if (filter_invStatus != null) {
            Set<Long> invStatusSet = new HashSet<>();
            for (DynamicObject invStatus : filter_invStatus) {
                invStatusSet.add(invStatus.getLong("id"));
            }
            String invStatusField = rptDimBillFieldMap.get("invstatus");
            baseFilters.add(new QFilter(invStatusField, "in", invStatusSet));
        }

        // 项目
        if (filter_project != null) {
            Set<Long> projectSet = new HashSet<>();
            for (DynamicObject project : filter_project) {
                projectSet.add(project.getLong("id"));
            }
            String projectField = rptDimBillFieldMap.get("project");
            baseFilters.add(new QFilter(projectField, "in", projectSet));
        }

        // 跟踪号
        if (filter_trackNumber != null) {
            Set<Long> trackNumSet = new HashSet<>();
            for (DynamicObject trackNum : filter_trackNumber) {
                trackNumSet.add(trackNum.getLong("id"));
            }
            String trackNumField = rptDimBillFieldMap.get("tracknumber");
            baseFilters.add(new QFilter(trackNumField, "in", trackNumSet));
        }

    }

    /**
     * Report dimension to cost record field path; entry-level fields live under the entry entity.
     */
    private void initRptDimCalRecordDimMap() {
        rptDimCalRecordDimMap.put("storageorg", "storageorgunit");
        rptDimCalRecordDimMap.put("material", "entry.material");
        rptDimCalRecordDimMap.put("materialnum", "entry.material.number");
        rptDimCalRecordDimMap.put("baseunit", "entry.baseunit");
        rptDimCalRecordDimMap.put("warehs", "entry.warehouse");
        rptDimCalRecordDimMap.put("warehsgroup", "entry.warehouse.group");
        rptDimCalRecordDimMap.put("location", "entry.location");
        rptDimCalRecordDimMap.put("ownertype", "entry.ownertype");

        rptDimCalRecordDimMap.put("owner", "entry.owner");

        rptDimCalRecordDimMap.put("invtype", "entry.invtype");
        rptDimCalRecordDimMap.put("invstatus", "entry.invstatus");

        rptDimCalRecordDimMap.put("auxpty", "entry.assist");

        rptDimCalRecordDimMap.put("project", "entry.project");
        rptDimCalRecordDimMap.put("tracknumber", "entry.tracknumber");

        rptDimCalRecordDimMap.put("lot", "entry.lot");
    }

    /**
     * Report dimension to cost adjustment bill field path under entryentity.
     */
    private void initRptDimCalAdjDimMap() {
        rptDimCalAdjDimMap.put("storageorg", "entryentity.storageorgunit");
        rptDimCalAdjDimMap.put("material", "entryentity.material");
        rptDimCalAdjDimMap.put("materialnum", "entryentity.material.number");
        rptDimCalAdjDimMap.put("baseunit", "entryentity.baseunit");
        rptDimCalAdjDimMap.put("warehs", "entryentity.warehouse");
        rptDimCalAdjDimMap.put("warehsgroup", "entryentity.warehouse.group");
        rptDimCalAdjDimMap.put("location", "entryentity.location");
        rptDimCalAdjDimMap.put("ownertype", "entryentity.ownertype");

        rptDimCalAdjDimMap.put("owner", "entryentity.owner");

        rptDimCalAdjDimMap.put("invtype", "entryentity.invtype");
        rptDimCalAdjDimMap.put("invstatus", "entryentity.invstatus");

        rptDimCalAdjDimMap.put("auxpty", "entryentity.assist");

        rptDimCalAdjDimMap.put("project", "entryentity.project");
        rptDimCalAdjDimMap.put("tracknumber", "entryentity.tracknumber");

        rptDimCalAdjDimMap.put("lot", "entryentity.lot");
    }

    /**
     * Report dimension to cost balance field; warehouse group is read through the warehouse in
     * getBalSelectFields, not through this entry.
     */
    private void initRptDimCalBalDimMap() {
        rptDimCalBalDimMap.put("storageorg", "storageorgunit");
        rptDimCalBalDimMap.put("material", "material");
        rptDimCalBalDimMap.put("materialnum", "material.number");
        rptDimCalBalDimMap.put("baseunit", "baseunit");
        rptDimCalBalDimMap.put("warehs", "warehouse");
        rptDimCalBalDimMap.put("warehsgroup", "entryentity.warehouse.group");
        rptDimCalBalDimMap.put("location", "location");
        rptDimCalBalDimMap.put("ownertype", "ownertype");
        rptDimCalBalDimMap.put("owner", "owner");
        rptDimCalBalDimMap.put("invtype", "invtype");
        rptDimCalBalDimMap.put("invstatus", "invstatus");
        rptDimCalBalDimMap.put("auxpty", "assist");
        rptDimCalBalDimMap.put("project", "project");
        rptDimCalBalDimMap.put("tracknumber", "tracknumber");

        rptDimCalBalDimMap.put("lot", "lot");
    }

    /**
     * Report dimension to inventory balance field; assist property and lot use that entity's own
     * names, auxpty and lotnumber.
     */
    private void initRptDimInvBalDimMap() {
        rptDimInvBalDimMap.put("storageorg", "org");
        rptDimInvBalDimMap.put("material", "material");
        rptDimInvBalDimMap.put("materialnum", "material.number");
        rptDimInvBalDimMap.put("baseunit", "baseunit");
        rptDimInvBalDimMap.put("warehs", "warehouse");
        rptDimInvBalDimMap.put("warehsgroup", "entryentity.warehouse.group");
        rptDimInvBalDimMap.put("location", "location");
        rptDimInvBalDimMap.put("ownertype", "ownertype");

        rptDimInvBalDimMap.put("owner", "owner");

        rptDimInvBalDimMap.put("invtype", "invtype");
        rptDimInvBalDimMap.put("invstatus", "invstatus");

        rptDimInvBalDimMap.put("auxpty", "auxpty");

        rptDimInvBalDimMap.put("project", "project");
        rptDimInvBalDimMap.put("tracknumber", "tracknumber");

        rptDimInvBalDimMap.put("lot", "lotnumber");
    }

    /**
     * 标识显示特定单据
     */
    private boolean showRecSedTypeOrSpBills() {
        // True when any transceiver column or special bill was chosen; every data source then
        // switches to restricted mode.
        return recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0;
    }
}
