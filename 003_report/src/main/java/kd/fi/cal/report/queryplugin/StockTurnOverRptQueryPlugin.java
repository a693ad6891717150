/*
 * Builds a stock turnover report for sales outbound bills. For each accounting period from a start
 * period to an end period, it reads opening and closing inventory cost from balance records, and
 * sale cost from outbound cost records and cost adjustment bills. All of these are narrowed by the
 * same filter values that init captures. query drives the pipeline: it unions the per-period
 * datasets, sums sale cost and left-joins it onto balance rows by every dimension, then regroups
 * by the dimensions the chosen group type selects. It can also collapse the range into one row,
 * before deriving average stock, turnover rate and turnover days. Filter state and the group type
 * live in fields, so init must run before any other step, and getColumns hides the dimension
 * columns that the group type leaves out.
 */
package kd.fi.cal.report.queryplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.util.ReportUtil;

public class StockTurnOverRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(StockTurnOverRptQueryPlugin.class);

    /**
     * Filter values from the query parameter; init reads every filter field from it.
     */
    private FilterInfo filterInfo;

    //成本核算账簿
    private DynamicObject filter_costAccount;

    //起始期间
    private DynamicObject filter_startPeriod;
    private DynamicObject filter_endPeriod;
    /**
     * Period keys are encoded as year * 100 + period number, so year Y, period 7 becomes Y*100+7.
     */
    private int filter_startPeriodNumber;
    private int filter_endPeriodNumber;
    /**
     * Encoded keys of the non-adjustment periods from start to end, in ascending year and period
     * order. query loops over them, and each key also feeds the balance period filters.
     */
    private List<Integer> periodNumberList = new ArrayList<>(16);
    /**
     * Maps each encoded period key to its bd_period id, because cost records and adjustment bills
     * filter on the period id rather than the encoded number.
     */
    private Map<Integer, Long> periodIdMap = new HashMap<>(16);

    //本位币
    private long currencyId;

    private DynamicObjectCollection filter_owner;
    private DynamicObjectCollection filter_storageOrg;
    /**
     * Warehouse group ids taken from the filter by ReportUtil. An empty set adds no group
     * condition to any query filter.
     */
    private Set<Long> warehsGroupSet = new HashSet<>(8);
    private DynamicObjectCollection filter_warehouse;
    private DynamicObjectCollection filter_location;
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;
    private String[] filter_lot;
    private DynamicObjectCollection filter_project;

    /**
     * When true, the whole range is reported as one row per dimension set, and turnover days scale
     * with the period count.
     */
    private boolean isGroupByPeriod;
    private String groupType;
    /**
     * Days in the turnover window: 30 per period when grouping by range, otherwise 30 for a single
     * period row.
     */
    private int turnOverDays;

    /**
     * Material ids gathered in joinGroupDataSet to restrict the material group lookup.
     */
    private Set<Long> materialIds = new HashSet<>();

    @Override
    public DataSet query(ReportQueryParam param, Object arg) throws Throwable {
        // Must come first: every later step reads the filter fields, period list and group type
        // that it sets.
        init(param);

        // 得到期初dataset数据
        DataSet dataSet = null,costRecordDataSet = null,costAdjustDataSet = null,recordAdjustDataSet = null;
        // 按期间循环获取余额、出库成本和成本调整数据
        for (Integer periodNumberItem : periodNumberList) {
            // Each period contributes its own balance, cost record and adjustment rows, tagged
            // with that period's key. union stacks them, so later groupings that include the
            // period columns keep periods apart.
            int periodNumber = periodNumberItem;
            if (dataSet == null) {
                dataSet = getDataSet(periodNumber);
            } else {
                dataSet = dataSet.union(getDataSet(periodNumber));
            }
            if (costRecordDataSet == null) {
                costRecordDataSet = getCostRecordDataSet(periodNumber);
            } else {
                costRecordDataSet = costRecordDataSet.union(getCostRecordDataSet(periodNumber));
            }
            if (costAdjustDataSet == null) {
                costAdjustDataSet = getCostAdjustDataSet(periodNumber);
            } else {
                costAdjustDataSet = costAdjustDataSet.union(getCostAdjustDataSet(periodNumber));
            }
        }
        //如果余额数据为空，则不需要计算周转率了
        if(dataSet==null||dataSet.copy().isEmpty()){
            // A range with no periods leaves dataSet null, and it is returned as is. An empty
            // balance set also stops here, because turnover is measured against balance rows.
            return dataSet;
        }
        //合并出库成本表和成本调整单
        recordAdjustDataSet = unionRecordAdjust(costRecordDataSet,costAdjustDataSet);

        // 合并后的销售成本与余额数据关联
        dataSet = joinBalDataSet(dataSet,recordAdjustDataSet);

        // 根据维度字段进行分组汇总
        dataSet = groupDataSet(dataSet);

        //按期间汇总数据（注：分组结果未包含指标字段）
        dataSet = groupDataSetByPeriod(dataSet);

        // 计算各种指标
        dataSet = caculateDataSet(dataSet);

        // Adds a materialgroup column by joining on material.
        dataSet = joinGroupDataSet(dataSet);

        // Sorts by period first, then material, unit and currency, then whichever dimension
        // columns the group type added. For example, group type "BG" appends ownertype, owner and
        // lot.
        StringBuilder orderFilelds = new StringBuilder("periodnumber,material,baseunit,currency");
        appendCommonGroupCols(orderFilelds,false);
        dataSet = dataSet.orderBy(orderFilelds.toString().split(","));

        //添加过滤条件，过滤销售成本为空且平均库存为零的数据
        dataSet = filterByAllZeroAmount(dataSet);

        return dataSet;
    }

    /**
     * 解决单个sql中in 最大条数限制
     *
     * @param dataSet
     * @param idName
     * @return
     */
    private List<Set<Object>> getEntryIds(DataSet dataSet, String idName) {
        Set<Object> entryIds = null;
        List<Set<Object>> entryIdsArray = new ArrayList<>(16);
        // Null or empty input yields an empty list rather than a list holding one empty set.
        if (dataSet == null || dataSet.isEmpty()) {
            return entryIdsArray;
        }
        // Starts a new set every 100,000 rows so each set can fit one IN clause. 250,000 rows give
        // sets of 100,000, 100,000 and 50,000 values; duplicate values within a chunk collapse, so
        // a set may hold fewer.
        long index = 0;
        for (Row row : dataSet) {
            if (index % 100000 == 0) {
                entryIds = new HashSet<>();
                entryIdsArray.add(entryIds);
            }
            if (entryIds != null) {
                entryIds.add(row.get(idName));
            }
            index++;
        }
        return entryIdsArray;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        List<AbstractReportColumn> cols = super.getColumns(columns);

        // 隐藏不可见的列
        Set<String> hiddenColumn = getHiddenColumn();
        for (AbstractReportColumn abstractReportColumn : columns) {
            // Only ReportColumn entries can be hidden; other column kinds are left unchanged.
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn column = (ReportColumn) abstractReportColumn;
                if (hiddenColumn.contains(column.getFieldKey())) {
                    column.setHide(true);
                }
            }
        }

        return cols;
    }

    private void init(ReportQueryParam param) {
        filterInfo = param.getFilter();

        // 成本核算账簿
        filter_costAccount = filterInfo.getDynamicObject("costaccount");

        // 起始期间
        filter_startPeriod = filterInfo.getDynamicObject("startperiod");
        filter_endPeriod = filterInfo.getDynamicObject("endperiod");
        // Encodes the period as year * 100 + period number; year Y, period 3 gives Y*100+3.
        filter_startPeriodNumber = filter_startPeriod.getInt("periodyear") * 100 + filter_startPeriod.getInt("periodnumber");
        filter_endPeriodNumber = filter_endPeriod.getInt("periodyear") * 100 + filter_endPeriod.getInt("periodnumber");

        // 按期间显示
        isGroupByPeriod = filterInfo.getBoolean("groupbyperiod");
        groupType = filterInfo.getString("mulgrouptype");
        // 按默认分组方式
        if (groupType == null) {
            groupType = "A";
        }

        // 获取start期间与end期间之间所有普通会计期间id, 此id只含有年，月，期间号
        DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.periodtype",
                new QFilter[]{new QFilter("id", "=", filter_costAccount.get("id"))});
        // Periods are limited to the cost account policy's period type, exclude adjustment
        // periods, and fall between the start and end period ids. Ordering by year then number
        // fixes the loop order in query.
        QFilter q = new QFilter("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
        q.and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        q.and("id", ">=", (filter_startPeriod.getLong("id")));
        q.and("id", "<=", (filter_endPeriod.getLong("id")));
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[]{q}, "periodyear asc,periodnumber asc");
        // Example: grouping a range of three periods gives 90 turnover days, while per-period rows
        // each use 30.
        if (isGroupByPeriod) {
            turnOverDays = coll.size() * 30;
        } else {
            turnOverDays = 30;
        }
        for (DynamicObject info : coll) {
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            Long periodId = info.getLong("id");
            // The map and the list are filled together, in the same ascending order.
            periodIdMap.put(periodNumber, periodId);
            periodNumberList.add(periodNumber);
        }

        // 本位币
        currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");

        // 核算维度
        filter_owner = filterInfo.getDynamicObjectCollection("mulowner");
        filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        filter_materialTo = filterInfo.getDynamicObject("materialto");
        // Lot numbers are separated by semicolons, so "L1;L2" filters on the two lots L1 and L2.
        // An empty entry leaves filter_lot null and adds no lot condition.
        if (StringUtils.isNotEmpty(filterInfo.getString("lotnumber"))){
            filter_lot = filterInfo.getString("lotnumber").split(";");
        }
        filter_project = filterInfo.getDynamicObjectCollection("mulproject");

    }

    private DataSet getCostAdjustDataSet(int periodNumber) {
        // 成本调整数据：非标准成本分录，或标准成本下 createtype 非M、或 createtype 为M且 billsrctype 为D 的单据
        QFilter q = getAdjustFilter();
        q.and("billtype.billformid", "=", "im_saloutbill");
        q.and("period", "=", periodIdMap.get(periodNumber));
        q.and("billstatus", "=", "C");
        QFilter actualQ = new QFilter("entryentity.accounttype", "!=",  "D");
        QFilter standardQ1 = new QFilter("entryentity.accounttype", "=",  "D");
        standardQ1.and("createtype","!=","M");
        QFilter standardQ2 =  new QFilter("entryentity.accounttype", "=",  "D");
        standardQ2.and("createtype","=","M");
        standardQ2.and("billsrctype","=","D");
        // The three branches are OR-ed together and then AND-ed with the rest, so each adjustment
        // entry must match one branch plus every dimension condition.
        q.and(actualQ.or(standardQ1).or(standardQ2));
        DataSet dataSet  = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costadjustbill",
                getCostAdjustSelectFields(periodNumber),
                new QFilter[]{q},
                null);
        // Summing actualcost over all dimension columns turns each row into one distinct dimension
        // set. This matches the shape of the cost record and balance datasets for the later union
        // and join.
        dataSet = dataSet.groupBy(getGroupCols().split(",")).sum("actualcost").finish();
        return dataSet;
    }


    /**
     * 获取出库成本
     *
     * @param periodNumber
     * @return
     */
    private DataSet getCostRecordDataSet(int periodNumber) {
        Long periodId = periodIdMap.get(periodNumber);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_period");
        // The period is loaded only to get its begin and end dates for the bookdate range below.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, entityType);

        DataSet dataSet;
        //获取本期记录，记账日期限制在期间起止日期内
        QFilter q = getFilter(true);
        q.and("issplitcreate", "=", "0");
        //出库单据
        q.and("billtype.billformid", "=", "im_saloutbill");
        q.and("period", "=", periodId);
        // Both bounds are inclusive, so records booked on the first or last day of the period
        // count.
        q.and("bookdate", "<=", period.getDate("enddate"));
        q.and("bookdate", ">=", period.getDate("begindate"));
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);

        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord",
                getCostRecordSelectFields(periodNumber),
                new QFilter[]{q},
                null);
        // isstandard stays a grouping column, so standard-cost and actual-cost entries remain
        // separate rows until groupDataSet.
        dataSet = dataSet.groupBy(getGroupCols().split(",")).sum("actualcost").finish();
        return dataSet;
    }

    /**
     * 获取期初、期末余额记录
     *
     * @param periodNumber
     * @return
     */
    private DataSet getDataSet(int periodNumber) {
        QFilter q = getFilter(false);

        // beginQ takes rows whose period is earlier than this key and whose endperiod is at or
        // after it; endQ takes rows whose period is at or before it and whose endperiod is later.
        // Example for a row with period 3 and endperiod 5: key 4 reads it as both opening and
        // closing, key 5 only as opening, key 3 only as closing.
        QFilter beginQ = getBeginFilter(periodNumber);
        QFilter endQ = getEndFilter(periodNumber);
        DataSet unionDataSet = null;
        // 新表
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal",
                    getNewBalSelectFields(periodNumber, "0"), new QFilter[]{q, beginQ}, null);
            // 先按现存量维度合计，再合并报表数据（减少数据量）
            beginDataSet = beginDataSet.groupBy((CalBalanceModelHelper.getDimFields(false) + ",costaccountid,calorgid,periodnumber,year,month,baseunit,currency,isstandard,warehsgroup").split(",")).sum("beginstandardcost")
                    .sum("periodbegincostdiff").sum("periodbeginamount").sum("periodendamount").sum("periodendstandardcost").sum("periodendcostdiff").finish();
            DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal",
                    getNewBalSelectFields(periodNumber, "1"), new QFilter[]{q, endQ}, null);
            endDataSet = endDataSet.groupBy((CalBalanceModelHelper.getDimFields(false) + ",costaccountid,calorgid,periodnumber,year,month,baseunit,currency,isstandard,warehsgroup").split(",")).sum("beginstandardcost")
                    .sum("periodbegincostdiff").sum("periodbeginamount").sum("periodendamount").sum("periodendstandardcost").sum("periodendcostdiff").finish();
            unionDataSet = beginDataSet.union(endDataSet);
        } else {
            // 旧表
            DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_balance",
                    getBalSelectFields(periodNumber, "0"),
                    new QFilter[]{q, beginQ},
                    null);
            DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_balance",
                    getBalSelectFields(periodNumber, "1"),
                    new QFilter[]{q, endQ},
                    null);
            unionDataSet = beginDataSet.union(endDataSet);
        }

        // 合并期初和期末数据
        unionDataSet = unionDataSet.groupBy(getGroupCols().split(",")).sum("beginstandardcost")
                .sum("periodbegincostdiff")
                .sum("periodendstandardcost")
                .sum("periodendcostdiff")
                .sum("periodbeginamount")
                .sum("periodendamount")
                .finish();

        /*
         * 现有字段：标准成本+差异|实际成本
         * 目标字段：期初|期末成本
         */
        unionDataSet = unionDataSet.select(getGroupCols()
                +
                ","
                + "case when isstandard = 1 then beginstandardcost + periodbegincostdiff else periodbeginamount end as periodbeginamount"
                +
                ","
                + "case when isstandard = 1 then periodendstandardcost + periodendcostdiff else periodendamount end as periodendamount");
        // Rows flagged isstandard 1 now carry standard cost plus difference as their amount, for
        // example 80 + 5 = 85; other rows keep their actual cost. Only the dimension columns and
        // the two amounts remain.
        return unionDataSet;
    }

    /**
     * Adjustment amounts are added to outbound cost for the same dimension set; for example, cost
     * 500 and adjustment -20 give sale cost 480.
     */
    private DataSet unionRecordAdjust(DataSet costRecordDataSet, DataSet costAdjustDataSet) {
        // 合并出库单和成本调整单据数据
        return costRecordDataSet.union(costAdjustDataSet).groupBy(getGroupCols().split(",")).sum("actualcost").finish();
    }

    /**
     * Joins on all 18 columns of getGroupCols(), so both inputs must carry them. The output keeps
     * every balance column plus actualcost.
     */
    private DataSet joinBalDataSet(DataSet balDataSet, DataSet recordAdjustDataSet) {
        // 关联
        return balDataSet.leftJoin(recordAdjustDataSet).on("costaccountid", "costaccountid")
                .on("calorgid", "calorgid")
                .on("year", "year")
                .on("month", "month")
                .on("periodnumber", "periodnumber")
                .on("ownertype", "ownertype")
                .on("owner", "owner")
                .on("storageorgunit", "storageorgunit")
                .on("warehouse", "warehouse")
                .on("warehsgroup", "warehsgroup")
                .on("location", "location")
                .on("lot", "lot")
                .on("assist", "assist")
                .on("project", "project")
                .on("material", "material")
                .on("baseunit", "baseunit")
                .on("currency", "currency")
                .on("isstandard", "isstandard")
                .select(balDataSet.getRowMeta().getFieldNames(), new String[]{"actualcost"}).finish();
    }

    private DataSet groupDataSet(DataSet dataSet){
        // Drops isstandard and any dimension not chosen by groupType, summing the amounts. For
        // example, under the default group type "A", rows that differ only by warehouse or lot
        // merge into one.
        dataSet = dataSet.groupBy(getGroupCols(true).replace(",isstandard","").split(",")).sum("periodbeginamount").sum("periodendamount").sum("actualcost").finish();
        return dataSet.select((getGroupCols(true).replace(",isstandard","")+",periodbeginamount,periodendamount,actualcost").split(","));
    }

    /**
     * 按期间汇总：起始期间至结束期间汇总为一行
     * @param dataSet
     * @return
     */
    private DataSet groupDataSetByPeriod(DataSet dataSet) {
        if(isGroupByPeriod) {
            // Grouping without the period columns merges all periods, so opening and closing
            // amounts are summed across the range, not taken from the first and last period.
            DataSet dataSet1 = dataSet.groupBy(getGroupCols(false).replace(",isstandard","").split(",")).sum("periodbeginamount").sum("periodendamount").sum("actualcost").finish();

            // The period column becomes a text label of the start and end period numbers joined by
            // '-', and year and month become 0. This way the row keeps the same columns as
            // per-period output.
            dataSet1 = dataSet1.addField("concat(concat('" + filter_startPeriod.getString("number") + "','-'),'" + filter_endPeriod.getString("number") + "')","periodnumber")
                    .addField("0","year")
                    .addField("0","month");

            // Selecting by getGroupCols(true) restores the per-period column order.
            return dataSet1.select((getGroupCols(true).replace(",isstandard","")+",periodbeginamount,periodendamount,actualcost").split(","));
        }
        return dataSet;
    }

    private DataSet caculateDataSet(DataSet dataSet) {
        String selectFileds = getGroupCols(true).replace(",isstandard","");

        // 加平均库存、本期成本
        dataSet = dataSet.select((selectFileds+",periodbeginamount,periodendamount,(periodbeginamount +  periodendamount) / 2 as avgstock,actualcost as salecost").split(","));
        // 加周转比率：本期成本/平均库存(分母为0，则周转比率为0)
        dataSet = dataSet.select((selectFileds+",periodbeginamount,periodendamount,avgstock,salecost," +
                "case when avgstock != 0 then salecost / avgstock else 0 end as turnrate").split(","));

        // 周转比率保留4位小数后重新生成数据集
        List<Object[]> dataList = getDataList(dataSet);
        dataSet = Algo.create("fi.cal.rpt").createDataSet(dataList.iterator(), dataSet.getRowMeta());
        // 加周转天数：分母为0，则周转天数为0
        return dataSet.select((selectFileds+",periodbeginamount,periodendamount,avgstock,salecost,turnrate," +
                "case when turnrate != 0 then " + turnOverDays + ".0 / turnrate else 0 end as turndays").split(","));
    }

    /**
     * 根据算法生成数据列表
     * @param dataSet
     * @return
     */
    private List<Object[]> getDataList(DataSet dataSet) {

        int fieldLength = dataSet.getRowMeta().getFields().length;
        // Rows are read from a copy, so the passed dataSet can still supply its row meta after the
        // loop.
        DataSet dataSetCopy = dataSet.copy();
        List<Object[]> dataList = new ArrayList<>();
        for (Row row : dataSetCopy) {
            Object[] RowData = new Object[fieldLength];

            for (int i = 0; i < fieldLength; i++) {
                RowData[i] = row.get(i);
            }

            BigDecimal turnrate = row.getBigDecimal("turnrate");
            if (turnrate != null) {
                // HALF_UP at scale 4 turns 1.23456 into 1.2346; a null turnrate stays null.
                turnrate = turnrate.setScale(4, BigDecimal.ROUND_HALF_UP);
            }
            // The turnrate index is looked up by name for each row. caculateDataSet selects
            // turnrate just before calling this.
            RowData[getListFieldIndex("turnrate", dataSet)] = turnrate;

            dataList.add(RowData);
        }
        return dataList;
    }

    /**
     * Linear search by field name, returning -1 when no field matches.
     */
    private int getListFieldIndex(String field, DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field.equals(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 关联物料分组
     *
     * @param dataSet
     * @return
     */
    private DataSet joinGroupDataSet(DataSet dataSet) {
        // Material ids are collected from a copy, so dataSet itself can still be joined
        // afterwards.
        DataSet copyDataSet = dataSet.copy();
        for (Row row : copyDataSet) {
            Long materialId = row.getLong("material");
            materialIds.add(materialId);
        }
        // Only group details under this fixed grouping standard are looked up.
        QFilter q = new QFilter("standard","=", 730148448254487552L);
        q.and("material.id","in", materialIds);
        // 查询物料所属分组
        DataSet materialGroupDataSet = QueryServiceHelper.queryDataSet("bd_materialgroupdetail", "bd_materialgroupdetail",
                "standard,group as materialgroup,material.id as materialid", q.toArray(), "group desc");
        // The left join leaves materialgroup null for materials with no group detail under that
        // standard.
        return dataSet.leftJoin(materialGroupDataSet).on("material", "materialid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
    }


    private DataSet addCurrency(DataSet dataSet) {
        // Adds a currency column holding the local currency id from the filter as a constant.
        return dataSet.addField(String.valueOf(currencyId), "currency");

    }

    private QFilter getAdjustFilter() {
        // Builds the dimension conditions for cost adjustment bills, whose dimensions sit on the
        // entryentity rows. Each multi-select filter left null adds no condition.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        // 单据类型
        q.and("billtype.billformid", "=", "im_saloutbill");

        // 货主
        if (filter_owner != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.owner", "in", set);
        }
        // 库存组织
        if (filter_storageOrg != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.storageorgunit", "in", set);
        }
        // 仓库组
        if (!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }
        // 仓库
        if (filter_warehouse != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.warehouse", "in", set);
        }
        // 仓位
        if (filter_location != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.location", "in", set);
        }
        // 物料(从)
        if (filter_materialFrom != null) {
            // Several selected materials are matched by id, while exactly one acts as the lower
            // bound of a material number range whose upper bound is materialTo. An empty selection
            // adds nothing.
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                q.and("entryentity.material.id", "in", materialSet);
            } else if (filter_materialFrom.size() == 1) {
                q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        // 物料(至)
        if (filter_materialTo != null) {
            q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
        }
        // 批号
        if (filter_lot != null) {
            q.and("entryentity.lot", "in", filter_lot);
        }


        // 项目
        if (filter_project != null) {
            Set<Long> projectSet = new HashSet<>();
            for (DynamicObject project : filter_project) {
                projectSet.add(project.getLong("id"));
            }
            q.and("entryentity.project.id", "in", projectSet);
        }
        return q;
    }

    private QFilter getFilter(boolean isCostRecord) {
        // Applies the same conditions as getAdjustFilter. isCostRecord true prefixes entry. for
        // cost record entries; false uses the balance fields directly.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        // 货主
        if (filter_owner != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            if (isCostRecord) {
                q.and("entry.owner", "in", set);
            } else {
                q.and("owner", "in", set);
            }
        }
        // 库存组织
        if (filter_storageOrg != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            // Storage org uses the header path in both modes.
            q.and("storageorgunit", "in", set);
        }
        // 仓库组
        if (!warehsGroupSet.isEmpty()) {
            if (isCostRecord) {
                q.and("entry.warehouse.group", "in", warehsGroupSet);
            } else {
                q.and("warehouse.group", "in", warehsGroupSet);
            }

        }
        // 仓库
        if (filter_warehouse != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            if (isCostRecord) {
                q.and("entry.warehouse", "in", set);
            } else {
                q.and("warehouse", "in", set);
            }
        }
        // 仓位
        if (filter_location != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            if (isCostRecord) {
                q.and("entry.location", "in", set);
            } else {
                q.and("location", "in", set);
            }
        }
        // 物料(从)
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                if (isCostRecord) {
                    q.and("entry.material.id", "in", materialSet);
                } else {
                    q.and("material.id", "in", materialSet);
                }
            } else if (filter_materialFrom.size() == 1) {
                if (isCostRecord) {
                    q.and("entry.material.number", ">=", filter_materialFrom.get(0).getString("number"));
                } else {
                    q.and("material.number", ">=", filter_materialFrom.get(0).getString("number"));
                }
            }
        }
        // 物料(至)
        if (filter_materialTo != null) {
            if (isCostRecord) {
                q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
            } else {
                q.and("material.number", "<=", filter_materialTo.getString("number"));
            }

        }

        // 批号
        if (filter_lot != null) {
            if (isCostRecord) {
                q.and("entry.lot", "in", filter_lot);
            } else {
                q.and("lot", "in", filter_lot);
            }
        }

        // 项目
        if (filter_project != null) {
            Set<Long> projectSet = new HashSet<>();
            for (DynamicObject project : filter_project) {
                projectSet.add(project.getLong("id"));
            }
            if (isCostRecord) {
                q.and("entry.project.id", "in", projectSet);
            } else {
                q.and("project.id", "in", projectSet);
            }
        }
        return q;
    }

    private QFilter getBeginFilter(int periodNumber) {
        // Opening side: the row's period is strictly earlier than the key, and its endperiod is at
        // or after it.
        QFilter q = new QFilter("period", "<", periodNumber);
        q.and(new QFilter("endperiod", ">=", periodNumber));
        return q;
    }

    private QFilter getEndFilter(int periodNumber) {
        // Closing side: the row's period is at or before the key, and its endperiod is strictly
        // later.
        QFilter q = new QFilter("period", "<=", periodNumber);
        q.and(new QFilter("endperiod", ">", periodNumber));
        return q;
    }

    private String getCostRecordSelectFields(int periodNumber) {
        // Splits the key back: Y*100+7 gives year Y and month 7. Both are emitted as constant
        // columns along with the key.
        int year = periodNumber / 100;
        int month = periodNumber % 100;
        // For accounttype D, the standard cost is reported as actualcost and isstandard is 1.
        String select =
                "costaccount.id as costaccountid,calorg.id as calorgid," + periodNumber + " as periodnumber," + year + " as year,"
                        + month
                        +
                        " as month,entry.ownertype as ownertype,entry.owner as owner,storageorgunit,"
                        + "entry.warehouse as warehouse,entry.warehouse.group.id as warehsgroup,entry.location.id as location,entry.material.id as material,"
                        + "entry.project.id as project,entry.lot as lot,entry.assist as assist,entry.baseunit.id as baseunit," +
                        "localcurrency.id as currency,case when entry.accounttype = 'D' then entry.standardcost else entry.actualcost end"
                        + " as actualcost,case when entry.accounttype = 'D' then 1 else 0 end as isstandard";
        return select;
    }

    private String getCostAdjustSelectFields(int periodNumber) {
        int year = periodNumber / 100;
        int month = periodNumber % 100;
        // The adjusted amount is exposed as actualcost so that adjustments sum with outbound cost
        // in unionRecordAdjust.
        String select =
                "costaccount.id as costaccountid,calorg.id as calorgid," + periodNumber + " as periodnumber," + year + " as year,"
                        + month
                        +
                        " as month,entryentity.ownertype as ownertype,entryentity.owner as owner,entryentity.storageorgunit.id as "
                        + "storageorgunit,"
                        + "entryentity.warehouse.id as warehouse,entryentity.warehouse.group.id as warehsgroup,entryentity.location"
                        + ".id as "
                        + "location,entryentity.material.id as material,"
                        + "entryentity.project.id as project,entryentity.lot as lot,entryentity.assist as assist,entryentity.baseunit.id "
                        + "as "
                        + "baseunit," +
                        "currency.id as currency,entryentity.adjustamt"
                        + " as "
                        + "actualcost,case when entryentity.accounttype = 'D' then 1 else 0 end as isstandard";
        return select;
    }

    private String getBalSelectFields(int periodNumber, String selectType) {
        int year = periodNumber / 100;
        int month = periodNumber % 100;
        String select = "costaccount.id as costaccountid,calorg.id as calorgid," + periodNumber + " as periodnumber," + year
                + " as year," +
                month +
                " as month,ownertype,owner,storageorgunit,"
                + "warehouse," +
                "warehouse.group.id as warehsgroup,"
                + "location,material,project,lot,assist,baseunit,"
                + "calpolicy.currency.id as currency,case when accounttype = 'D' then 1 else 0 end as isstandard";
        // Type "0" reads the row's period-end figures as opening amounts and zeroes the closing
        // ones; type "1" reads them as closing amounts. Any other value adds no amount columns.
        if ("0".equals(selectType)) {
            select = select
                    + ",periodendstandardcost as beginstandardcost,periodendcostdiff as periodbegincostdiff,periodendactualcost as "
                    + "periodbeginamount,"
                    + "0.0 as periodendamount,"
                    + "0.0 as periodendstandardcost,0.0 as periodendcostdiff";
        } else if ("1".equals(selectType)) {
            select = select
                    + ",0.0 as beginstandardcost,0.0 as periodbegincostdiff,0.0 as periodbeginamount,periodendactualcost as "
                    + "periodendamount,"
                    + "periodendstandardcost as periodendstandardcost,periodendcostdiff as periodendcostdiff";
        }
        return select;
    }

    private String getNewBalSelectFields(int periodNumber, String selectType) {
        int year = periodNumber / 100;
        int month = periodNumber % 100;
        String select = CalBalanceModelHelper.getDimFields(true) +
                ",costaccount.id as costaccountid,calorg.id as calorgid"
                + "," + periodNumber + " as periodnumber," + year + " as year," + month + " as month,baseunit,"
                + "calpolicy.currency.id as currency,warehouse.group.id as warehsgroup,case when accounttype = 'D' then 1 else 0 end as isstandard";
        // Same begin and end layout as getBalSelectFields, reading the _bal balance fields
        // instead.
        if ("0".equals(selectType)) {
            select = select + ",standardcost_bal as beginstandardcost,costdiff_bal as periodbegincostdiff,"
                    + "actualcost_bal as periodbeginamount,0.0 as periodendamount,0.0 as periodendstandardcost,0.0 as periodendcostdiff";
        } else if ("1".equals(selectType)) {
            select = select + ",0.0 as beginstandardcost,0.0 as periodbegincostdiff,0.0 as periodbeginamount,"
                    + "actualcost_bal as periodendamount,standardcost_bal as periodendstandardcost,costdiff_bal as periodendcostdiff";
        }
        return select;
    }

    /**
     * 全部维度的分组字段
     *
     * @return
     */
    private String getGroupCols() {
        // Lists every dimension regardless of groupType. The raw per-period datasets are grouped
        // and joined on this full key.
        StringBuilder sql = new StringBuilder();
        sql.append("costaccountid,calorgid");//核算账簿,财务组织
        sql.append(",year,month,periodnumber");
        sql.append(",ownertype,owner");
        sql.append(",storageorgunit");
        sql.append(",warehouse,warehsgroup");
        sql.append(",location");
        sql.append(",lot");
        sql.append(",assist");
        sql.append(",project");
        sql.append(",material,baseunit,currency,isstandard");
        return sql.toString();
    }

    /**
     * 按分组方式生成分组字段
     *
     * @param havePeriodCol
     * @return
     */
    private String getGroupCols(boolean havePeriodCol) {
        // Unlike the full list, includes only the dimensions chosen by groupType, and leaves out
        // the period columns when grouping the whole range.
        StringBuilder sql = new StringBuilder();
        sql.append("costaccountid,calorgid");//核算账簿,财务组织
        if (havePeriodCol) {
            sql.append(",year,month,periodnumber");
        }
        appendCommonGroupCols(sql,false);
        sql.append(",material,baseunit,currency,isstandard");
        return sql.toString();
    }

    /**
     * 根据分组方式追加维度字段
     * @param sql
     * @param isSelectNullField
     */
    private void appendCommonGroupCols(StringBuilder sql,boolean isSelectNullField){
        // Example: group type "BDG" appends ,ownertype,owner,storageorgunit,warehouse,lot.
        // Warehouse grouping (D) pulls in storageorgunit, and location grouping (E) pulls in
        // storageorgunit and warehouse, each only if not already added, so no column repeats.
        if (hasGroup(groupType, "B")) {// B：添加货主分组
            // With isSelectNullField true, the same columns are emitted as constant placeholders
            // (0, null or empty text) instead of field names.
            if(isSelectNullField) {
                sql.append(",null as ownertype,0 as owner");
            }else{
                sql.append(",ownertype,owner");
            }
        }
        if (hasGroup(groupType, "C")) {// C：添加库存组织分组
            if(isSelectNullField) {
                sql.append(",0 as storageorgunit");
            }else{
                sql.append(",storageorgunit");
            }
        }
        if (hasGroup(groupType, "D")) {// D：添加仓库分组
            if(isSelectNullField){
                if(!hasGroup(groupType,"C")){
                    sql.append(",0 as storageorgunit");
                }
                sql.append(",0 as warehouse");
            }else{
                if(!hasGroup(groupType,"C")){
                    sql.append(",storageorgunit");
                }
                sql.append(",warehouse");
            }
        }
        if (hasGroup(groupType, "E")) {// E：添加仓位分组
            if (isSelectNullField) {
                if(!hasGroup(groupType,"C") && !hasGroup(groupType,"D")){
                    sql.append(",0 as storageorgunit");
                }
                if(!hasGroup(groupType,"D")){
                    sql.append(",0 as warehouse");
                }
                sql.append(",0 as location");
            }else {
                if(!hasGroup(groupType,"C") && !hasGroup(groupType,"D")){
                    sql.append(",storageorgunit");
                }
                if(!hasGroup(groupType,"D")){
                    sql.append(",warehouse");
                }
                sql.append(",location");
            }
        }
        if (hasGroup(groupType, "F")) {// F：添加仓库组分组
            if(isSelectNullField) {
                sql.append(",0 as warehsgroup");
            }else{
                sql.append(",warehsgroup");
            }
        }
        if (hasGroup(groupType, "G")) {// G：添加批号分组
            if(isSelectNullField) {
                sql.append(",'' as lot");
            }else{
                sql.append(",lot");
            }
        }
        if (hasGroup(groupType, "H")) {// H：添加项目分组
            if(isSelectNullField) {
                sql.append(",0 as project");
            }else{
                sql.append(",project");
            }
        }
        if (hasGroup(groupType, "I")) {// I：添加辅助属性分组
            if(isSelectNullField) {
                sql.append(",0 as assist");
            }else{
                sql.append(",assist");
            }
        }
    }

    /**
     * 分组方式中是否包含指定分组
     * @param groupType
     * @param value
     * @return
     */
    private boolean hasGroup(String groupType, String value) {
        // Plain substring test, so "BD" contains both B and D.
        return groupType.indexOf(value) >= 0;
    }

    /**
     * 获取分组方式中，被隐藏的字段
     *
     * @return
     */
    private Set<String> getHiddenColumn() {
        Set<String> hiddenColumn = new HashSet<String>();
        if (!hasGroup(groupType, "B")) {// B：添加货主分组
            hiddenColumn.add("owner");
        }
        // Mirrors appendCommonGroupCols: storage org shows when C, D or E is chosen, and warehouse
        // when D or E, since those letters also add these columns.
        if (!hasGroup(groupType, "C") && !hasGroup(groupType, "D") && !hasGroup(groupType, "E")) {// C：添加库存组织分组
            hiddenColumn.add("storageorg");
        }
        if (!hasGroup(groupType, "D") && !hasGroup(groupType, "E")) {// D：添加仓库分组
            hiddenColumn.add("warehouse");
        }
        if (!hasGroup(groupType, "E")) {// E：添加仓位分组
            hiddenColumn.add("location");
        }
        if (!hasGroup(groupType, "F")) {// F：添加仓库组分组
            hiddenColumn.add("warehsgroup");
        }
        if (!hasGroup(groupType, "G")) {// G：添加批号分组
            hiddenColumn.add("lot");
        }
        if (!hasGroup(groupType, "H")) {// H：添加项目分组
            hiddenColumn.add("project");
        }
        if (!hasGroup(groupType, "I")) {// I：添加辅助属性分组
            hiddenColumn.add("assist");
        }
        return hiddenColumn;
    }

    /**
     * 添加过滤条件，过滤销售成本为空且平均库存为零的数据
     * @param calDataSet 成本核算DataSet
     * @return
     */
    private DataSet filterByAllZeroAmount(DataSet calDataSet) {
        StringBuilder select = new StringBuilder();
        // Keeps a row if it has a sale cost or a non-zero average stock.
        select.append("salecost <> null or avgstock <> 0");
        calDataSet = calDataSet.filter(select.toString());
        // Grouping by every field with no aggregate collapses fully identical rows into one.
        calDataSet = calDataSet.groupBy(calDataSet.getRowMeta().getFieldNames()).finish();
        return calDataSet;
    }
}
