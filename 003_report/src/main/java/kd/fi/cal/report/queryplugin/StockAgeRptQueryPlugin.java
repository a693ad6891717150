/*
 * Builds a stock age report: for each material and chosen grouping dimension it takes the stock
 * balance at the query date and spreads that balance's quantity and amount over consecutive age
 * windows, counted back from that date. query calls init, which loads the filter into the instance
 * fields that every later step reads, and then getResultDataSet, which chains the steps in a fixed
 * order. That order is: opening balances plus current-period cost records, then adjustment and
 * cost-difference bills, pricing per cost range, matching receipts in each window against the
 * remaining balance, and finally the total rows. The grouping, join and total-row field lists are
 * each rebuilt from groupType using the same storage org, warehouse group, warehouse and location
 * hierarchy, so they have to change together. materialIds and calrangeDataSet are shared state,
 * filled by early steps and read by later ones.
 */
package kd.fi.cal.report.queryplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.fallprice.DealCalRangeFunction;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 库龄表
 */
public class StockAgeRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(StockAgeRptQueryPlugin.class);

    /**
     * Report filter captured by init; several later methods read it again directly, for example to
     * split intervaldays once more.
     */
    private FilterInfo filterInfo;//过滤条件
    /**
     * Grouping tokens separated by commas, set to ",A," when the filter gives none; hasGroup tests
     * it by substring, so every dimension decision in the class depends on these exact spellings.
     */
    private String groupType; //分组类型
    /**
     * When true, handleClassifiedMaterialDataSet collapses the rows to one per material group, and
     * addMatGroupSumRow appends the total instead of addSumRow.
     */
    private boolean onlyShowSumRow;//只显示合计行
    private boolean materialClassSum;//物料分类合计
    /**
     * Query date; init moves it to the last moment of that day, so bookdate comparisons against it
     * include the whole day.
     */
    private Date endDate; //查询日期
    /**
     * Begin date of the cost period that holds the query date; current-period documents are read
     * from here to endDate, while anything older reaches the report through the balance table.
     */
    private Date startDate;//成本期间的开始日期，不跨期间查询
    /**
     * Period code built as periodyear * 100 + periodnumber; getPrevPeriodEndDataSet compares it
     * with the balance period and endperiod columns.
     */
    private int startPeriod; //查询日期所在期间
    /**
     * Lower bound of the window queries: endDate minus the sum of all interval day counts.
     */
    private Date intervalStartDate;  //往前推算日期
    private DynamicObject filter_costAccount;//核算账簿
    private String filter_ownertype; //货主类型
    private DynamicObjectCollection filter_owner; //货主
    private DynamicObjectCollection filter_storageOrg; //库存组织
    private DynamicObjectCollection filter_warehouse; //仓库
    private DynamicObjectCollection filter_location;//货位
    private String[] filter_lot; //批号
    private DynamicObjectCollection filter_tracknumber; //跟踪号
    private DynamicObjectCollection filter_materialFrom; //物料编码从
    private DynamicObject filter_materialTo; //物料编码至
    /**
     * Materials that have a non-zero quantity row in the opening balance or in the current-period
     * cost records; filled by getMaterialIds and used to restrict the adjustment, difference,
     * window and material-group queries.
     */
    private Set<Long> materialIds; // 期初、上期间有结存的物料数据
    /**
     * Day counts of the age windows, kept as strings; every entry adds to intervalStartDate, but
     * the last bucket is computed as a remainder and has no window of its own.
     */
    private String[] intervalDays; //账龄区间
    /**
     * App parameter of the calculation org; when true, the recorded standard cost (plus cost
     * difference for balances) is used, and when false, standard amounts are repriced from
     * looked-up standard prices.
     */
    private boolean isContainDiffer;//成本差异是否参与核算
    /**
     * Comma list of dimensions the user filtered on but did not group by, or null; it keeps those
     * columns in the summed data so filterGroupFields can still test them.
     */
    private String filterFields;//过滤字段
    /**
     * Average actual price per cost-range group, built in buildSumDataSet from the opening and
     * current-period totals; it is null until then, and each getIntervalRangeDataSet call joins a
     * copy of it.
     */
    private DataSet calrangeDataSet;//用于获取核算范围的单价
    /**
     * Scale used by getDataList for HALF_UP rounding of amounts and standard prices.
     */
    private int amountPrecision;  //金额精度
    /**
     * Warehouse group ids from the filter; an empty set means that no warehouse-group filter is
     * applied.
     */
    private Set<Long> warehsGroupSet = new HashSet<>(8);
    //非统计出入库业务类型
    private Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
    //调整单
    private static final String COSTADJUST = "costadjust";
    //核算单据（归集表）
    private static final String COSTRECORD = "costrecord";
    //余额表和过账表
    private static final String BALANCE = "balance";

    /**
     * Bill type id compared with billtype.id: cost records of this type marked OUT are resolved
     * through transfer-out bills, and those marked IN take part in the in-transit pairing.
     */
    private static long transOutBillType = 508390081774497792L;
    /**
     * Bill type id compared with billtype.id: cost records of this type are resolved through
     * transfer-in bills, unless an OUT cost record of the same type exists for the entry.
     */
    private static long transInBillType = 474446067409107968L;  //移动入库

    //区间分组字段
    private String[] calrangeGroupNames = new String[] { "material", "baseunit", "calrange", };
    //不为空的分组字段
    private String[] calNotEmptyRangeGroupNames = new String[] { "material", "baseunit", "calrange", };
    //是否为新的余额表
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Divide-basis field names of the cost account, renamed to this class's aliases and appended
     * to calrangeGroupNames for joins on empty-entry cost ranges.
     */
    private String divStr;//划分依据
    /**
     * Ids of enabled, audited cost ranges that have no entries, or just -1 when there are none.
     */
    private Set<Long> emptyRangeIds;//空区间组ids
    /**
     * Extra dimension field names; they are added to selects, group lists and joins wherever they
     * are not already present.
     */
    private Set<String> calDimensionSet = new HashSet<>(16);//核算维度
    /**
     * When true, looked-up standard prices are rounded to amountPrecision before being multiplied
     * by the standard quantity.
     */
    private boolean calByCostElement;  //是否按成本要素核算
    /**
     * 初始化数据
     *
     * @param queryParam
     */
    private void init(ReportQueryParam queryParam) {
        // Has to run before every other step, because all the queries, joins and group lists below
        // read the fields it sets.
        filterInfo = queryParam.getFilter();
        filter_costAccount = filterInfo.getDynamicObject("costaccount");
        // The local currency is required: its amount precision drives all rounding, and its id
        // later becomes the currencyid column.
        amountPrecision = filterInfo.getDynamicObject("localcurrency").getInt("amtprecision");
        // The owner collection is read from a different filter key for each owner type; any other
        // type leaves filter_owner null, so no owner filter is built.
        filter_ownertype = (String) filterInfo.getValue("ownertypehead");
        if(StringUtils.isNotEmpty(filter_ownertype)){
            if("bos_org".equals(filter_ownertype)){
                filter_owner = filterInfo.getDynamicObjectCollection("mulowner");
            }else if("bd_supplier".equals(filter_ownertype)){
                filter_owner = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
            }else if("bd_customer".equals(filter_ownertype)){
                filter_owner = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        // Several lot numbers are separated by ';', so "L1;L2" becomes an in-list of two lots.
        if(StringUtils.isNotEmpty(filterInfo.getString("lotnumber"))){
            filter_lot = filterInfo.getString("lotnumber").split(";");
        }
        filter_tracknumber = filterInfo.getDynamicObjectCollection("multracknum");
        filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        filter_materialTo = filterInfo.getDynamicObject("materialto");
        groupType = filterInfo.getString("mulgrouptype");
        onlyShowSumRow = filterInfo.getBoolean("onlyshowsumrow");
        materialClassSum = filterInfo.getBoolean("materialclasssum");
        // With no grouping chosen, ",A," means material only; getAllIntervalDaysCostRecordDataSet
        // checks for this exact string.
        if(groupType == null){
            groupType = ",A,";
        }
        endDate = filterInfo.getDate("enddate");
        // Non-numeric entries make Integer.parseInt in the loop below throw, so the report fails
        // here before any query runs.
        intervalDays = filterInfo.getString("intervaldays").split(",");
        //获取查询日期所在期间
        Long costAccountId = filter_costAccount.getLong("id");
        DynamicObject currentPeriod = PeriodHelper.getPeriodByDate(endDate, costAccountId);
        // For example, a periodyear of 25 and periodnumber 3 give 2503, which orders after 2412,
        // so plain numeric comparison follows period order.
        startPeriod = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
        startDate = currentPeriod.getDate("begindate");
        //查询日期时分秒为最后的时间
        endDate = DateUtils.getDayEndTime(endDate);
        int sumIntervalDay = 0;
        //获取库龄总计天数
        for(int i = 0; i < intervalDays.length; i++){
            sumIntervalDay += Integer.parseInt(intervalDays[i]);
        }
        //往前推算日期 = 查询日期 - 库龄总计天数
        intervalStartDate = getTargetDateBySubDay(endDate, sumIntervalDay);

        materialIds = new HashSet<>();
        DynamicObject calOrg = filterInfo.getDynamicObject("calorg");
        // The parameter is unboxed directly, so a missing value would throw here.
        Boolean eachp = (Boolean)ParamsHelper.getAppParam(calOrg.getLong("id"), "iscontaindiffer");
        isContainDiffer = eachp.booleanValue();
        //(货主,需要加的统计字段)
        filterFields = getFilterfields();

        //划分依据
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(filter_costAccount.getLong("id")), "cal_bd_costaccount");
        // Renames storageorgunit to storageorg and calorg to calorgid so that the divide-basis
        // names match the aliases used in this class's selects.
        divStr = accountDyc.getString("dividebasis.dividebasis");
        divStr = divStr.replace("storageorgunit", "storageorg");
        divStr = divStr.replace("calorg", "calorgid");
        //构建划分依据的字段
        calrangeGroupNames = ArrayUtils.concatAll(calrangeGroupNames, new String[][]{divStr.split(",")});
        // Must follow the divStr setup, because both feed the cost-range pricing in
        // buildSumDataSet.
        emptyRangeIds = getEmptyEntryRangeIds();

        calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
    }

    /**
     * 获取区间时间
     */
    private Date getTargetDateBySubDay(Date endDate, int sumIntervalDay){
        // Subtracts whole 24-hour blocks in milliseconds; the long factor keeps the product from
        // overflowing int, so 30 days gives 2,592,000,000 ms.
        long endDateTime = endDate.getTime();
        long endPeriodDateTime = endDateTime - (24*60*60*1000L * sumIntervalDay);
        return new Date(endPeriodDateTime);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object morebill) throws Throwable {
        // Any exception is logged with its message at info level and rethrown unchanged to the
        // report framework.
        try {
            //初始化数据
            init(queryParam);
            //获取最终数据
            return getResultDataSet();
        } catch (Exception e) {
            logger.info("StockAgeRpt=" + e.getMessage());
            throw e;
        }
    }

    /**
     * 获取显示列
     *
     * @param getColumns
     * @return
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> getColumns) throws Throwable {
        // Hides columns on the list passed in and returns the list from super; groupType may still
        // be null if init has not run, in which case getGroupTypeFields yields no tokens and all
        // listed dimension columns stay hidden.
        List<AbstractReportColumn> nowColumns = super.getColumns(getColumns);
        //不需要显示的隐藏列
        Set<String> hiddenColumn = hanldeSumrefColumn();
        //处理需要隐藏的列
        setNeedHiddenColumn(getColumns, hiddenColumn);
        return nowColumns;
    }

    /**
     * 隐藏列
     * @return
     */
    private Set<String> hanldeSumrefColumn() {
        // Starts from every optional dimension column and removes the ones named by grouping
        // tokens, then adds the related name and parent columns for consistency.
        Set<String> hiddenColumn = new HashSet<>();
        hiddenColumn.add("warehouse");
        hiddenColumn.add("location");
        hiddenColumn.add("project");
        hiddenColumn.add("auxpty");
        hiddenColumn.add("ownernumber");
        hiddenColumn.add("ownertype");
        hiddenColumn.add("owner");
        hiddenColumn.add("group");
        hiddenColumn.add("storageorg");
        hiddenColumn.add("tracknumber");
        // 分组字段需要显示
        String[] groupTypes = getGroupTypeFields();
        for (String type : groupTypes) {
            hiddenColumn.remove(type);
        }
        // 不显示仓库名称、货位名称
        if (hiddenColumn.contains("warehouse")) {
            hiddenColumn.add("warehousename");
        }
        if (hiddenColumn.contains("location")) {
            hiddenColumn.add("locationname");
        }

        // 是否显示仓库组列、库存组织列
        if (!hiddenColumn.contains("location")) {
            hiddenColumn.remove("storageorg");
            hiddenColumn.remove("group");
            hiddenColumn.remove("warehouse");
            hiddenColumn.remove("warehousename");

        } else if(!hiddenColumn.contains("warehouse")){
            hiddenColumn.remove("storageorg");
            hiddenColumn.remove("group");
        } else if(!hiddenColumn.contains("group")){
            hiddenColumn.remove("storageorg");
        }
        // 是否显示货主类型、货主
        if (!hiddenColumn.contains("ownernumber")) {
            hiddenColumn.remove("ownertype");
            hiddenColumn.remove("owner");
        }

        return hiddenColumn;
    }

    /**
     * 根据分类拼接分组字段
     * @return
     */
    private String[] getGroupTypeFields() {
        String sumRef = groupType;
        // Returns an empty array when groupType is null, so callers can loop without a null check.
        if (sumRef != null) {
            return sumRef.split(",");
        }
        return new String[0];
    }

    /**
     * 设置隐藏列
     * @param columns
     * @param hiddenColumn
     */
    private void setNeedHiddenColumn(List<AbstractReportColumn> columns, Set<String> hiddenColumn) {
        // Walks the top-level columns and one level of column groups; deeper nesting is not
        // visited.
        for (AbstractReportColumn abstractReportColumn : columns) {
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn column = (ReportColumn) abstractReportColumn;
                if (hiddenColumn.contains(column.getFieldKey())) {
                    column.setHide(true);
                }

            } else if (abstractReportColumn instanceof ReportColumnGroup) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) abstractReportColumn;
                for (AbstractReportColumn child : columnGroup.getChildren()) {
                    // Assumes every child of a group is a ReportColumn; any other child type fails
                    // this cast.
                    ReportColumn column = (ReportColumn) child;
                    if (hiddenColumn.contains(column.getFieldKey())) {
                        column.setHide(true);
                    }
                }
            }
        }
    }

    /**
     * 获取最终查询数据
     *
     * @return
     */
    private DataSet getResultDataSet() {
        //上期初余额表、核算单据（归集表）
        DataSet prevPeriodEndSet = getPrevPeriodEndDataSet();
        // Steps run in a required order: getMaterialIds receives copies, so both sets stay
        // readable for buildSumDataSet, and it must fill materialIds before the adjustment and
        // difference queries, which filter on that set.
        DataSet costRecordDataSet = getCostRecordDataSet();

        //按照成本期间过滤查询日期物料有期初的物料
        getMaterialIds(prevPeriodEndSet.copy(), costRecordDataSet.copy());

        //调整单数据
        DataSet costAdjustDataSet = getCostAdjustDataSet();
        //成本差异单数据
        DataSet costDiffBillDataSet = getCostdiffBillDataSet();
        // buildSumDataSet also sets calrangeDataSet, which handleIntervalDayGroupData reads, so it
        // has to run first.
        DataSet sumDataSet = buildSumDataSet(prevPeriodEndSet, costRecordDataSet, costAdjustDataSet, costDiffBillDataSet);
        // Filtering comes after summing, because the owner, storage org, warehouse and location
        // filters are applied to the summed rows rather than in the cost record query.
        sumDataSet = filterGroupFields(sumDataSet);
        //根据查询的日期查询所对应查询天数内的所有区间数据
        DataSet allDataSet = handleIntervalDayGroupData(sumDataSet);
        //处理金额和数量
        allDataSet = dealAmountField(allDataSet);
        // The owner number column exists only when grouping by owner; addSumRow adds a matching
        // placeholder under the same condition.
        allDataSet = joinOwnerDataSet(allDataSet);
        //分类汇总
        DataSet resultDataSet = handleClassifiedMaterialDataSet(allDataSet);
        // Total-only mode appends one grand total to rows that are already grouped by material
        // group; otherwise the total goes under the detail rows.
        if(onlyShowSumRow){ //仅合计
            resultDataSet = addMatGroupSumRow(resultDataSet);
        }else{
            resultDataSet = addSumRow(resultDataSet);
        }


        return resultDataSet;
    }

    /**
     * 货主编码跟着货主走
     * @param resultDataSet
     * @return
     */
    private DataSet joinOwnerDataSet(DataSet resultDataSet) {
        // 汇总列货主编码跟着货主走
        if(hasGroup(groupType,"owner")){
            // The ownernumber column is a copy of the owner id, so sorting and display treat owner
            // and owner number as one value.
            resultDataSet = resultDataSet.addField("owner","ownernumber");
        }
        return resultDataSet;
    }

    /**
     * 处理金额和数量
     * @param resultDataSet
     * @return
     */
    private DataSet dealAmountField(DataSet resultDataSet) {
        // Collapses the split standard and actual columns into one amount per bucket, so three
        // intervals give range0amount, range1amount and range2amount alongside their quantities.
        String groupStr = getCommonGroupBy(false);
        StringBuilder select = new StringBuilder(groupStr);
        select.append(",calrange,baseqty,actualamount + standardamount as amount,currencyid");
        // Re-reads intervaldays from the filter, so the bucket count matches the columns built in
        // handleIntervalDayGroupData.
        String[] intervalDays = filterInfo.getString("intervaldays").split(",");
        for(int i = 0; i < intervalDays.length; i++){
            String prefixField = "range" + i;
            String qtyField = prefixField+"qty";
            String actualField = prefixField+"actualamount";
            String standardField = prefixField+"standardamount";
            String amountField = prefixField+"amount";
            // Each pair appends ",rangeNqty,rangeNactualamount+rangeNstandardamount as
            // rangeNamount" to the select.
            select.append(',').append(qtyField).append(',').append(actualField).append('+').append(standardField)
            .append(" as ").append(amountField);
        }
        return resultDataSet.select(select.toString());
    }

    /**
     * 获取区间时间的核算单据（归集表）数据
     * @param  sumDataSet 期初+查询日期核算单据
     */
    private DataSet handleIntervalDayGroupData(DataSet sumDataSet){
        // Window queries cover intervalStartDate to endDate for materials in materialIds; each
        // pass of the loop below cuts one window out of copies of these sets.
        DataSet rangeCostRecordSet = getAllIntervalDaysCostRecordDataSet();
        //调整单数据
        DataSet rangeCostAdjustSet = getAllIntervalDaysCostAdjustDataSet();
        //成本差异单数据
        DataSet rangeCostDiffBillSet = getAllIntervalDaysCostdiffBillDataSet();
        DataSet rangeInitBillSet = getAllIntervalDaysInitBillDataSet();
        //核算单据和仓库库存初始化录入单取相同的字段结构后合并
        String unionSelect = getFinalFields(true);
        // Init bills take part as receipts dated by their stock-in date, reshaped to the same
        // columns as cost records so the union lines up.
        rangeCostRecordSet = rangeCostRecordSet.select(unionSelect).union(rangeInitBillSet.select(unionSelect));
        //库龄区间
        String[] intervalDays = filterInfo.getString("intervaldays").split(",");

        //左表字段 = 期初+期间所有核算单据底下的其中字段
        StringBuilder leftFields = new StringBuilder(getCommonGroupBy(false));
        // The has* columns track the balance not yet assigned to a window; they start as copies of
        // the balance.
        leftFields.append(",calrange,baseqty,standardamount,actualamount,hasbaseqty,hasstandardamount,hasactualamount");
        // tempFields is leftFields without the has* columns, so getJudgeHasField can re-derive
        // those columns without duplicate names.
        StringBuilder tempFields = new StringBuilder(getCommonGroupBy(false));
        tempFields.append(",calrange,baseqty,standardamount,actualamount");

        // The has* copies are made once before the loop; each pass reduces them by what its window
        // took.
        sumDataSet = sumDataSet.addField("baseqty", "hasbaseqty").addField("standardamount", "hasstandardamount")
                .addField("actualamount", "hasactualamount");

        // The loop covers every interval except the last, which is filled afterwards from what
        // remains; sumDay is the cumulative day count and prevDay that of the window before.
        int sumDay = 0;
        int prevDay = 0;
        //遍历库龄，计算每个区间的结存金额和数量
        for(int i = 0; i < intervalDays.length - 1; i++){
            // For "30,60,90": pass 0 uses sumDay 30 and prevDay 0, pass 1 uses sumDay 90 and
            // prevDay 30, and 90 is never used as a window.
            int intervalDay = Integer.parseInt(intervalDays[i]);
            sumDay += intervalDay;
            //获取库龄对应的核算记录
            DataSet intervalSet = getIntervalRangeDataSet(rangeCostRecordSet.copy(), rangeCostAdjustSet.copy(), rangeCostDiffBillSet.copy(), sumDay, prevDay);
            prevDay = sumDay;
            String prefixField = "range" + i;
            // Renames the window totals to rangeN columns, so each pass adds its own three
            // columns.
            String rightFields = "baseqty as " + prefixField + "qty,standardamount as " + prefixField + "standardamount,actualamount as " + prefixField+"actualamount";
            //物料、区间进行左连接
            JoinDataSet joinDataSet = sumDataSet.leftJoin(intervalSet)
                    .on("material", "material")
                    .on("calrange", "calrange");
            // A left join keeps every balance row, including those with no receipt in the window,
            // and matches on the same grouping dimensions as the balance.
            joinDataSet = getTargetJoinDataSet(joinDataSet, false);
            //当前日期的核算记录的结存
            sumDataSet = joinDataSet.select(leftFields.toString().split(","), rightFields.split(",")).finish();
            //空的区间数量、金额转为0
            String dealAmountField = getDealAmountField(leftFields.toString(), prefixField);
            //返回 ...case when hasbaseqty > range0qty then hasbaseqty - range0qty else 0 end as hasbaseqty ...
            String judgeHasField = getJudgeHasField(tempFields.toString(), prefixField);
            // First nulls become 0, then the window is capped at the remaining balance and the
            // has* columns are reduced; see getJudgeHasField for the arithmetic.
            sumDataSet = sumDataSet.select(dealAmountField).select(judgeHasField);
            //range0qty，range0standardamount，range0actualamount
            rightFields = prefixField + "qty,"+prefixField + "standardamount," + prefixField + "actualamount";
            // The finished columns are carried forward into every later select.
            leftFields.append(',').append(rightFields);
            tempFields.append(',').append(rightFields);
        }

        // The last bucket holds stock older than all earlier windows, including any receipts older
        // than intervalStartDate.
        String prefixField = "range" + (intervalDays.length - 1);
        //最后一个区间 = 结存 - 前面各区间之和
        String moreXDayField = getMoreXDayField(leftFields.toString(), prefixField);
        // For example, balance 100 with range0qty 40 and range1qty 60 leaves range2qty 0.
        sumDataSet = sumDataSet.select(moreXDayField);
        String currencyid = filterInfo.getDynamicObject("localcurrency").getPkValue().toString();
        //增加本位币
        sumDataSet = sumDataSet.addField(currencyid, "currencyid");
        return sumDataSet;
    }


    /**
     * 获取所有库龄区间的核算记录金额
     *
     * @return
     */
    private DataSet getAllIntervalDaysCostRecordDataSet() {

        // Only receipt movements count as ageing stock: IN rows with a positive quantity, or OUT
        // rows with a negative quantity.
        QFilter q = getCostRecordFilter();
        q.and("bookdate", "<=", endDate);
        //往前推算 = 查询日期 - 库龄总计天数
        q.and("bookdate", ">=", intervalStartDate);
        //需要过滤物料，物料包含有期初或截止结存日期的结存
        q.and("entry.material", "in", materialIds);
        // The quantity sign is read from entry.baseqty before it is signed by calbilltype in the
        // select.
        QFilter billTypeFilter = QFilter.of("calbilltype = 'IN' and entry.baseqty > 0");
        billTypeFilter.or(QFilter.of("calbilltype = 'OUT' and entry.baseqty < 0"));
        q.and(billTypeFilter);
        QFilter billStatusf = new QFilter("billstatus", "=", "C");//-----增加过滤条件------只查询审核状态的单据
        q.and(billStatusf);

        String fields = getCostRecordFields(true);
        // Status C limits the rows to audited cost records, as in getCostRecordDataSet.
        DataSet rangeSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", fields, new QFilter[] {q}, null);
        String filterStr = getNoStatisticalFilterStr();
        // Bill, business type and scheme combinations chosen as non-statistical are removed before
        // transfer matching.
        rangeSet = rangeSet.filter(filterStr);
        //调拨单据的调入调出数据
        DataSet transBillSet = getTransBillDataSet(rangeSet.copy());
        // Transfer columns come from getTransBillDataSet; rows that are not transfers get nulls in
        // all of them.
        String transdirFields = "transtype,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,outowner,outcostaccount,outcalrange";
        String[] rangeFields = rangeSet.getRowMeta().getFieldNames();
        // Left join on bill entry and material, so rows that are not transfers stay and keep null
        // transfer columns.
        rangeSet = rangeSet.leftJoin(transBillSet)
                .on("bizbillentryid", "bizbillentryid")
                .on("material", "material")
                .select(rangeFields, transdirFields.split(","))
                .finish();
        // Transfers whose in and out sides match at the finest grouping level are dropped, so
        // moving stock inside one report row is not counted as a new receipt that resets its age.
        String filterString = null;
        //过滤出来调拨单已经把仓库，或者仓库组，或者库存组织不一样的数据
        if(hasGroup(groupType,"location")){
            // With location grouping, a row is kept when either side's location is missing, when
            // both locations are missing and the warehouses are missing or differ, or when both
            // locations are present and differ.
            filterString = "(inlocation = null and outlocation <> null) or (inlocation <> null and outlocation = null)" +
                    " or (inlocation = null and outlocation = null and (inwarehouse = null or outwarehouse = null or " +
                    "(inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse)))" +
                    " or (inlocation <> null and outlocation <> null and inlocation <> outlocation)";
        }else if(hasGroup(groupType,"warehouse")){
            // With warehouse grouping, a row is kept when either warehouse is null or the two
            // differ; a row with no transfer data has null warehouses and is kept.
            filterString = "inwarehouse = null or outwarehouse = null " +
                    "or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse)";
        }else if(hasGroup(groupType,"group")){
            // With warehouse-group grouping, a transfer type other than 'A' or differing groups
            // keeps the row.
            filterString = "transtype <> 'A' or ingroup = null or outgroup = null " +
                    "or (ingroup <> null and outgroup <> null and ingroup <> outgroup)";
        }else if(hasGroup(groupType,"storageorg")){
            // With storage-org grouping, only transfers of type 'A' are dropped;
            // getTransBillDataSet sets that type for in-transit pairs that have the same storage
            // org on both sides.
            filterString = "transtype = null or transtype <> 'A'";
        }else if(hasGroup(groupType,"owner")){
            // With owner grouping, only transfers between identical owners are dropped.
            filterString = "inowner = null or outowner = null or (inowner <> null and outowner <> null and inowner <> outowner)";
        }else if (groupType.equals(",A,")) {//仅按物料汇总
            // Material-only grouping drops just transfers that stay inside the same cost account.
            filterString = "costaccountid = null or outcostaccount = null or  (costaccountid <> outcostaccount)";
        }

        if(filterString != null){
            // A transfer between different cost ranges is always kept, whatever the grouping,
            // since buckets are keyed by calrange.
            String calrangeFilterString = " or (calrange <> null and outcalrange <> null and calrange <> outcalrange)";
            rangeSet = rangeSet.filter(filterString + calrangeFilterString);
        }

        //不按货位汇总时排除该单据类型的核算单据
        if(!hasGroup(groupType, "location")){
            // Records of this bill type count only when grouping by location.
            rangeSet = rangeSet.filter("billtype.id <> 757727698490869760");
        }

        return rangeSet;
    }

    /**
     * 获取所有库龄区间的调整单金额
     *
     * @return
     */
    private DataSet getAllIntervalDaysCostAdjustDataSet() {
        // Unlike getCostAdjustDataSet, no difftype restriction applies here; all adjustments in
        // the window that update cost are included.
        QFilter q = getCostAdjustFilter();
        q.and("bookdate", "<=", endDate);
        //往前推算 = 查询日期 - 库龄总计天数
        q.and("bookdate", ">=", intervalStartDate);
        q.and("entryentity.material", "in", materialIds);
        // Only adjustments that update cost take part.
        q.and("isupdatecost", "=", "1");
        DataSet costAdjustSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costadjustbill", getCostAdjustFields(isContainDiffer, true), new QFilter[] {q}, null);

        return costAdjustSet;
    }

    /**
     * 获取所有库龄区间的调成本差异单金额
     *
     * @return
     */
    private DataSet getAllIntervalDaysCostdiffBillDataSet() {
        // The difference bill query uses the same filter as adjustments, on the cost-difference
        // bill entity.
        QFilter q = getCostAdjustFilter();
        q.and("bookdate", "<=", endDate);
        //往前推算 = 查询日期 - 库龄总计天数
        q.and("bookdate", ">=", intervalStartDate);
        q.and("entryentity.material", "in", materialIds);
        q.and("isupdatecost", "=", "1");
        DataSet costDiffBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_stdcostdiffbill", getCostdiffBillFields(isContainDiffer, true), new QFilter[] {q}, null);

        return costDiffBillSet;
    }

    /**
     * 获取所有库龄区间的仓库初始化录入单金额
     * @return
     */
    private DataSet getAllIntervalDaysInitBillDataSet() {
        // Init bills are dated by the stock-in date of their entries rather than by a bookdate,
        // and carry no isupdatecost condition.
        QFilter q = getCostAdjustFilter();
        q.and("entryentity.stockindate", "<=", endDate);    //入库日期 <= 查询日期
        q.and("entryentity.stockindate", ">=", intervalStartDate);  //   >=起始查询日期
        q.and("entryentity.material", "in", materialIds);
        DataSet initBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_initbill", getInitBillFields(true), new QFilter[] {q}, null);
        return initBillSet;
    }

    /**
     * 调拨单据的调入调出数据查询
     * @param costRecordSet
     * @return
     */
    private DataSet getTransBillDataSet(DataSet costRecordSet) {
        //id list
        List<Long> bizBillEntryIdList = new ArrayList<>();
        //在途调拨分录
        Set<Long> transZaiTuEntryIdSet = new HashSet<>();
        // Builds the in and out dimensions of each transfer entry from four sources: direct
        // transfer bills, transfer-in bills, in-transit pairs found in cost records, and
        // transfer-out bills. The union has the same columns for every source.
        Set<Long> transOutEntryIdSet = new HashSet<>();
        Set<Long> transInEntryIdSet = new HashSet<>();
        Set<Long> transInZaiTuIdSet = new HashSet<>();
        Date mindate = null;
        Date maxdate = null;
        Set<Long> storageorgIds = new HashSet<>(16);
        // Collects every bill entry id and the bookdate range, so the follow-up cost record query
        // is limited to the same dates.
        for (Row row : costRecordSet.copy()) {
            Long bizbillentryid = row.getLong("bizbillentryid");
            bizBillEntryIdList.add(bizbillentryid);
            Date bookdate = row.getDate("bookdate");
            if (mindate == null || mindate.after(bookdate)) {
                mindate = bookdate;
            }

            if (maxdate == null || maxdate.before(bookdate)) {
                maxdate = bookdate;
            }
            Long storageorgId = row.getLong("storageorg");
            storageorgIds.add(storageorgId);
        }

        // A direct transfer bill holds both sides on one entry; warehouse and location are the in
        // side, and outwarehouse and outlocation the out side.
        String fields = "transtype,billentry.id as bizbillentryid,billentry.material.masterid as material,billentry.warehouse.group as ingroup,billentry.outwarehouse.group as outgroup,"
                + "billentry.warehouse as inwarehouse,billentry.outwarehouse as outwarehouse,billentry.location as inlocation,billentry.outlocation as outlocation,"
                + "billentry.owner as inowner,billentry.outowner as outowner";

        //直接调拨单
        QFilter q = new QFilter("billentry.id", "in", bizBillEntryIdList);
        DataSet transdirBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_transdirbill", fields, q.toArray(), null);
        // The OUT cost record of the same direct transfer entry gives the out cost account and
        // cost range used by the cost-account and calrange filters.
        QFilter outBillFilter = new QFilter("entry.bizbillentryid", "in", bizBillEntryIdList);
        outBillFilter.and("calbilltype", "=", "OUT");
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        outBillFilter.and(billStatusf);
        outBillFilter.and("costaccount", "=", filter_costAccount.getPkValue());
        outBillFilter.and("bookdate", "<=", maxdate);
        outBillFilter.and("bookdate", ">=", mindate);

        // Limited to the selected cost account; the entry ids come from the whole record set, not
        // only from direct transfers.
        DataSet dirCostRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                "entry.bizbillentryid as bizbillentryid,costaccount as outcostaccount,entry.calrange as outcalrange", outBillFilter.toArray(), null);
        // Left join, so a direct transfer without an OUT record keeps null out cost account and
        // range.
        transdirBillSet = transdirBillSet.leftJoin(dirCostRecordSet).on("bizbillentryid", "bizbillentryid").select(
                transdirBillSet.getRowMeta().getFieldNames(), new String[] {"outcostaccount", "outcalrange"}).finish();
        String allFields = "transtype,bizbillentryid,material,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,outowner,outcostaccount,outcalrange";
        // Reorders to allFields, the shared column order needed by the unions at the end.
        transdirBillSet = transdirBillSet.select(allFields);


        //移动入库
        DataSet transInInDateSet = costRecordSet.copy().filter("billtype.id = " + transInBillType);
        // Resets the date range and org set, so the transfer-in lookup uses only the dates of rows
        // of that bill type.
        mindate = null;
        maxdate = null;
        storageorgIds = new HashSet<>(16);
        for (Row row : transInInDateSet) {
            Long bizbillentryid = row.getLong("bizbillentryid");
            transInEntryIdSet.add(bizbillentryid);
            Date bookdate = row.getDate("bookdate");
            if (mindate == null || mindate.after(bookdate)) {
                mindate = bookdate;
            }

            if (maxdate == null || maxdate.before(bookdate)) {
                maxdate = bookdate;
            }
            Long storageorgId = row.getLong("storageorg");
            storageorgIds.add(storageorgId);
        }

        //在途调拨单
        QFilter transInFilter = new QFilter("entry.bizbillentryid", "in", transInEntryIdSet);
        // An OUT cost record with the same bill type and entry marks the entry as in transit;
        // those entries are paired below instead of being looked up on transfer-in bills.
        transInFilter.and("calbilltype", "=", "OUT");
        transInFilter.and("billtype.id", "=", transInBillType);
        transInFilter.and("costaccount", "=", filter_costAccount.getPkValue());
        transInFilter.and("bookdate", "<=", maxdate);
        transInFilter.and("bookdate", ">=", mindate);
        DataSet transInOutSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                "entry.bizbillentryid as bizbillentryid", transInFilter.toArray(), null);

        // Consumes the query result once to fill the in-transit id set.
        for (Row row : transInOutSet) {
            Long bizbillentryid = row.getLong("bizbillentryid");
            //移动入库在途数据
            transInZaiTuIdSet.add(bizbillentryid);
        }

        // The remaining transfer-in entries are resolved through their source entries on
        // transfer-in bills.
        transInEntryIdSet.removeAll(transInZaiTuIdSet);
        DataSet transInBillSet = getTransBillByTransType(transInEntryIdSet, "IN", storageorgIds, maxdate, mindate);


        //在途数据
        String ZaiTuIdSetString = transInZaiTuIdSet.toString();
        // Set.toString gives "[11, 12]"; removing the brackets leaves "11, 12" for the in-list,
        // and an empty set becomes "", which skips this block.
        ZaiTuIdSetString = ZaiTuIdSetString.substring(1, ZaiTuIdSetString.length()-1);
        DataSet transZaiTUDataSet = null;
        //将在途数据调出的核算记录关联到调入数据中
        if(ZaiTuIdSetString != null && !"".equals(ZaiTuIdSetString)) {
            // Evaluated as (out-type bill and IN) or entry in the in-transit ids, so rows that
            // came in on out-type bills join the in-transit rows.
            String filterString = "billtype.id = " + transOutBillType + " and calbilltype = 'IN' or bizbillentryid in (" + ZaiTuIdSetString + ")";
            transZaiTUDataSet  = costRecordSet.copy().filter(filterString);

            // The in side is taken from these records themselves; the out side comes from the
            // matching OUT cost records queried below.
            String transOutInFields = "material,warehouse as inwarehouse,group as ingroup,location as inlocation,owner as inowner,storageorg as instorageorg,bizbillentryid";
            String transOutOutFields = "entry.warehouse as outwarehouse,entry.warehouse.group as outgroup,entry.location as outlocation,entry.owner as outowner,storageorgunit as outstorageorg,entry.bizbillentryid as bizbillentryid,costaccount as outcostaccount,entry.calrange as outcalrange";
            transZaiTUDataSet = transZaiTUDataSet.select(transOutInFields);

            // Collects the entry ids of all selected rows, including those matched only by bill
            // type.
            for (Row row : transZaiTUDataSet.copy()) {
                Long bizbillentryid = row.getLong("bizbillentryid");
                transZaiTuEntryIdSet.add(bizbillentryid);
            }

            // No date limit here, unlike the other cost record lookups; only the entry ids and
            // cost account restrict it.
            QFilter transOutFilter = new QFilter("entry.bizbillentryid", "in", transZaiTuEntryIdSet);
            transOutFilter.and("calbilltype", "=", "OUT");
            transOutFilter.and("costaccount", "=", filter_costAccount.getPkValue());

            DataSet transOutOutSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                    transOutOutFields, transOutFilter.toArray(), null);

            String transLeftFields = "material,inwarehouse,ingroup,inlocation,inowner,instorageorg,bizbillentryid";
            String transRightFields = "outwarehouse,outgroup,outlocation,outowner,outstorageorg,outcostaccount,outcalrange";
            // Transfer type is 'A' when both sides belong to the same storage org and 'B'
            // otherwise, which is what the storage-org and group filters test.
            String transOutFinalFields = "material,ingroup,inwarehouse,inlocation,inowner,outwarehouse,outgroup,outlocation,outowner,"
                    + "case when instorageorg=outstorageorg then 'A' else 'B' end as transtype,bizbillentryid,outcostaccount,outcalrange";
            // Inner join, so in-transit rows without a matching OUT record are left out of the
            // transfer data.
            transZaiTUDataSet = transZaiTUDataSet.join(transOutOutSet)
                    .on("bizbillentryid", "bizbillentryid")
                    .select(transLeftFields.split(","),transRightFields.split(",")).finish();
            transZaiTUDataSet = transZaiTUDataSet.select(transOutFinalFields).select(allFields);
        }


        //调出数据
        DataSet transOutDataSet = costRecordSet.filter("billtype.id = " + transOutBillType + " and calbilltype = 'OUT'");
        // Reads costRecordSet without copying, which is its last use in this method.
        mindate = null;
        maxdate = null;
        storageorgIds = new HashSet<>(16);
        for (Row row : transOutDataSet) {
            Long bizbillentryid = row.getLong("bizbillentryid");
            transOutEntryIdSet.add(bizbillentryid);
            Date bookdate = row.getDate("bookdate");
            if (mindate == null || mindate.after(bookdate)) {
                mindate = bookdate;
            }
            if (maxdate == null || maxdate.before(bookdate)) {
                maxdate = bookdate;
            }
            Long storageorgId = row.getLong("storageorg");
            storageorgIds.add(storageorgId);
        }

        // Transfer-out entries are resolved through their source entries; there the bill gives the
        // out side and the source cost record gives the in side.
        DataSet transOutBillSet = getTransBillByTransType(transOutEntryIdSet, "OUT", storageorgIds, maxdate, mindate);

        //合并所有调拨数据
        DataSet transBillSet = transdirBillSet.union(transInBillSet).union(transOutBillSet);
        // In-transit data exists only when at least one in-transit id was found.
        if(transZaiTUDataSet != null) {
            transBillSet = transBillSet.union(transZaiTUDataSet);
        }
        return transBillSet;
    }


    private DataSet getTransBillByTransType(Set<Long> transEntryIdSet, String type, Set<Long> storageorgIds, Date maxdate, Date mindate) {
        // type decides which transfer bill entity is read and which side its own entry fills; the
        // source entry's cost record fills the other side.
        String allFields = "transtype,bizbillentryid,material,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,outowner,outcostaccount,outcalrange";
        String entityNum;
        String selectFields;
        String recordFields;
        String transRecordLeftFields;
        String transRecordRightFields;

        //按调入或调出组装查询字段
        if("IN".equals(type)){
            // Transfer-in: the bill's warehouse, group, location and owner are the in side.
            entityNum = "im_transinbill";
            selectFields = "transtype,billentry.material.masterid as material,billentry.warehouse as inwarehouse,"
                    + "billentry.warehouse.group as ingroup, billentry.location as inlocation,billentry.owner as inowner,"
                    + "billentry.srcbillentryid as srcbillentryid,billentry.srcbillid as srcbillid,billentry.id as bizbillentryid";
            recordFields = "entry.warehouse as outwarehouse,entry.warehouse.group as outgroup,entry.location as outlocation,"
                    + "entry.owner as outowner,entry.bizbillentryid as entryid,costaccount as outcostaccount,entry.calrange as outcalrange";
            transRecordLeftFields = "transtype,material,inwarehouse,ingroup,inlocation,inowner,bizbillentryid";
            transRecordRightFields = "outwarehouse,outgroup,outlocation,outowner,outcostaccount,outcalrange";
        }else{
            // Transfer-out: the bill's own fields are the out side, and the source record's fields
            // are stored under the in names.
            entityNum = "im_transoutbill";
            selectFields = "transtype,billentry.material.masterid as material,billentry.warehouse as outwarehouse,"
                    + "billentry.warehouse.group as outgroup, billentry.location as outlocation,billentry.owner as outowner,"
                    + "billentry.srcbillentryid as srcbillentryid,billentry.srcbillid as srcbillid,billentry.id as bizbillentryid";
            recordFields = "entry.warehouse as inwarehouse,entry.warehouse.group as ingroup,entry.location as inlocation,"
                    + "entry.owner as inowner,entry.bizbillentryid as entryid,costaccount as outcostaccount,entry.calrange as outcalrange";
            transRecordLeftFields = "transtype,material,outwarehouse,outgroup,outlocation,outowner,bizbillentryid";
            transRecordRightFields = "inwarehouse,ingroup,inlocation,inowner,outcostaccount,outcalrange";
        }

        // Bills are limited to the given entries, storage orgs and bookdate range gathered by the
        // caller.
        QFilter transQ = new QFilter("billentry.id", "in", transEntryIdSet);
        //查询组织
        transQ.and("org", "in", storageorgIds);
        transQ.and("bookdate", "<=", maxdate);
        transQ.and("bookdate", ">=", mindate);

        // Source entry and bill ids are collected from a copy, so transBillSet can still be joined
        // afterwards.
        DataSet transBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, selectFields, transQ.toArray(), null);
        Set<Long> bizBillEntryIds = new HashSet<>();
        Set<Long> bizBillIds = new HashSet<>(16);
        for (Row row : transBillSet.copy()) {
            Long entryId = row.getLong("srcbillentryid");
            Long billid = row.getLong("srcbillid");
            bizBillEntryIds.add(entryId);
            bizBillIds.add(billid);
        }
        // Cost records of the source entries, restricted to the selected cost account and source
        // bills.
        QFilter transRecordFilter = new QFilter("entry.bizbillentryid", "in", bizBillEntryIds);
        QFilter transReocrdIdsFilter = new QFilter("bizBillId", "in", bizBillIds);
        transRecordFilter.and(transReocrdIdsFilter);
        transRecordFilter.and("costaccount", "=", filter_costAccount.getPkValue());
        transRecordFilter.and("bizbillid", "in", bizBillIds);
        DataSet transOutBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                recordFields, transRecordFilter.toArray(), null);

        // Left join on the source entry id; a bill without a source cost record keeps nulls on the
        // other side.
        transBillSet = transBillSet.leftJoin(transOutBillSet).on("srcbillentryid", "entryid")
                .select(transRecordLeftFields.split(","), transRecordRightFields.split(","))
                .finish();

        transBillSet = transBillSet.select(allFields);
        return transBillSet;
    }


    /**
     * 根据条件构建数据集
     *
     * @param joinDataSet
     * @param isNeedFilterFields
     * @return
     */
    private JoinDataSet getTargetJoinDataSet(JoinDataSet joinDataSet, boolean isNeedFilterFields) {
        // Adds join keys in the same hierarchy as getCommonGroupBy(false): location implies
        // warehouse, group and storage org; warehouse implies group and storage org; group implies
        // storage org.
        Set<String> joinStrSet = new HashSet<>(16);
        // 货主类型+货主
        if (hasGroup(groupType, "owner")) {
            // Owner rows are matched on owner type as well as owner id.
            joinDataSet = joinDataSet.on("ownertype", "ownertype");
            joinDataSet = joinDataSet.on("owner", "owner");
            joinStrSet.add("ownertype");
            joinStrSet.add("owner");
        }
        // 库存组织
        if (hasGroup(groupType, "storageorg")) {
            joinDataSet = joinDataSet.on("storageorg", "storageorg");
            joinStrSet.add("storageorg");
        }
        // 库存组织、仓库组
        if (hasGroup(groupType, "group")) {
            // Adds storageorg for group only when storage org grouping has not already added it,
            // so no key is joined twice.
            if (!hasGroup(groupType, "storageorg")) {
                joinDataSet = joinDataSet.on("storageorg", "storageorg");
                joinStrSet.add("storageorg");
            }
            joinDataSet = joinDataSet.on("group", "group");
            joinStrSet.add("group");
        }
        // 库存组织、仓库组、仓库
        if (hasGroup(groupType, "warehouse")) {
            // Each parent key is added by the first level that needs it; lower levels skip parents
            // already present.
            if (!hasGroup(groupType, "storageorg") && !hasGroup(groupType, "group")) {
                joinDataSet = joinDataSet.on("storageorg", "storageorg");
                joinStrSet.add("storageorg");
            }
            if (!hasGroup(groupType, "group")) {
                joinDataSet = joinDataSet.on("group", "group");
                joinStrSet.add("group");
            }
            joinDataSet = joinDataSet.on("warehouse", "warehouse");
            joinStrSet.add("warehouse");
        }
        // 库存组织、仓库组、仓库、货位
        if (hasGroup(groupType, "location")) {
            // Location adds storageorg only when no higher level has done so, which mirrors
            // getCommonGroupBy.
            if (!hasGroup(groupType, "storageorg") && !hasGroup(groupType, "group")
                    && !hasGroup(groupType, "warehouse")) {
                joinDataSet = joinDataSet.on("storageorg", "storageorg");
                joinStrSet.add("storageorg");
            }
            if (!hasGroup(groupType, "group") && !hasGroup(groupType, "warehouse")) {
                joinDataSet = joinDataSet.on("group", "group");
                joinStrSet.add("group");
            }
            if (!hasGroup(groupType, "warehouse")) {
                joinDataSet = joinDataSet.on("warehouse", "warehouse");
                joinStrSet.add("warehouse");
            }
            joinDataSet = joinDataSet.on("location", "location");
            joinStrSet.add("location");
        }
        // 批号
        if (hasGroup(groupType, "lot")) {
            joinDataSet = joinDataSet.on("lot", "lot");
            joinStrSet.add("lot");
        }
        // 跟踪号
        if (hasGroup(groupType, "tracknumber")) {
            joinDataSet = joinDataSet.on("tracknumber", "tracknumber");
            joinStrSet.add("tracknumber");
        }
        // 辅助属性
        if (hasGroup(groupType, "assist")) {
            joinDataSet = joinDataSet.on("assist", "assist");
            joinStrSet.add("assist");
        }
        // Filter-only dimensions are joined only on request; handleIntervalDayGroupData passes
        // false because its rows no longer carry those columns.
        if (isNeedFilterFields && filterFields != null) {
            for (String name : filterFields.split(",")) {
                joinDataSet = joinDataSet.on(name, name);
                joinStrSet.add(name);
            }
        }

        // joinStrSet lets a dimension that is already a key be skipped, and the rest join only
        // when grouped.
        if (calDimensionSet != null && calDimensionSet.size() > 0) {
            for (String calDimension : calDimensionSet) {
                if (joinStrSet.contains(calDimension)) {
                    continue;
                }
                if (hasGroup(groupType, calDimension)) {
                    joinDataSet = joinDataSet.on(calDimension, calDimension);
                }
            }
        }

        return joinDataSet;
    }

    /**
     * 返回分组
     *
     * @param groupDataSet
     * @return
     */
    private GroupbyDataSet getGroupDataSet(GroupbyDataSet groupDataSet) {
        Set<String> maxPStrSet = new HashSet<>(16);
        //货主
        if (hasGroup(groupType, "owner")) {
            groupDataSet = groupDataSet.maxP("actualamount", "ownertype");
            groupDataSet = groupDataSet.maxP("actualamount", "owner");
            maxPStrSet.add("ownertype");
            maxPStrSet.add("owner");
        }
        // 库存组织
        if (hasGroup(groupType, "storageorg")) {
            groupDataSet = groupDataSet.maxP("actualamount", "storageorg");
            maxPStrSet.add("storageorg");
        }
        // 库存组织、仓库组
        if (hasGroup(groupType, "group")) {
            if (!hasGroup(groupType, "storageorg")) {
                groupDataSet = groupDataSet.maxP("actualamount", "storageorg");
                maxPStrSet.add("storageorg");
            }
            groupDataSet = groupDataSet.maxP("actualamount", "group");
            maxPStrSet.add("group");
        }
        // 库存组织、仓库组、仓库
        if (hasGroup(groupType, "warehouse")) {
            if (!hasGroup(groupType, "storageorg") && !hasGroup(groupType, "group")) {
                groupDataSet = groupDataSet.maxP("actualamount", "storageorg");
                maxPStrSet.add("storageorg");
            }
            if (!hasGroup(groupType, "group")) {
                groupDataSet = groupDataSet.maxP("actualamount", "group");
                maxPStrSet.add("group");
            }
            groupDataSet = groupDataSet.maxP("actualamount", "warehouse");
            maxPStrSet.add("warehouse");
        }
        // 库存组织、仓库组、仓库、货位
        if (hasGroup(groupType, "location")) {
            if (!hasGroup(groupType, "storageorg") && !hasGroup(groupType, "group")
                    && !hasGroup(groupType, "warehouse")) {
                groupDataSet = groupDataSet.maxP("actualamount", "storageorg");
                maxPStrSet.add("storageorg");
            }
            if (!hasGroup(groupType, "group") && !hasGroup(groupType, "warehouse")) {
                groupDataSet = groupDataSet.maxP("actualamount", "group");
                maxPStrSet.add("group");
            }
            if (!hasGroup(groupType, "warehouse")) {
                groupDataSet = groupDataSet.maxP("actualamount", "warehouse");
                maxPStrSet.add("warehouse");
            }
            groupDataSet = groupDataSet.maxP("actualamount", "location");
            maxPStrSet.add("location");
        }
        // 批号
        if (hasGroup(groupType, "lot")) {
            groupDataSet = groupDataSet.maxP("actualamount", "lot");
            maxPStrSet.add("lot");
        }
        // 跟踪号
        if (hasGroup(groupType, "tracknumber")) {
            groupDataSet = groupDataSet.maxP("actualamount", "tracknumber");
            maxPStrSet.add("tracknumber");
        }
        // 辅助属性
        if (hasGroup(groupType, "assist")) {
            groupDataSet = groupDataSet.maxP("actualamount", "assist");
            maxPStrSet.add("assist");
        }
        if (filterFields != null) {
            for (String name : filterFields.split(",")) {
                groupDataSet = groupDataSet.maxP("actualamount", name);
                maxPStrSet.add(name);
            }
        }

        if (calDimensionSet != null && calDimensionSet.size() > 0) {
            for (String calDimension : calDimensionSet) {
                if (maxPStrSet.contains(calDimension)) {
                    continue;
                }
                if (hasGroup(groupType, calDimension)) {
                    groupDataSet = groupDataSet.maxP("actualamount", calDimension);
                }
            }
        }

        return groupDataSet;
    }

    /**
     * 获取最后一个区间字段（>x的天数）
     *
     * @param leftFields
     * @param prefixField
     * @return
     */
    private String getMoreXDayField(String leftFields, String prefixField) {
        // Builds the final-bucket columns as the balance minus every earlier bucket.
        String qtyField = prefixField+"qty";
        String standardAmountField = prefixField+"standardamount";
        String actualAmountField = prefixField+"actualamount";
        StringBuilder resultStr = new StringBuilder(leftFields).append(",");
        String[] intervalDays = filterInfo.getString("intervaldays").split(",");
        StringBuilder qtyStr = new StringBuilder("baseqty");
        StringBuilder standardStr = new StringBuilder("standardamount");
        StringBuilder actualStr = new StringBuilder("actualamount");

        // For three intervals this yields "baseqty - range0qty - range1qty as range2qty", and the
        // same for the two amounts.
        for(int i = 0; i < intervalDays.length - 1; i++){
            String prevPrefixField = "range" + i;
            qtyStr = qtyStr.append(" - ").append(prevPrefixField+"qty");
            standardStr = standardStr.append(" - ").append(prevPrefixField+"standardamount");
            actualStr = actualStr.append(" - ").append(prevPrefixField+"actualamount");

        }

        // The result also keeps every column in leftFields, so the select drops nothing.
        resultStr.append(qtyStr).append(" as ").append(qtyField).append(',');
        resultStr.append(standardStr).append(" as ").append(standardAmountField).append(',');
        resultStr.append(actualStr).append(" as ").append(actualAmountField);
        return resultStr.toString();
    }

    /**
     * 将为空的数据变成0
     *
     * @param leftFields
     * @param prefixField
     * @return
     */
    private String getDealAmountField(String leftFields, String prefixField) {
        // Replaces the nulls left by the window left join with 0; the first case tests = null and
        // the other two test <> null, which gives the same result.
        String qtyField = prefixField+"qty";
        String standardAmountField = prefixField+"standardamount";
        String actualAmountField = prefixField+"actualamount";
        String resultStr = leftFields + ", case when " + qtyField + "= null then 0 else " + qtyField +" end as "+ qtyField;
        resultStr += ", case when " + standardAmountField + " <> null  then  " + standardAmountField +" else 0 end as "+ standardAmountField;
        resultStr += ", case when " + actualAmountField + " <> null then " + actualAmountField + " else 0 end as " + actualAmountField;
        return resultStr;
    }

    /**
     * 根据当前结存，从第一个区间按序递减扣除，区间的数量、金额不超过剩余结存。
     *
     * @param leftFields
     * @param prefixField
     * @return
     */
    private String getJudgeHasField(String leftFields, String prefixField) {
        // Caps a window at the balance still unassigned and moves what it takes out of the has*
        // columns; all cases read the values from before this select.
        String qtyField = prefixField+"qty";
        String standardAmountField = prefixField+"standardamount";
        String actualAmountField = prefixField+"actualamount";
        // Quantity: has 100 and window 40 give window 40 and has 60; has 60 and window 80 give
        // window 60 and has 0.
        String resultStr = leftFields + " ,case when hasbaseqty > "+qtyField+" then hasbaseqty - "+qtyField+" else 0  end as hasbaseqty" ;
        resultStr += "  ,case when hasbaseqty > " + qtyField +" then "+qtyField+" else hasbaseqty  end as "+qtyField +" ";
        // The standard amount is capped the same way, on its own, without regard to the quantity
        // result.
        resultStr += " ,case when hasstandardamount > " + standardAmountField +" then hasstandardamount - "+standardAmountField+" else 0  end as hasstandardamount" ;
        resultStr += "  ,case when hasstandardamount > " + standardAmountField +" then "+standardAmountField+" else hasstandardamount  end as "+standardAmountField +" ";
        // The actual amount follows the quantity: once the window uses up the remaining quantity,
        // it takes the whole remaining actual amount, for example has 500 and window 900 give
        // window 500 and has 0.
        resultStr += " ,case when hasbaseqty <= "+qtyField +" then 0" ;
        resultStr += "  when hasactualamount > " + actualAmountField +" then hasactualamount - "+actualAmountField +" else 0  end as hasactualamount" ;
        resultStr += "  ,case when hasbaseqty <= " + qtyField +" then hasactualamount" ;
        resultStr += "  when hasactualamount > " + actualAmountField +" then "+actualAmountField+" else hasactualamount  end as "+actualAmountField +" ";
        return resultStr;
    }

    /**
     * 区间单据
     *
     * @param rangeCostRecordSet 核算记录包含所有日期的全部数据
     * @param rangeCostAdjustSet 调整单
     * @param rangeCostDiffBillSet 成本差异单
     * @param sumDay        区间结束天数
     * @param prevDay       区间开始天数
     * @return
     */
    private DataSet getIntervalRangeDataSet(DataSet rangeCostRecordSet, DataSet rangeCostAdjustSet,
                                            DataSet rangeCostDiffBillSet, int sumDay, int prevDay) {
        // The window runs from sumDay - 1 days back to prevDay days back, both inclusive, so
        // "30,60" gives days 0 to 29 and then 30 to 89, with no overlap.
        Date endRangeDate = getTargetDateBySubDay(endDate, prevDay);
        Date startRangeDate = getTargetDateBySubDay(endDate, sumDay - 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only the date part is compared, so the time of day of bookdate and of the bounds has no
        // effect.
        String filterStr = "date(year(bookdate),month(bookdate),day(bookdate)) <= date(year(%1$s),month(%1$s),day(%1$s))  "
                + "and date(year(bookdate),month(bookdate),day(bookdate)) >=  date(year(%2$s),month(%2$s),day(%2$s))";

        String endDateStr = "to_date('"+sdf.format(endRangeDate)+"','yyyy-MM-dd')";
        String startDateStr = "to_date('"+sdf.format(startRangeDate)+"','yyyy-MM-dd')";
        filterStr = String.format(filterStr,  endDateStr,  startDateStr);

        // Groups with storage org always present, since standard prices and pricing joins need it;
        // it is dropped only in the final grouping.
        String[] groupStrs = ("calrange," + getCommonGroupBy(true)).split(",");

        //过滤期间
        rangeCostRecordSet = rangeCostRecordSet.filter(filterStr);
        //单据的成本区间数据
        Map<String,List<Map<String,Object>>> paramsMap  = new HashMap<>(16);
        //将数据转成map，根据key分组
        for(Row row:rangeCostRecordSet.copy()){
            // One lookup request per record entry, keyed by entry id, with the query date as price
            // date and priority "0".
            Map<String,Object> param = new HashMap<>(16);
            Long calorgId = row.getLong("calorgid");
            Long costAccountId = row.getLong("costaccountid");
            Long storageorgId = row.getLong("storageorg");
            // Requests are grouped per calculation org and cost account in the form
            // "calorgId_costAccountId".
            String  paramKey = calorgId+"_"+costAccountId;
            param.put("uniqueID",row.getLong("entryid"));
            param.put("invorg",storageorgId);
            param.put("date",endDate);
            param.put("material",row.getLong("material"));
            param.put("priority","0");
            if(calDimensionSet != null && calDimensionSet.size() > 0) {
                for(String calDimension : calDimensionSet) {
                    Object value = row.get(calDimension);
                    if(value != null) {
                        if(value instanceof DynamicObject) {
                            param.put(calDimension, ((DynamicObject)value).getPkValue());
                        }else {
                            param.put(calDimension, value);
                        }
                    }else {
                        // A missing dimension value is sent as 0L, so every request carries every
                        // configured dimension.
                        param.put(calDimension, 0L);
                    }
                }
            }
            //计算单据区间标准所需数据
            List<Map<String,Object>> params = paramsMap.get(paramKey);
            // Creates the list on the first entry for a key and appends later entries.
            if(null==params||params.size()==0){
                params = new ArrayList<>(16);
                params.add(param);
                paramsMap.put(paramKey,params);
            }else{
                params.add(param);
            }
        }

        // With differences included, the recorded standard amount is kept and the price lookup
        // result goes unused.
        if(isContainDiffer){  //标准成本+成本差异
            String finalField = getFinalFields(true);
            rangeCostRecordSet = rangeCostRecordSet.select(finalField);
        }else{
            // The standard price is joined per entry; an entry without a price gets null, and so
            // does its standard amount.
            DataSet costInfoSet = getStandardPriceDataSet(materialIds,paramsMap);
            rangeCostRecordSet = rangeCostRecordSet.join(costInfoSet,JoinType.LEFT)
                    .on("entryid", "entryid")
                    .select(rangeCostRecordSet.getRowMeta().getFieldNames(), new String[]{"standardprice"}).finish();
            // Rounds standardprice and standardamount to the amount precision before the
            // multiplication below.
            if (calByCostElement) {
                List<Object[]> dataList1 = getDataList(rangeCostRecordSet, "standardprice");
                rangeCostRecordSet = Algo.create("fi.cal.rpt").createDataSet(dataList1.iterator(),  rangeCostRecordSet.getRowMeta());
            }
            // standard amount = signed standard quantity × price, for example -4 × 12.50 = -50.00
            // for an outbound row.
            String finalField = getFinalFields(false) + ",standardbaseqty * standardprice as standardamount";
            rangeCostRecordSet = rangeCostRecordSet.select(finalField);
        }

        // Collapses entries to the shared group fields; entryid is not among them.
        rangeCostRecordSet = rangeCostRecordSet.groupBy(getGroupFields().split(",")).
                sum("baseqty").sum("actualqty").sum("standardamount").sum("actualamount").finish();


        //拆分为空区间的DataSet和不为空区间的DataSet
        DataSet[] splitDataSet = rangeCostRecordSet.splitByFilter(new String[]{
                new QFilter("calrange", "in", emptyRangeIds).toString(),
                new QFilter("calrange", "not in", emptyRangeIds).toString(), }, false);

        // splitByFilter returns one set per filter in order: index 0 holds empty-entry cost
        // ranges, index 1 the rest.
        DataSet emptyRangeDataSet = splitDataSet[0]; //空核算范围分组的Dataset

        DataSet notEmptyRangeDataSet = splitDataSet[1]; //不为空核算范围分组的Dataset

        //对空的核算范围按划分依据进行left join
        JoinDataSet joinDataSet = emptyRangeDataSet.leftJoin(calrangeDataSet.copy());
        // Empty-entry ranges also match on the divide-basis fields, so the price comes from the
        // right division of that range.
        for (String onField : calrangeGroupNames) {
            joinDataSet = joinDataSet.on(onField, onField);
        }

        emptyRangeDataSet = joinDataSet.select(emptyRangeDataSet.getRowMeta().getFieldNames(), new String[] {"actualprice"}).finish();

        //对不为空的核算范围进行left join
        joinDataSet = notEmptyRangeDataSet.leftJoin(calrangeDataSet.copy());
        // Ranges with entries match on material, base unit and cost range only.
        for (String onField : calNotEmptyRangeGroupNames) {
            joinDataSet = joinDataSet.on(onField, onField);
        }

        notEmptyRangeDataSet = joinDataSet.select(notEmptyRangeDataSet.getRowMeta().getFieldNames(), new String[] {"actualprice"}).finish();

        //把空的核算范围的数据和不为空的核算范围union到一起
        rangeCostRecordSet = emptyRangeDataSet.union(notEmptyRangeDataSet);


        // Window receipts are repriced at the cost range's average actual price, not at their own
        // recorded cost: 40 units at price 25 give 1,000.
        rangeCostRecordSet = rangeCostRecordSet.select(getCommonGroupBy(true)+",calrange,baseqty,actualqty,actualqty * actualprice as actualamount,standardamount");

        //按分组字段汇总
        rangeCostRecordSet = rangeCostRecordSet.groupBy(groupStrs).sum("baseqty").sum("actualqty").sum("standardamount").sum("actualamount").finish();
        // Reduced to the shape the adjustment and difference sets are given below, so the three
        // can be unioned.
        rangeCostRecordSet = rangeCostRecordSet.select(getCommonGroupBy(true)+",calrange,baseqty,actualamount,standardamount");

        // The same date window applies; these bills add amounts with a quantity of 0.
        rangeCostAdjustSet = rangeCostAdjustSet.filter(filterStr).groupBy(groupStrs).sum("standardamount").sum("actualamount").finish();
        // Adjustments and difference bills carry no quantity, so they change a window's amount but
        // not its quantity.
        String costAdjustField = getCommonGroupBy(true)+",calrange,0 as baseqty,actualamount,standardamount";
        rangeCostAdjustSet = rangeCostAdjustSet.select(costAdjustField);

        rangeCostDiffBillSet = rangeCostDiffBillSet.filter(filterStr).groupBy(groupStrs).sum("standardamount").sum("actualamount").finish();
        rangeCostDiffBillSet = rangeCostDiffBillSet.select(costAdjustField);

        // The final grouping uses the report's own dimensions, so storage org drops out unless it
        // is grouped.
        String [] totalGroupStrs = ("calrange,"+getCommonGroupBy(false)).split(",");
        DataSet intervalRangeDataSet = rangeCostRecordSet.union(rangeCostAdjustSet).union(rangeCostDiffBillSet)
                .groupBy(totalGroupStrs)
                .sum("baseqty").sum("actualamount").sum("standardamount").finish();
        // Rounds actualamount and standardamount to the amount precision, then rebuilds the
        // dataset from the rounded rows.
        List<Object[]> dataList = getDataList(intervalRangeDataSet, "actualamount");

        intervalRangeDataSet = Algo.create("fi.cal.rpt").createDataSet(dataList.iterator(),  intervalRangeDataSet.getRowMeta());
        return intervalRangeDataSet;

    }

    /**
     * 返回不参与统计的过滤SQL
     *
     * @return
     */
    private String getNoStatisticalFilterStr() {
        // The filter value is a comma list of "billtype:biztype:scheme" items, where the second
        // and third parts are optional.
        String nostatistical = filterInfo.getString("nostatistical");
        StringBuilder filterStr = new StringBuilder("1=1");
        // No selection gives "1=1", which keeps every row.
        if (nostatistical == null || nostatistical.isEmpty()) {
            return filterStr.toString();
        }

        String[] nostatisticalArray = nostatistical.split(",");
        for (int i = 0; i < nostatisticalArray.length; i++) {
            String tmp = nostatisticalArray[i];
            // Each item excludes rows that match all of its parts: "11:22" becomes " and (
            // billtype.id <> 11 or biztype.id <> 22)".
            String[] tmps = tmp.split(":");
            if (tmps.length > 0) {
                String billTypeId = tmps[0];
                // The bill type id is inserted as written, while the later parts go through
                // Long.parseLong and throw on text that is not a number.
                filterStr.append(" and ( billtype.id <> ").append(billTypeId);
                if (tmps.length > 1) {
                    long biztypeId = Long.parseLong(tmps[1]);
                    filterStr.append(" or biztype.id <> ").append(biztypeId);
                    if (tmps.length > 2) {
                        long invschemeId = Long.parseLong(tmps[2]);
                        filterStr.append(" or invscheme.id <> ").append(invschemeId);
                    }

                }
                filterStr.append(')');
            }

        }

        return filterStr.toString();
    }

    /**
     * 期初数据 + 成本归集数据汇总
     *
     * @param prevPeriodEndSet
     * @param costRecordDataSet
     * @param costAdjustDataSet
     * @return
     */
    private DataSet buildSumDataSet(DataSet prevPeriodEndSet, DataSet costRecordDataSet,
                                    DataSet costAdjustDataSet, DataSet costDiffBillDataSet) {
        // Summary keys are the report dimensions plus filter-only dimensions, so filterGroupFields
        // can still see the filtered columns.
        String groupStr = getCommonGroupBy(false);
        if (filterFields != null) {
            groupStr += "," + filterFields;
        }
        // Reorders the adjustment and difference columns to the cost record layout, so the unions
        // match by field.
        costAdjustDataSet = costAdjustDataSet.select(costRecordDataSet.getRowMeta().getFieldNames());  //调整单数据
        costDiffBillDataSet = costDiffBillDataSet.select(costRecordDataSet.getRowMeta().getFieldNames());  //成本差异单数据

        // Opening balance plus current-period movements give the balance at the query date for
        // each full set of group fields.
        DataSet sumDataSet = prevPeriodEndSet.union(costRecordDataSet)
                .union(costAdjustDataSet)
                .union(costDiffBillDataSet)
                .groupBy(getGroupFields().split(","))
                .sum("baseqty")
                .sum("actualqty")
                .sum("actualamount")
                .sum("standardamount").finish();   //期初 + 本期

        //获取核算范围
        calrangeDataSet = sumDataSet.copy();
        // DealCalRangeFunction is given the empty range ids, the divide basis and the row layout,
        // and maps the copied rows before grouping.
        DealCalRangeFunction billCalRangeFun = new DealCalRangeFunction(emptyRangeIds, divStr, "",
                calrangeDataSet.getRowMeta());
        calrangeDataSet = calrangeDataSet.map(billCalRangeFun);
        // Actual quantity and amount are summed per material, base unit, cost range and
        // divide-basis values.
        calrangeDataSet = calrangeDataSet.groupBy(calrangeGroupNames).sum("actualamount").sum("actualqty").finish();

        // The average price is 0 when the actual quantity is 0; otherwise 1,000 over 40 gives 25.
        calrangeDataSet = calrangeDataSet.select(ArrayUtils.concatAll(calrangeDataSet.getRowMeta().getFieldNames(),
                new String[][] { { "case when actualqty != 0 then actualamount / actualqty else 0 end as actualprice" } }));

        //拆分为空区间的DataSet和不为空区间的DataSet
        DataSet[] splitDataSet = sumDataSet.splitByFilter(new String[]{
                new QFilter("calrange", "in", emptyRangeIds).toString(),
                new QFilter("calrange", "not in", emptyRangeIds).toString(), }, false);

        DataSet emptyRangeDataSet = splitDataSet[0]; //空核算范围分组的Dataset

        DataSet notEmptyRangeDataSet = splitDataSet[1]; //不为空核算范围分组的Dataset

        //对空的核算范围按划分依据进行left join
        JoinDataSet joinDataSet = emptyRangeDataSet.leftJoin(calrangeDataSet.copy());
        // As in getIntervalRangeDataSet, empty-entry ranges also match on the divide-basis fields.
        for (String onField : calrangeGroupNames) {
            joinDataSet = joinDataSet.on(onField, onField);
        }

        emptyRangeDataSet = joinDataSet.select(emptyRangeDataSet.getRowMeta().getFieldNames(), new String[] {"actualprice"}).finish();

        //对不为空的核算范围进行left join
        joinDataSet = notEmptyRangeDataSet.leftJoin(calrangeDataSet.copy());
        // Ranges with entries match on material, base unit and cost range.
        for (String onField : calNotEmptyRangeGroupNames) {
            joinDataSet = joinDataSet.on(onField, onField);
        }

        notEmptyRangeDataSet = joinDataSet.select(notEmptyRangeDataSet.getRowMeta().getFieldNames(), new String[] {"actualprice"}).finish();

        //把空的核算范围的数据和不为空的核算范围union到一起
        sumDataSet = emptyRangeDataSet.union(notEmptyRangeDataSet);

        // The actual amount is recomputed as actual quantity × range price; calrangeamount holds
        // the same value and is the one rounded below.
        sumDataSet = sumDataSet.select(getGroupFields() + ",baseqty,actualqty * actualprice as calrangeamount,actualqty * actualprice as actualamount,standardamount");
        // First collapses the join output back to the group fields.
        sumDataSet = sumDataSet.groupBy(getGroupFields().split(",")).sum("baseqty").sum("calrangeamount").sum("actualamount")
                .sum("standardamount").finish();

        //按核算范围和分组字段汇总
        sumDataSet = sumDataSet.groupBy(("calrange," + groupStr).split(",")).sum("baseqty").sum("calrangeamount").sum("actualamount")
                .sum("standardamount").finish();
        // Rounds calrangeamount and standardamount per cost range and report row before the last
        // sum.
        List<Object[]> dataList = getDataList(sumDataSet, "calrangeamount");
        sumDataSet = Algo.create("fi.cal.rpt").createDataSet(dataList.iterator(),  sumDataSet.getRowMeta());

        // Sums the rounded calrangeamount under the name actualamount, so later steps read the
        // rounded value.
        sumDataSet = sumDataSet.groupBy(("calrange," + groupStr).split(",")).sum("baseqty").sum("calrangeamount", "actualamount")
                .sum("standardamount").finish();

        // Rows with zero balance quantity are dropped, even when an amount remains.
        sumDataSet = sumDataSet.filter("baseqty <> 0");
        return sumDataSet;
    }


    /**
     * 将dataSet保存到ArrayList中
     *
     * @param dataSet     sumDataSet数据集
     * @param fieldName   calrangeamount
     *
     * @return
     */
    private List<Object[]> getDataList(DataSet dataSet, String fieldName){

        // Copies every row into an array and rounds two columns; the dataset has to contain a
        // standardamount column, otherwise the index lookup returns -1.
        int fieldLength = dataSet.getRowMeta().getFields().length;
        // Iterates a copy, so the caller can still read the rowMeta of the original when
        // rebuilding.
        DataSet dataSetCopy = dataSet.copy();
        List<Object[]> dataList = new ArrayList<>();
        for(Row row : dataSetCopy){
            Object[] RowData = new Object[fieldLength];
            for(int i = 0; i < fieldLength; i++){
                RowData[i] = row.get(i);
            }
            // A null or empty field name rounds only standardamount.
            if(!StringUtils.isEmpty(fieldName)){
                BigDecimal actualamount = row.getBigDecimal(fieldName);
                if(actualamount != null){
                    actualamount = actualamount.setScale(amountPrecision, RoundingMode.HALF_UP);
                }
                // HALF_UP at amountPrecision, so 12.345 at precision 2 becomes 12.35; null stays
                // null.
                RowData[getListFieldIndex(fieldName, dataSet)] = actualamount;
            }
            // Applies to every row, whatever column fieldName names.
            BigDecimal standardamount = row.getBigDecimal("standardamount");
            if(standardamount != null){
                standardamount = standardamount.setScale(amountPrecision, RoundingMode.HALF_UP);
            }
            RowData[getListFieldIndex("standardamount", dataSet)] = standardamount;
            dataList.add(RowData);
        }
        return dataList;
    }

    /**
     * 返回相关的字段对应的fields数组中的位置
     *
     * @param field
     * @return
     */
    private int getListFieldIndex(String field, DataSet dataSet) {
        // Linear search by field name; returns -1 when the name is absent.
        Field[] fields = dataSet.getRowMeta().getFields();
        for(int i = 0; i < fields.length; i++){
            if(field.equals(fields[i].getName())){
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取标准成本
     *
     * @param materialIdSet 期初、上期间有结存的物料数据
     * @param paramsMap     参数map
     * @return 标准成本数据
     */
    private DataSet getStandardPriceDataSet( Set<Long> materialIdSet,Map<String, List<Map<String, Object>>> paramsMap) {
        // Callers join the result on entryid and read standardprice from it.
        return new StandardCostHelper().getStandardCost(paramsMap,false);
    }

    /**
     * 获取调整单成本
     *
     * @return
     */
    private DataSet getCostAdjustDataSet() {
        // Current period only: from startDate to endDate, for materials in materialIds and
        // adjustments that update cost.
        QFilter q = getCostAdjustFilter();
        q.and("bookdate", "<=", endDate);
        //查询期间的开始日期
        q.and("bookdate", ">=", startDate);
        q.and("entryentity.material", "in", materialIds);
        q.and("isupdatecost", "=", "1");
        // This period query keeps only difftype 'B' adjustments, whereas the window query in
        // getAllIntervalDaysCostAdjustDataSet keeps all of them.
        q.and("difftype","=",'B');
        DataSet costAdjustSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costadjustbill", getCostAdjustFields(isContainDiffer, true), new QFilter[] {q}, null);

        // Brought into the getFinalFields(true) layout so buildSumDataSet can match it to the cost
        // record columns.
        return costAdjustSet.select(getFinalFields(true));
    }

    /**
     * Current-period cost-difference bills, read with the same filter and layout as
     * getCostAdjustDataSet but without the difftype limit.
     */
    private DataSet getCostdiffBillDataSet() {
        QFilter q = getCostAdjustFilter();
        q.and("bookdate", "<=", endDate);
        //查询期间的开始日期
        q.and("bookdate", ">=", startDate);
        q.and("entryentity.material", "in", materialIds);
        q.and("isupdatecost", "=", "1");
        DataSet costAdjustSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_stdcostdiffbill", getCostdiffBillFields(isContainDiffer, true), new QFilter[] {q}, null);

        return costAdjustSet.select(getFinalFields(true));
    }




    /**
     * 获取调整单过滤条件
     *
     * @return
     */
    private QFilter getCostAdjustFilter() {
        // Only audited bills whose inventory type carries amounts forward.
        QFilter q = buildCommonFilter(COSTADJUST);
        q.and("billstatus", "=", BillStatus.C);
        q.and("entryentity.invtype.isforwardamount", "=", Boolean.TRUE);
        return q;
    }

    /**
     * 获取核算单据（归集表）核算数据，查询期间开始日期到查询日期
     *
     * @return
     */
    private DataSet getCostRecordDataSet() {
        // Current-period cost records from startDate to the end of the query day; dimension
        // filters other than material, owner type, lot and track number come later in
        // filterGroupFields.
        QFilter q = getCostRecordFilter();
        // endDate already holds the last moment of the day, so the timestamp comparison includes
        // that whole day.
        q.and("bookdate", "<=", new Timestamp(endDate.getTime()));
        q.and("bookdate", ">=", startDate);
        QFilter billStatusf = new QFilter("billstatus", "=", "C");//-----增加过滤条件------只查询审核状态的单据
        q.and(billStatusf);

        String fields = getCostRecordFields(true);
        DataSet costRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", fields, q.toArray(), null);
        String filterStr = getNoStatisticalFilterStr();
        costRecordSet = costRecordSet.filter(filterStr);
        String finalField = getFinalFields(false);
        // With differences included, the recorded standard amount is kept; otherwise it is
        // recomputed from a price looked up per entry.
        if (isContainDiffer) {
            finalField += ",standardamount";
        } else {
            //按单据获取标准价
            DataSet recordSetCopy = costRecordSet.copy();
            recordSetCopy.groupBy(new String[]{"material"});
            Set<Long> recordMaterialIds = new HashSet<>();
            //单据的成本区间数据
            Map<String,List<Map<String,Object>>> paramsMap  = new HashMap<>(16);
            //将数据转成map，根据key分组
            for(Row row:recordSetCopy){
                Map<String,Object> param = new HashMap<>(16);
                recordMaterialIds.add(row.getLong("material"));
                Long calorgId = row.getLong("calorgid");
                Long costAccountId = row.getLong("costaccountid");
                Long storageorgId = row.getLong("storageorg");
                // Requests for the standard price are grouped per calculation org and cost
                // account, as in getIntervalRangeDataSet.
                String  paramKey = calorgId+"_"+costAccountId;
                param.put("uniqueID",row.getLong("entryid"));
                param.put("invorg",storageorgId);
                param.put("date",endDate);
                param.put("material",row.getLong("material"));
                param.put("priority","0");
                if(calDimensionSet != null && calDimensionSet.size() > 0){
                   for(String calDimension : calDimensionSet){
                      Object value = row.get(calDimension);
                      if(value != null) {
                          if(value instanceof DynamicObject){
                              param.put(calDimension,((DynamicObject) value).getPkValue());
                          }else {
                              param.put(calDimension, value);
                          }
                      }else{
                          param.put(calDimension, 0L);
                      }
                   }
                 }
                //计算单据区间标准所需数据
                List<Map<String,Object>> params = paramsMap.get(paramKey);
                if(null==params||params.size()==0){
                    params = new ArrayList<>(16);
                    params.add(param);
                    paramsMap.put(paramKey,params);
                }else{
                    params.add(param);
                }
            }
            // Left join on entryid; entries without a price get a null standardprice.
            DataSet costInfoSet = getStandardPriceDataSet(recordMaterialIds,paramsMap);
            costRecordSet = costRecordSet.join(costInfoSet,JoinType.LEFT)
                    .on("entryid", "entryid")
                    .select(costRecordSet.getRowMeta().getFieldNames(), new String[]{"standardprice"}).finish();
            // Rounds the price to the amount precision before it is multiplied.
            if (calByCostElement) {
            	List<Object[]> dataList1 = getDataList(costRecordSet, "standardprice");
                costRecordSet = Algo.create("fi.cal.rpt").createDataSet(dataList1.iterator(),  costRecordSet.getRowMeta());
            }
            // standard amount = signed standard quantity × looked-up price.
            finalField += ",standardbaseqty * standardprice as standardamount";
        }

        // Rounds standardamount and materializes the rows before the final select.
        List<Object[]> dataList = getDataList(costRecordSet, null);

        costRecordSet = Algo.create("fi.cal.rpt").createDataSet(dataList.iterator(),  costRecordSet.getRowMeta());
        costRecordSet = costRecordSet.select(finalField);
        // Grouping also includes entryid with max quantity, so an entry spread over several rows
        // with the same group fields counts its quantity once while its amounts add up: two rows
        // of 10 units with 30 and 5 give 10 units and 35.
        costRecordSet = costRecordSet.groupBy((getGroupFields() + ",entryid").split(",")).max("baseqty")
                .max("actualqty").sum("actualamount").sum("standardamount").finish();
        return costRecordSet;
    }

    /**
     * 过滤的公共部分
     *
     * @param isHashStor true:必须包含库存组织 false:按分组决定
     * @return
     */
    private String getCommonGroupBy(boolean isHashStor) {
        // Base columns are always present; dimensions are appended in hierarchy order without
        // duplicates, so ",A,warehouse," with false gives
        // "costaccountid,calorgid,material,materialnumber,baseunit,storageorg,group,warehouse".
        StringBuilder select = new StringBuilder();
        select.append("costaccountid,calorgid");
        select.append(",material,materialnumber,baseunit");
        if (hasGroup(groupType, "owner")) {
            select.append(",owner,ownertype");
        }
        // 库存组织
        if (hasGroup(groupType, "storageorg") || isHashStor) {
            // isHashStor forces storageorg even when not grouped, as the window pricing needs it.
            select.append(",storageorg");
        }
        // 库存组织、仓库组
        if (hasGroup(groupType, "group")) {
            // Parents are appended only when no earlier level or flag has added them.
            if (!hasGroup(groupType, "storageorg") && !isHashStor) {
                select.append(",storageorg");
            }
            select.append(",group");
        }
        // 库存组织、仓库组、仓库
        if (hasGroup(groupType, "warehouse")) {
            if (!hasGroup(groupType, "storageorg") && !hasGroup(groupType, "group") && !isHashStor) {
                select.append(",storageorg");
            }
            if (!hasGroup(groupType, "group")) {
                select.append(",group");
            }
            select.append(",warehouse");
        }
        // 库存组织、仓库组、仓库、货位
        if (hasGroup(groupType, "location")) {
            if (!hasGroup(groupType, "storageorg") && !hasGroup(groupType, "group")
                    && !hasGroup(groupType, "warehouse") && !isHashStor) {
                select.append(",storageorg");
            }
            if (!hasGroup(groupType, "group") && !hasGroup(groupType, "warehouse")) {
                select.append(",group");
            }
            if (!hasGroup(groupType, "warehouse")) {
                select.append(",warehouse");
            }
            select.append(",location");
        }
        // 批号
        if (hasGroup(groupType, "lot")) {
            select.append(",lot");
        }
        // 跟踪号
        if (hasGroup(groupType, "tracknumber")) {
            select.append(",tracknumber");
        }
        // 辅助属性
        if (hasGroup(groupType, "assist")) {
            select.append(",assist");
        }
        // A dimension is skipped when its name already occurs anywhere in the string, since the
        // test is a substring check, not a field match.
        if (calDimensionSet != null && calDimensionSet.size() > 0) {
            String tempStr = select.toString();
            for (String calDimension : calDimensionSet) {
                if (tempStr.contains(calDimension)) {
                    continue;
                }
                if (hasGroup(groupType, calDimension)) {
                    select.append(",");
                    select.append(calDimension);
                }
            }
        }
        return select.toString();
    }

    /**
     * 合计行部分字段
     * @return
     */
    private String getSumRowFields() {
        // Builds constant placeholders in the layout of getCommonGroupBy(false), so the total row
        // lines up with the detail rows in the union.
        StringBuilder select = new StringBuilder();
        // The localized "合计" (total) label is shown in the material number column of the total
        // row.
        String sumString = ResManager.loadKDString("合计", "StockAgeRptQueryPlugin_1", "fi-cal-report", new Object[0]);
        // Id columns get 0l long literals, which keep the long type of the detail columns.
        select.append("0l as costaccountid,0l as calorgid");
        select.append(",0l as material,'").append(sumString).append("' as materialnumber,0l as baseunit");
        if (hasGroup(groupType, "owner")) {
            select.append(",0l as owner,' ' as ownertype");
        }
        // 库存组织
        if (hasGroup(groupType, "storageorg")) {
            select.append(",0l as storageorg");
        }
        // 库存组织、仓库组
        if (hasGroup(groupType, "group")) {
            if (!hasGroup(groupType, "storageorg")) {
                select.append(",0l as storageorg");
            }
            select.append(",0l as group");
        }
        // 库存组织、仓库组、仓库
        if (hasGroup(groupType, "warehouse")) {
            if (!hasGroup(groupType, "storageorg") && !hasGroup(groupType, "group")) {
                select.append(",0l as storageorg");
            }
            if (!hasGroup(groupType, "group")) {
                select.append(",0l as group");
            }
            select.append(",0l as warehouse");
        }
        // 库存组织、仓库组、仓库、货位
        if (hasGroup(groupType, "location")) {
            if (!hasGroup(groupType, "storageorg") && !hasGroup(groupType, "group")
                    && !hasGroup(groupType, "warehouse")) {
                select.append(",0l as storageorg");
            }
            if (!hasGroup(groupType, "group") && !hasGroup(groupType, "warehouse")) {
                select.append(",0l as group");
            }
            if (!hasGroup(groupType, "warehouse")) {
                select.append(",0l as warehouse");
            }
            select.append(",0l as location");
        }
        // 批号
        if (hasGroup(groupType, "lot")) {
            select.append(",' ' as lot");
        }
        // 跟踪号
        if (hasGroup(groupType, "tracknumber")) {
            select.append(",0l as tracknumber");
        }
        // 辅助属性
        if (hasGroup(groupType, "assist")) {
            select.append(",0l as assist");
        }
        // The total row is given calrange 0, so sorting by calrange still works for it.
        select.append(",0l as calrange");
        select.append(",baseqty");
        select.append(",amount");
        select.append(",currencyid");
        // Dimension types are taken from the balance entity of the active balance model.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType(balanceEntity);
        if (calDimensionSet != null && calDimensionSet.size() > 0) {
            String tempStr = select.toString();
            for (String calDimension : calDimensionSet) {
                if (tempStr.contains(calDimension)) {
                    continue;
                }
                if (hasGroup(groupType, calDimension)) {
                    // Base-data dimensions get 0 and text dimensions get ' '; a dimension of any
                    // other property type gets no placeholder.
                    IDataEntityProperty dataProperty = costRecordEntityType.findProperty(calDimension);
                    if (dataProperty != null) {
                        if (dataProperty instanceof BasedataProp) {
                            select.append(",0 as ").append(calDimension);
                        } else if (dataProperty instanceof TextProp) {
                            select.append(",' ' as ").append(calDimension);
                        }
                    }
                }
            }
        }
        return select.toString();
    }

    /**
     * 有无分组字段
     *
     * @param groupType
     * @param value
     * @return
     */
    private boolean hasGroup(String groupType, String value) {
        // Substring test on the raw token string, so commas are not treated as separators.
        return groupType.indexOf(value) >= 0;
    }



    /**
     * 调整单重要字段
     *
     * @param isContainDiffer
     * @param isNeedCalrange
     * @return
     */
    private String getCostAdjustFields(Boolean isContainDiffer, boolean isNeedCalrange) {
        // Adjustments carry no quantity; with isNeedCalrange false, the calrange and quantity
        // columns are left out.
        StringBuilder select = new StringBuilder();
        if (isNeedCalrange) {
            select.append("entryentity.calrange as calrange,");
            //调整单不影响结存数量
            select.append("0 as actualqty,0 as baseqty,0 as standardbaseqty,");
        }

        // Aliases match getCostRecordFields, so getFinalFields can select from either.
        select.append("costaccount as costaccountid,calorg as calorgid,");
        select.append("entryentity.baseunit as baseunit,");
        select.append("period.periodyear as year,period.periodnumber as period,bizdate,bookdate,auditdate as audittime,");
        select.append(
                "billno as billno,billtype.name as billtype,null as calbilltype,");
        select.append(
                "entryentity.owner as owner,entryentity.ownertype as ownertype,entryentity.storageorgunit as storageorg,");
        select.append(
                "entryentity.warehouse as warehouse,entryentity.warehouse.group as group,entryentity.location as location,entryentity.lot as lot,entryentity.tracknumber as tracknumber,");
        select.append("entryentity.assist as assist,entryentity.project as project,");
        select.append("entryentity.material as material,entryentity.material.number as materialnumber,");

        //业务类型(biztype), 调整方式(difftype), 处理标识(createtype), 标准成本金额取 accounttype = D 的分录
        if (isContainDiffer) {
            // Standard part: accounttype D entries only, difftype other than B and createtype
            // other than C1; biztype A adds the adjust amount and B subtracts it.
            select.append(
                    "case when biztype = 'A' and difftype <> 'B' and createtype <> 'C1' and entryentity.accounttype = 'D' then entryentity.adjustamt ");
            select.append(
                    " when biztype = 'B' and difftype <> 'B' and createtype <> 'C1' and entryentity.accounttype = 'D' then 0 - entryentity.adjustamt else 0 end as standardamount,");
        } else {
            select.append(" 0  as standardamount, ");
        }
        //实际成本金额取 accounttype <> D 的分录
        select.append(
                "case when biztype = 'A' and difftype <> 'M' and createtype <> 'C1' and entryentity.accounttype <> 'D' then entryentity.adjustamt ");
        // Actual part: non-D entries with difftype other than M and createtype other than C1,
        // signed by biztype in the same way.
        select.append(
                " when biztype = 'B' and difftype <> 'M' and createtype <>  'C1' and entryentity.accounttype <> 'D'  then 0 - entryentity.adjustamt else 0 end as actualamount,id as entryid,entryentity.configuredcode as configuredcode");
        // Dimension columns are read from entryentity and aliased to their plain names.
        getCostCalDimensionStr(select, true, "entryentity");
        return select.toString();
    }

    /**
     * 成本差异单重要字段
     *
     * @param isContainDiffer   true:标准成本+成本差异,  false: 按单据获取标准价
     * @param isNeedCalrange    是否需要核算范围
     * @return
     */
    private String getCostdiffBillFields(Boolean isContainDiffer, boolean isNeedCalrange) {
        // Cost-difference bills carry no quantity and no actual amount; only their standard part
        // can count.
        StringBuilder select = new StringBuilder();
        if (isNeedCalrange) {
            select.append("entryentity.calrange as calrange,");
            //成本差异单不影响结存数量
            select.append("0 as actualqty,0 as baseqty,0 as standardbaseqty,");
        }

        select.append("costaccount as costaccountid,calorg as calorgid,");
        select.append("entryentity.baseunit as baseunit,");
        select.append("period.periodyear as year,period.periodnumber as period,bizdate,bookdate,auditdate as audittime,");
        select.append(
                "billno as billno,billtype.name as billtype,null as calbilltype,");
        select.append(
                "entryentity.owner as owner,entryentity.ownertype as ownertype,entryentity.storageorgunit as storageorg,");
        select.append(
                "entryentity.warehouse as warehouse,entryentity.warehouse.group as group,entryentity.location as location,entryentity.lot as lot,entryentity.tracknumber as tracknumber,");
        select.append("entryentity.assist as assist,entryentity.project as project,");
        select.append("entryentity.material as material,entryentity.material.number as materialnumber,");

        //业务类型(biztype), 处理标识(createtype), 标准成本金额取 accounttype = D 的分录
        if (isContainDiffer) {
            // Counts only when differences are included: D entries, createtype other than C1,
            // signed by biztype.
            select.append(
                    "case when biztype = 'A' and createtype <> 'C1' and entryentity.accounttype = 'D' then entryentity.adjustamt ");
            select.append(
                    " when biztype = 'B' and createtype <> 'C1' and entryentity.accounttype = 'D' then 0 - entryentity.adjustamt else 0 end as standardamount,");
        } else {
            select.append(" 0  as standardamount, ");
        }
        // The actual amount is 0, so a difference bill never changes actual value.
        select.append(
                " 0 as actualamount,id as entryid,entryentity.configuredcode as configuredcode");
        getCostCalDimensionStr(select, true, "entryentity");
        return select.toString();
    }

    /**
     * 仓库库存初始化录入单
     *
     * @param isNeedCalrange  是否需要核算范围
     * @return
     */
    private String getInitBillFields(boolean isNeedCalrange) {
        // The stock-in date takes the place of bookdate, so the window filter applies to it like
        // any booking date.
        StringBuilder select = new StringBuilder();
        if (isNeedCalrange) {
            select.append("entryentity.calrange as calrange,");

            //accounttype <> D 的数量计入实际数量
            select.append("case when entryentity.accounttype <> 'D' then entryentity.baseqty else 0 end as actualqty,");
        }

        select.append("costaccount as costaccountid,calorg as calorgid,");
        select.append("entryentity.baseunit as baseunit,");
        // bookdate here is the entry's stock-in date, which the union with cost records relies on.
        select.append("period.periodyear as year,period.periodnumber as period,bizdate,entryentity.stockindate as bookdate,auditdate as audittime,");
        select.append(
                "billno as billno,billtype.name as billtype,null as calbilltype,");
        select.append(
                "entryentity.owner as owner,entryentity.ownertype as ownertype,entryentity.storageorgunit as storageorg,");
        select.append(
                "entryentity.warehouse as warehouse,entryentity.warehouse.group as group,entryentity.location as location,entryentity.lot as lot,entryentity.tracknumber as tracknumber,");
        select.append("entryentity.assist as assist,entryentity.project as project,");
        select.append("entryentity.material as material,entryentity.material.number as materialnumber,");

        select.append("entryentity.baseqty as baseqty,");


        //accounttype = D 计入标准成本金额，其他计入实际成本金额
        if (isContainDiffer) {
            // With differences included, the cost difference is added to whichever of the standard
            // or actual amount the account type selects.
            select.append(
                    "case when entryentity.accounttype = 'D' then entryentity.amount + entryentity.costdiff else 0 end as standardamount,");
            select.append(
                    "case when entryentity.accounttype <> 'D' then entryentity.amount + entryentity.costdiff else 0 end as actualamount,");
        } else {
            select.append(
                    "case when entryentity.accounttype = 'D' then entryentity.amount else 0 end as standardamount,");
            select.append(
                    "case when entryentity.accounttype <> 'D' then entryentity.amount else 0 end as actualamount,");
        }
        // Standard quantity counts only for D entries, matching the standard amount.
        select.append("case when entryentity.accounttype = 'D' then entryentity.baseqty else 0 end as standardbaseqty,entryentity.configuredcode as configuredcode,entryentity.id as entryid");
        getCostCalDimensionStr(select, true, "entryentity");
        return select.toString();
    }

    /**
     * 核算单据（归集表）重要字段
     *
     * @return
     */
    private String getCostRecordFields(boolean isNeedCalrange) {
        // Quantities and amounts are signed here: IN positive and OUT negative, split into
        // standard (accounttype D) and actual (other types).
        StringBuilder select = new StringBuilder();


        if (isNeedCalrange) {
            select.append("entry.calrange as calrange,");
            //计算数量
            select.append("case when calbilltype = 'IN' and entry.accounttype <> 'D' then entry.baseqty ");
            select.append("when calbilltype = 'OUT' and entry.accounttype <> 'D' then 0 - entry.baseqty ");
            select.append(" else 0 end as actualqty,");
        }

        // billtype.id, biztype.id and invscheme.id keep their dotted names, which the
        // non-statistical and transfer filters refer to.
        select.append("billtype.id,biztype.id,invscheme.id,entry.bizbillentryid as bizbillentryid,");
        select.append("costaccount as costaccountid,calorg as calorgid,");
        select.append("entry.baseunit as baseunit,");
        select.append("period.periodyear as year,period.periodnumber as period,bizdate,bookdate,auditdate as audittime,");
        select.append(
                "billno as billno,calbilltype as calbilltype,billtype.name as billtype,");
        select.append(
                "entry.owner as owner,entry.ownertype as ownertype,storageorgunit as storageorg,");
        select.append(
                "entry.warehouse as warehouse,entry.warehouse.group as group,entry.location as location,entry.lot as lot,entry.tracknumber as tracknumber,");
        select.append("entry.assist as assist,entry.project as project,");
        select.append("entry.material as material,entry.material.number as materialnumber,");

        // 入库正  出库负
        select.append("case when calbilltype = 'IN' then entry.baseqty else 0 - entry.baseqty end as baseqty,");



        //标准成本
        select.append(
                "case when calbilltype = 'IN' and entry.accounttype = 'D' then entry.standardcost ");
        // An OUT row's standard cost becomes negative, so the sums give the net balance.
        select.append(
                "when calbilltype = 'OUT' and entry.accounttype = 'D'  then 0 - entry.standardcost ");
        select.append(" else 0 end as standardamount,");


        //标准成本数量
        select.append(
                "case when calbilltype = 'IN' and entry.accounttype = 'D' then entry.baseqty ");
        select.append(
                "when calbilltype = 'OUT' and entry.accounttype = 'D'  then 0 - entry.baseqty ");
        select.append(" else 0 end as standardbaseqty,");

        //实际成本
        select.append(
                "case when calbilltype = 'IN' and entry.accounttype <> 'D' then entry.actualcost ");
        select.append(
                "when calbilltype = 'OUT' and entry.accounttype <> 'D' then 0 - entry.actualcost ");
        // actual amount = ±actualcost for non-D entries; entry.id becomes entryid for the
        // per-entry price join and grouping.
        select.append(" else 0 end as actualamount,id,entry.configuredcode as configuredcode,entry.id as entryid");
        getCostCalDimensionStr(select, true, "entry");
        return select.toString();
    }


    /**
     * 按期间过滤，查询日期存在有期初余额的数量
     * @param prevPeriodEndSet 期初
     * @param costRecordDataSet 当期初核算单据（归集表）表
     * @return
     */
    private void getMaterialIds(DataSet prevPeriodEndSet, DataSet costRecordDataSet) {

        // Collects every material with a non-zero quantity row; a material whose rows net to zero
        // is still included.
        DataSet materialSumSet = prevPeriodEndSet.union(costRecordDataSet);
        // Zero-quantity rows alone do not qualify a material.
        DataSet materialSet = materialSumSet.filter("baseqty <> 0").select("material");
        for (Row row : materialSet) {
            Long materialId = row.getLong("material");
            materialIds.add(materialId);
        }
    }

    /**
     * 核算单据（归集表）过滤条件，过滤条件较少，去掉部分重要字段
     *
     * @return
     */
    private QFilter getCostRecordFilter() {
        // A lighter filter than buildCommonFilter: no owner, storage org, warehouse or location
        // conditions here.
        QFilter q = buildFilterOnlyMaterial(COSTRECORD);
        q.and("issplitcreate", "=", Boolean.FALSE);
        q.and("isinitbill", "=", Boolean.FALSE);
        // Business types that do not update the balance are left out.
        q.and("biztype", "not in", notUpdBalBizType);
        q.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);

        return q;
    }



    /**
     * 按物料、货主类型、批号、跟踪号构建过滤条件
     *
     * @param formType
     * @return
     */
    private QFilter buildFilterOnlyMaterial(String formType) {
        // formType picks the field path: balance fields have no prefix, costrecord uses "entry."
        // and costadjust uses "entryentity.".
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        // 从物料
        if (filter_materialFrom != null) {
            // Several chosen materials become an id list.
            if(filter_materialFrom.size() > 1){
                Set<Long> materialSet = new HashSet<>();
                for(DynamicObject materialFrom : filter_materialFrom){
                    materialSet.add(materialFrom.getLong("id"));
                }
                if ("balance".equals(formType)) {
                    q.and("material.id", "in", materialSet);
                } else if ("costrecord".equals(formType)) {
                    q.and("entry.material.id", "in", materialSet);
                } else if ("costadjust".equals(formType)){
                    q.and("entryentity.material.id", "in", materialSet);
                }
            }else if(filter_materialFrom.size() == 1){
                // One chosen material acts as the lower bound of a number range, which materialTo
                // below can close.
                if ("balance".equals(formType)) {
                    q.and("material.number", ">=", filter_materialFrom.get(0).getString("number"));
                } else if ("costrecord".equals(formType)) {
                    q.and("entry.material.number", ">=", filter_materialFrom.get(0).getString("number"));
                } else if ("costadjust".equals(formType)){
                    q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getString("number"));
                }
            }
        }

        // 至物料
        if (filter_materialTo != null) {
            // The upper bound applies whether the lower bound came from one material or from none.
            if ("balance".equals(formType)) {
                q.and("material.number", "<=", filter_materialTo.getString("number"));
            } else if ("costrecord".equals(formType)) {
                q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
            } else if ("costadjust".equals(formType)){
                q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
            }
        }

        // 货主类型
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            // The owner type has no prefix for balance, since entry stays "".
            String entry = "";
            if ("costrecord".equals(formType)) {
                entry = "entry.";
            } else if ("costadjust".equals(formType)){
                entry = "entryentity.";
            }
            // Only the owner type is filtered here; owner ids come later in filterGroupFields.
            q.and(entry + "ownertype", "=", filter_ownertype);
        }
        // 批次
        if (filter_lot != null) {
            if ("balance".equals(formType)) {
                q.and("lot", "in", filter_lot);
            } else if ("costrecord".equals(formType)) {
                q.and("entry.lot", "in", filter_lot);
            } else if ("costadjust".equals(formType)){
                q.and("entryentity.lot", "in", filter_lot);
            }
        }
        // 跟踪号
        if (filter_tracknumber != null) {
            // Track numbers are filtered by primary key.
            Set set = new HashSet<>();
            for (DynamicObject info : filter_tracknumber) {
                set.add(info.getPkValue());
            }
            if ("balance".equals(formType)) {
                q.and("tracknumber", "in", set);
            } else if ("costrecord".equals(formType)) {
                q.and("entry.tracknumber", "in", set);
            } else if ("costadjust".equals(formType)){
                q.and("entryentity.tracknumber", "in", set);
            }
        }
        return q;
    }

    /**
     * 物料的过滤条件，过滤条件较多，包含很多重要字段
     * @param formType
     * @return
     */
    private QFilter buildCommonFilter(String formType) {
        // Adds owner, storage org, warehouse group, warehouse and location conditions on top of
        // the fields used by buildFilterOnlyMaterial.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        // 从物料
        if (filter_materialFrom != null) {
            if(filter_materialFrom.size() > 1){
                Set<Long> materialSet = new HashSet<>();
                for(DynamicObject materialFrom : filter_materialFrom){
                    materialSet.add(materialFrom.getLong("id"));
                }
                if ("balance".equals(formType)) {
                    q.and("material.id", "in", materialSet);
                } else if ("costrecord".equals(formType)) {
                    q.and("entry.material.id", "in", materialSet);
                } else if ("costadjust".equals(formType)){
                    q.and("entryentity.material.id", "in", materialSet);
                }
            }else if(filter_materialFrom.size() == 1){
                if ("balance".equals(formType)) {
                    q.and("material.number", ">=", filter_materialFrom.get(0).getString("number"));
                } else if ("costrecord".equals(formType)) {
                    q.and("entry.material.number", ">=", filter_materialFrom.get(0).getString("number"));
                } else if ("costadjust".equals(formType)){
                    q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getString("number"));
                }
            }
        }

        if (filter_materialTo != null) {
            if ("balance".equals(formType)) {
                q.and("material.number", "<=", filter_materialTo.getString("number"));
            } else if ("costrecord".equals(formType)) {
                q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
            } else if ("costadjust".equals(formType)){
                q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
            }
        }
        // 货主类型
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            String entry = "";
            if ("costrecord".equals(formType)) {
                entry = "entry.";
            } else if ("costadjust".equals(formType)){
                entry = "entryentity.";
            }
            q.and(entry + "ownertype", "=", filter_ownertype);

            // Owner ids are filtered only when an owner type is set as well.
            if (filter_owner != null) {
                Set set = new HashSet<>();
                for (DynamicObject info : filter_owner) {
                    set.add(info.getPkValue());
                }

                q.and(entry + "owner", "in", set);
            }
        }

        if (filter_storageOrg != null) {
            Set set = new HashSet();
            for(DynamicObject info : filter_storageOrg){
                set.add(info.getPkValue());
            }
            // Adjustment bills keep the storage org on the entry; other forms keep it on the
            // header.
            if(COSTADJUST.equals(formType)) {
                q.and("entryentity.storageorgunit", "in", set);
            } else {
                q.and("storageorgunit", "in", set);
            }
        }

        // 批次
        if (filter_lot != null) {
            if ("balance".equals(formType)) {
                q.and("lot", "in", filter_lot);
            } else if ("costrecord".equals(formType)) {
                q.and("entry.lot", "in", filter_lot);
            } else if ("costadjust".equals(formType)){
                q.and("entryentity.lot", "in", filter_lot);
            }
        }

        // An empty group set adds no condition.
        if (!warehsGroupSet.isEmpty()) {
            if ("balance".equals(formType)) {
                q.and("warehouse.group", "in", warehsGroupSet);
            } else if ("costrecord".equals(formType)) {
                q.and("entry.warehouse.group", "in", warehsGroupSet);
            } else if ("costadjust".equals(formType)){
                q.and("entryentity.warehouse.group", "in", warehsGroupSet);
            }
        }

        // 仓库
        if (filter_warehouse != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }

            if ("balance".equals(formType)) {
                q.and("warehouse", "in", set);
            } else if ("costrecord".equals(formType)) {
                q.and("entry.warehouse", "in", set);
            } else if ("costadjust".equals(formType)){
                q.and("entryentity.warehouse", "in", set);
            }
        }
        // 货位
        if (filter_location != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }

            if ("balance".equals(formType)) {
                q.and("location", "in", set);
            } else if ("costrecord".equals(formType)) {
                q.and("entry.location", "in", set);
            } else if ("costadjust".equals(formType)){
                q.and("entryentity.location", "in", set);
            }
        }

        // 跟踪号
        if (filter_tracknumber != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_tracknumber) {
                set.add(info.getPkValue());
            }
            if ("balance".equals(formType)) {
                q.and("tracknumber", "in", set);
            } else if ("costrecord".equals(formType)) {
                q.and("entry.tracknumber", "in", set);
            } else if ("costadjust".equals(formType)){
                q.and("entryentity.tracknumber", "in", set);
            }
        }
        return q;
    }

    /**
     * 期初+本期期间的余额表成本
     *
     * @return
     */
    private DataSet getPrevPeriodEndDataSet() {
        // Balance rows that start before the current period and stay valid into it, i.e. the
        // opening balance carried into the period of the query date.
        QFilter q = buildFilterOnlyMaterial(BALANCE);
        q.and("period", "<", startPeriod);
        q.and("endperiod", ">=", startPeriod);
        q.and("invtype.isforwardamount", "=", Boolean.TRUE);

        DataSet calBalanceSet = null;
        String fields = getCalBalanceFields(isContainDiffer);
        // The new balance model can store several rows per balance key; they are collapsed to one
        // and renamed to the columns of the old model.
        if (isNewBalance) {
            // Balance columns are aliased to the periodend names that getCalBalanceFields expects.
            String moreFields = ",id,calorg,calrange,accounttype,warehouse.group,material.number,baseunit,year,month,"
                    + "baseqty_bal as periodendqty,standardcost_bal as periodendstandardcost,costdiff_bal as periodendcostdiff,"
                    + "actualcost_bal as periodendactualcost";
            String select = CalBalanceModelHelper.getDimFields(true) + moreFields;
            // The grouping keeps every dimension, cost range and account type, so only duplicates
            // of one balance merge.
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) + ",calorg,calrange,accounttype,warehouse.group,"
                    + "material.number,baseunit,year,month").split(",");
            calBalanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", select,
                    new QFilter[] {q}, null);
            // 数量取max，金额求和
            calBalanceSet = calBalanceSet.groupBy(groupSelect).max("periodendqty").max("id").sum("periodendstandardcost")
                    .sum("periodendcostdiff").sum("periodendactualcost").finish();
            // From here on both balance models share the same column layout.
            calBalanceSet = calBalanceSet.select(fields);
        } else {
            // The old model table already holds the periodend columns.
            calBalanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", fields, new QFilter[] {q}, null);
        }
        DataSet balanceSetCopy = calBalanceSet.copy();
        balanceSetCopy.groupBy(new String[]{"material"});
        Set<Long> balanceMaterialIds = new HashSet<>();
        //单据的成本区间数据
        Map<String,List<Map<String,Object>>> paramsMap  = new HashMap<>(16);
        //将数据转成map，根据key分组
        for(Row row:balanceSetCopy){
            // Builds one price request per balance row, keyed by its id, as for cost records.
            Map<String,Object> param = new HashMap<>(16);
            balanceMaterialIds.add(row.getLong("material"));
            Long calorgId = row.getLong("calorgid");
            Long costAccountId = row.getLong("costaccountid");
            Long storageorgId = row.getLong("storageorg");
            // Requests are grouped per calculation org and cost account.
            String  paramKey = calorgId+"_"+costAccountId;
            param.put("uniqueID",row.getLong("entryid"));
            param.put("invorg",storageorgId);
            param.put("date",endDate);
            param.put("material",row.getLong("material"));
            param.put("priority","0");

            if(calDimensionSet != null && calDimensionSet.size() > 0){
                for(String calDimension : calDimensionSet){
                    Object value = row.get(calDimension);
                    if(value != null) {
                        if(value instanceof DynamicObject){
                            param.put(calDimension,((DynamicObject) value).getPkValue());
                        }else {
                            param.put(calDimension, value);
                        }
                    }else{
                        param.put(calDimension, 0L);
                    }
                }
            }

            //计算单据区间标准所需数据
            List<Map<String,Object>> params = paramsMap.get(paramKey);
            if(null==params||params.size()==0){
                params = new ArrayList<>(16);
                params.add(param);
                paramsMap.put(paramKey,params);
            }else{
                params.add(param);
            }
        }

        // Same two standard amount paths as in getCostRecordDataSet.
        String finalField = getFinalFields(false);
        if (isContainDiffer) {
            finalField += ",standardamount";
        } else {
            // Left join on entryid; balance rows without a price get null.
            DataSet costInfoSet = getStandardPriceDataSet(balanceMaterialIds,paramsMap);
            calBalanceSet = calBalanceSet.join(costInfoSet,JoinType.LEFT)
                    .on("entryid", "entryid")
                    .select(calBalanceSet.getRowMeta().getFieldNames(), new String[]{"standardprice"}).finish();
            if (calByCostElement) {
            	List<Object[]> dataList1 = getDataList(calBalanceSet, "standardprice");
                calBalanceSet = Algo.create("fi.cal.rpt").createDataSet(dataList1.iterator(),  calBalanceSet.getRowMeta());
            }
            finalField += ",standardbaseqty * standardprice as standardamount";
        }

        // Rounds standardamount and materializes the rows before the final select.
        List<Object[]> dataList = getDataList(calBalanceSet, null);
        calBalanceSet = Algo.create("fi.cal.rpt").createDataSet(dataList.iterator(),  calBalanceSet.getRowMeta());

        calBalanceSet = calBalanceSet.select(finalField);
        // Groups with a constant entryid of 0, which gives the same column layout as the cost
        // record set so the two can be unioned in buildSumDataSet; quantity takes the max and
        // amounts are summed.
        calBalanceSet = calBalanceSet.groupBy((getGroupFields() + ",0 as entryid").split(",")).max("baseqty").max("actualqty")
                .sum("actualamount").sum("standardamount").finish();
        return calBalanceSet;
    }

    /**
     * 余额表，已格式化
     *
     * @return
     */
    private String getCalBalanceFields(Boolean isContainDiffer) {
        // Shapes balance rows like cost records: document columns are set to null and the
        // period-end values fill the quantity and amount columns.
        StringBuilder select = new StringBuilder();
        select.append("id as entryid,calrange,costaccount as costaccountid,calorg as calorgid,");
        select.append("baseunit,");
        select.append(
                "year,month as period,null as bizdate,null as bookdate,null as audittime,");
        select.append(
                "null as billno,null as calbilltype,");
        select.append("owner,ownertype,storageorgunit as storageorg,");
        select.append(
                "warehouse,warehouse.group as group,location,lot,tracknumber,configuredcode,");
        select.append("assist,project,");
        select.append("material,material.number as materialnumber,");
        // Total quantity comes from periodendqty whatever the account type, while the columns
        // below split it between standard and actual.
        select.append("periodendqty as baseqty,");
        // With differences included, a D row's standard amount adds its cost difference.
        if (isContainDiffer) {
            select.append(
                    "case when accounttype = 'D' then periodendstandardcost + periodendcostdiff else 0 end as standardamount,");
        } else {
            select.append(
                    "case when accounttype = 'D' then periodendstandardcost else 0 end as standardamount,");
        }
        // Non-D rows get a zero standard qty, which gives a zero standard amount
        // later.
        select.append("case when accounttype = 'D' then periodendqty else 0 end as standardbaseqty,");
        // Non-D rows carry the actual cost and quantity, and D rows contribute 0 to both.
        select.append(
                "case when accounttype <> 'D' then periodendactualcost else 0 end as actualamount,");
        select.append("case when accounttype <> 'D' then periodendqty else 0 end as actualqty");
        getCostCalDimensionStr(select, false, null);
        return select.toString();
    }

    /**
     * 最终重要字段
     *
     * @return
     */
    private String getFinalFields(boolean hasStdAmtField) {
        // The shared column list that all source sets are reduced to before union; standardamount
        // is appended only when requested, because some callers derive it afterwards.
        StringBuilder select = new StringBuilder();
        select.append("calrange,costaccountid,calorgid,entryid,");
        select.append("baseunit,");
        select.append("year,period,bizdate,bookdate,audittime,");
        select.append("billno,calbilltype,");
        select.append("owner,ownertype,storageorg,");
        select.append("warehouse,group,location,lot,tracknumber,configuredcode,");
        select.append("assist,project,");
        select.append("material,materialnumber,");
        select.append("baseqty,");
        select.append("standardbaseqty,");
        select.append("actualamount,");
        select.append("actualqty");

        // Callers that compute standardamount from a price pass false and append their own
        // expression.
        if (hasStdAmtField) {
            select.append(",standardamount");
        }
        getCostCalDimensionStr(select, false, null);
        return select.toString();
    }

    /**
     * Appends each configured dimension not yet present; for entry fields with name "entry" the
     * result is ",entry.x as x".
     */
    private void getCostCalDimensionStr(StringBuilder select, boolean isEntry, String entryName) {
        if (calDimensionSet != null && calDimensionSet.size() > 0) {
            String tempStr = select.toString();
            for (String calDimension : calDimensionSet) {
                // The presence check is a substring search on the whole select string.
                if (tempStr.contains(calDimension)) {
                    continue;
                }
                if (isEntry) {
                    select.append(",");
                    select.append(entryName).append(".").append(calDimension);
                    select.append(" as ").append(calDimension);
                } else {
                    select.append(",");
                    select.append(calDimension);
                }
            }
        }
    }

    /**
     * 汇总字段
     *
     * @return
     */
    private String getGroupFields() {
        // Grouping that keeps every dimension the data sources carry, including year and period,
        // so nothing merges before pricing.
        StringBuilder select = new StringBuilder();
        select.append("calrange,costaccountid,calorgid,");
        select.append("baseunit,");
        select.append("owner,ownertype,storageorg,");
        select.append("warehouse,group,location,tracknumber,");
        select.append("material,materialnumber,configuredcode,assist,project,lot,year,period");
        getCostCalDimensionStr(select, false, null);
        return select.toString();
    }

    /**
     *  得到分类物料DataSet和物料其它数据的DataSet进行关联
     * @param allDataSet 期初+期间数据处理后的所有物料DataSet

     * @return
     */
    private DataSet handleClassifiedMaterialDataSet(DataSet allDataSet){
        // Material group standard for the classification join; another one is used when the filter
        // gives none.
        Object pkValue = null;
        DynamicObject materialgroupstandard = filterInfo.getDynamicObject("materialgroupstandard");
        if( materialgroupstandard == null){
            // Fixed id of the standard used when none is selected.
            pkValue = 730148448254487552L;   //默认物料分类标准
        } else {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter q = new QFilter("standard" , "=", pkValue);
        q.and("material.id", "in", materialIds);
        // Group entries are restricted to materials in materialIds under the chosen standard.
        DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet("bd_materialgroupdetail", "bd_materialgroupdetail",
                "standard,group as materialgroup,group.number as groupnumber,material,material.number as materialnumber", q.toArray(),"group desc");

        String[] leftField = allDataSet.getRowMeta().getFieldNames();
        // Left join, so a material outside the standard keeps a null materialgroup.
        DataSet resultDataSet = allDataSet.leftJoin(classifiedMaterialDataSet).on("material", "material")
                .select(leftField, new String[]{"materialgroup"}).finish();
        //按物料分类排序
        if(materialClassSum) {
            resultDataSet = resultDataSet.orderBy(new String[] { "materialgroup desc" });
        }

        // 合计
        if(onlyShowSumRow){
            // Total-only mode sums quantity, amount and every bucket per material group, and drops
            // all other columns.
            String groupStr = "costaccountid,calorgid,materialgroup,currencyid";
            GroupbyDataSet groupbyDataSet = resultDataSet.groupBy(groupStr.split(","));
            groupbyDataSet = groupbyDataSet.sum("baseqty").sum("amount");
            String[] intervalDays = filterInfo.getString("intervaldays").split(",");
            for(int i = 0; i < intervalDays.length; i++){
                String prefixField = "range" + i;
                String qtyField = prefixField+"qty";
                String amountField = prefixField+"amount";
                groupbyDataSet = groupbyDataSet.sum(qtyField).sum(amountField);
            }
            resultDataSet = groupbyDataSet.finish();
        }

        return resultDataSet;
    }

    /**
     * 增加总计行
     * @param dataSet
     * @return
     */
    private DataSet addSumRow(DataSet dataSet) {
        // The total row sums every detail row per cost account, calculation org and currency, and
        // fills the dimension columns with placeholders.
        StringBuilder select = new StringBuilder();
        select.append(getSumRowFields());
        select.append(',');
        String groupStr = "costaccountid,calorgid,currencyid";
        // Works on a copy, so dataSet is still available for the union below.
        GroupbyDataSet groupbyDataSet = dataSet.copy().groupBy(groupStr.split(","));
        groupbyDataSet = groupbyDataSet.sum("baseqty").sum("amount");
        String[] intervalDays = filterInfo.getString("intervaldays").split(",");
        for(int i = 0; i < intervalDays.length; i++){
            String prefixField = "range" + i;
            String qtyField = prefixField+"qty";
            String amountField = prefixField+"amount";
            select.append(qtyField);
            select.append(',');
            select.append(amountField);
            select.append(',');
            groupbyDataSet = groupbyDataSet.sum(qtyField).sum(amountField);
        }
        // Adds the owner number placeholder only when joinOwnerDataSet added that column to the
        // detail rows.
        if(hasGroup(groupType,"owner")){
            select.append("0l as ownernumber,");
        }
        select.append("0l as materialgroup");
        DataSet sumRowDataSet = groupbyDataSet.finish().select(select.toString());
        // orderinex 0 marks detail rows and 1 the total, so sorting by it first puts the total
        // last.
        dataSet = dataSet.addField("0","orderinex").union(sumRowDataSet.addField("1", "orderinex"));
        // Sorting by material group first keeps each group's rows together when class totals are
        // requested.
        if(materialClassSum){
            dataSet = dataSet.orderBy(new String[]{"orderinex", "materialgroup desc","materialnumber","calrange"});
        }else{
            dataSet = dataSet.orderBy(new String[]{"orderinex", "materialnumber","calrange"});
        }

        return dataSet;
    }

    /**
     * 根据分类聚合汇总，拼接字段
     * @param dataSet
     * @return
     */
    private DataSet addMatGroupSumRow(DataSet dataSet) {
        // Adds the grand total to rows that are already collapsed per material group.
        StringBuilder select = new StringBuilder();
        String sumString = ResManager.loadKDString("合计", "StockAgeRptQueryPlugin_1", "fi-cal-report", new Object[0]);
        // Placeholders follow the column order of the grouped rows from
        // handleClassifiedMaterialDataSet.
        select.append("0l as costaccountid,0l as calorgid,0l as materialgroup,currencyid,baseqty,amount,");
        String groupStr = "costaccountid,calorgid,currencyid";
        GroupbyDataSet groupbyDataSet = dataSet.copy().groupBy(groupStr.split(","));
        groupbyDataSet = groupbyDataSet.sum("baseqty").sum("amount");
        String[] intervalDays = filterInfo.getString("intervaldays").split(",");
        for(int i = 0; i < intervalDays.length; i++){
            String prefixField = "range" + i;
            String qtyField = prefixField+"qty";
            String amountField = prefixField+"amount";
            select.append(qtyField);
            select.append(',');
            select.append(amountField);
            select.append(',');
            groupbyDataSet = groupbyDataSet.sum(qtyField).sum(amountField);
        }
        select.append('\'').append(sumString).append("' as materialnumber");
        DataSet sumRowDataSet = groupbyDataSet.finish().select(select.toString());
        // The grouped rows have no material number, so a blank one is added to match the total
        // row's label column.
        dataSet = dataSet.addField("' '","materialnumber").addField("0", "orderinex");
        // The total row is given orderinex 1, so it sorts after the group rows.
        dataSet = dataSet.union(sumRowDataSet.addField("1","orderinex"));
        if(materialClassSum){
            dataSet = dataSet.orderBy(new String[]{"orderinex", "materialgroup desc"});
        }else{
            dataSet = dataSet.orderBy(new String[]{"orderinex"});
        }

        return dataSet;
    }

    /**
     * 根据条件过滤，货主,库存组织,仓库组,仓库,货位
     * @param sumDataSet 期初+查询日期核算单据数据
     */
    private DataSet filterGroupFields(DataSet sumDataSet) {
        // Starts from an always-true condition so the optional conditions can be chained with and.
        QFilter q = new QFilter("1", "=", 1);
        // 货主
        if (filter_owner != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            q.and("owner", "in", set);
        }

        // 库存组织
        if (filter_storageOrg != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());

            }
            q.and("storageorg", "in", set);
        }

        // 仓库组
        if (!warehsGroupSet.isEmpty()) {
            q.and("group", "in", warehsGroupSet);
        }

        // 仓库
        if (filter_warehouse != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse", "in", set);
        }

        // 仓位
        if (filter_location != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("location", "in", set);
        }

        // Rows keep every filter-only column from buildSumDataSet, so each condition has a column
        // to test.
        sumDataSet = sumDataSet.filter(q.toString());
        // Re-groups to the report dimensions, which drops filter-only columns once they have been
        // tested.
        sumDataSet = sumDataSet.groupBy(("calrange," + getCommonGroupBy(false)).split(","))
                .sum("baseqty")
                .sum("actualamount")
                .sum("standardamount").finish();

        return sumDataSet.select(getCommonGroupBy(false) +",calrange,baseqty,actualamount,standardamount");
    }

    /**
     * 如果选择了库存组织，仓库组，仓库，货位或者货主，相应的字段（storageorg:库存组织; group:仓库组; warehouse:仓库; location:货位）
     * 需要作为分组依据，但是这些字段不允许显示出来 所以需要加上
     * @return
     */
    private String getFilterfields() {
        // Adds a filtered dimension only when no grouping level keeps it already, following the
        // hierarchy used in getCommonGroupBy; for example a warehouse filter with material-only
        // grouping gives "warehouse".
        StringBuilder fields = new StringBuilder();

        if (filter_owner != null && !hasGroup(groupType, "owner")) {
            fields.append("owner").append(',');
        }

        // 库存组织
        if (filter_storageOrg != null && !hasGroup(groupType, "storageorg") && !hasGroup(groupType, "group")
                && !hasGroup(groupType, "warehouse") && !hasGroup(groupType, "location")) {
            // Storage org is already kept by any of the storageorg, group, warehouse or location
            // groupings.
            fields.append("storageorg").append(',');
        }

        // 仓库组
        if (!warehsGroupSet.isEmpty() && !hasGroup(groupType, "group") && !hasGroup(groupType, "warehouse")
                && !hasGroup(groupType, "location")) {
            fields.append("group").append(',');
        }

        // 仓库
        if (filter_warehouse != null && !hasGroup(groupType, "warehouse") && !hasGroup(groupType, "location")) {
            fields.append("warehouse").append(',');
        }

        // 仓位
        if (filter_location != null && !hasGroup(groupType, "location")) {
            fields.append("location").append(',');
        }

        // Returns null when nothing is added, which callers test before appending.
        if (fields.length() > 0) {
            return CommonUtils.trimComma(fields.toString());
        }

        return null;
    }

    /**
     * 获取没有分录的核算范围id，没有时返回-1
     * @return
     */
    private Set<Long> getEmptyEntryRangeIds() {
        // Reads the enabled, audited cost ranges of the cost account.
        QFilter filter = new QFilter("costaccount", "=", filter_costAccount.getLong("id"));
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            // A range with no entries goes into the set, and its rows are priced using the
            // divide-basis fields.
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }

        // -1 keeps the set non-empty, so the in and not in conditions built from it always have a
        // value.
        if (emptyEntryRangeIds.isEmpty()) {
            emptyEntryRangeIds.add(-1L);
        }

        return emptyEntryRangeIds;
    }
}
