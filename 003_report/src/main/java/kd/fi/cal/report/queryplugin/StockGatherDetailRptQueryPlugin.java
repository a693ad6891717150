/*
 * Builds a report that compares, for one cost account and period, the in and out quantities and
 * amounts from cost records and from cost adjustment and standard cost difference bills against
 * the in and out figures stored in the cost balance. query first calls init to copy the filter
 * into fields. It then applies the same dimension filters to every source and groups each side by
 * the columns that getGroupCols derives from the chosen group type. The two sides are full-joined
 * on those columns. Each result row carries the record-side measures as period*, the balance
 * measures as dperiod* and their differences as diff*. getColumns reads the groupType that init
 * stores and lays out matching dimension columns plus three measure groups.
 */
package kd.fi.cal.report.queryplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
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
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * report query plugin 成本库存汇总表-明细 查询
 *
 */
public class StockGatherDetailRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Written to only in the catch block of query, which records failures before rethrowing them.
     */
    private final static Log logger = LogFactory.getLog(StockGatherDetailRptQueryPlugin.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call, so each caption is
     * looked up under this project by its key.
     */
    private static final String SYSTEM_REPORT = "fi-cal-report";
    /**
     * Set by init from the report parameter; every filter_ field below is read from it.
     */
    private FilterInfo filterInfo;
    private DynamicObject filter_costAccount;
    private DynamicObject filter_period;
    /**
     * Year times 100 plus period number. The balance filter matches on this value, while cost
     * records and adjustment bills match on the period id.
     */
    private int filter_periodNumber;
    /**
     * Comma-separated group codes. Each letter from B to J switches on one dimension, and hasGroup
     * tests for a code by substring. When no grouping is chosen it defaults to "A", which matches
     * no branch, so rows are grouped only by material, base unit and currency.
     */
    private String groupType;
    /**
     * Decides which filter collection init reads into filter_ownerFrom. The value is also passed
     * to ReportUtil.getOwnerFilter.
     */
    private String filter_ownertype;
    /**
     * Stays null when the owner type is empty or is none of bos_org, bd_supplier and bd_customer.
     */
    private DynamicObjectCollection filter_ownerFrom;
    private DynamicObjectCollection filter_storageOrg;
    private DynamicObjectCollection filter_warehouse;
    private DynamicObjectCollection filter_location;
    /**
     * When more than one material is chosen, these act as a set of ids. When exactly one is
     * chosen, its number is the lower bound of a number range whose upper bound is
     * filter_materialTo.
     */
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;
    private DynamicObject filter_assistProperty;
    private String filter_lot;
    private DynamicObjectCollection filter_project;
    private DynamicObjectCollection filter_invType;
    private DynamicObjectCollection filter_invStatus;
    /**
     * When true, query keeps only rows where at least one of the four differences is non-zero.
     */
    private boolean filter_onlyShowDiff;
    /**
     * Replaced in init by the warehouse group ids taken from the filter. Every filter builder adds
     * a warehouse-group condition only when this set is not empty.
     */
    private Set<Long> warehsGroupSet = new HashSet<>(8);

    /**
     * Each getLocale_ method loads one localized caption by its resource key. The field declared
     * right after it wraps that caption in a LocaleString when the plugin instance is built.
     */
    private String getLocale_calRangeNum() {
        return ResManager.loadKDString("核算范围编码","StockGatherRptQueryPlugin_0",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_calRangeNum=new LocaleString(getLocale_calRangeNum());//核算范围编码

    private String getLocale_calRangeName() {
        return ResManager.loadKDString("核算范围名称","StockGatherRptQueryPlugin_1",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_calRangeName=new LocaleString(getLocale_calRangeName()); //核算范围名称

    private String getLocale_ownerNum() {
        return ResManager.loadKDString("货主编码","StockGatherRptQueryPlugin_2",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_ownerNum=new LocaleString(getLocale_ownerNum());//货主编码

    private String getLocale_ownerName() {
        return ResManager.loadKDString("货主名称","StockGatherRptQueryPlugin_3",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_ownerName=new LocaleString(getLocale_ownerName());//货主名称

    private String getLocale_storageOrgNum() {
        return ResManager.loadKDString("库存组织编码","StockGatherRptQueryPlugin_4",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_storageOrgNum=new LocaleString(getLocale_storageOrgNum());// 库存组织编码

    private String getLocale_storageOrgName() {
        return ResManager.loadKDString("库存组织名称","StockGatherRptQueryPlugin_5",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_storageOrgName=new LocaleString(getLocale_storageOrgName()); // 库存组织名称

    private String getLocale_warehouseNum() {
        return ResManager.loadKDString("仓库编码","StockGatherRptQueryPlugin_6",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_warehouseNum=new LocaleString(getLocale_warehouseNum());//仓库编码

    private String getLocale_warehouseName() {
        return ResManager.loadKDString("仓库名称","StockGatherRptQueryPlugin_7",SYSTEM_REPORT,new Object[0]);
    }

    private String getLocale_WarehsGroupNum() {
        return ResManager.loadKDString("仓库分组编码","StockGatherRptQueryPlugin_41",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_warehsGroupNum=new LocaleString(getLocale_WarehsGroupNum());//仓库分组编码

    private String getLocale_WarehsGroupName() {
        return ResManager.loadKDString("仓库分组名称","StockGatherRptQueryPlugin_42",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_warehsGroupName=new LocaleString(getLocale_WarehsGroupName());//仓库分组名称
    private LocaleString locale_warehouseName=new LocaleString(getLocale_warehouseName());  //仓库名称

    private String getLocale_locationNum() {
        return ResManager.loadKDString("仓位编码","StockGatherRptQueryPlugin_8",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_locationNum=new LocaleString(getLocale_locationNum());//仓位编码

    private String getLocale_locationName() {
        return ResManager.loadKDString("仓位名称","StockGatherRptQueryPlugin_9",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_locationName=new LocaleString(getLocale_locationName());//仓位名称

    private String getLocale_lot() {
        return ResManager.loadKDString("批号","StockGatherRptQueryPlugin_10",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_lot=new LocaleString(getLocale_lot());//批号

    private String getLocale_assistProperty() {
        return ResManager.loadKDString("辅助属性","StockGatherRptQueryPlugin_11",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_assistProperty=new LocaleString(getLocale_assistProperty());//辅助属性

    private String getLocale_projectNum() {
        return ResManager.loadKDString("项目号","StockGatherRptQueryPlugin_12",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_projectNum=new LocaleString(getLocale_projectNum());//项目号

    private String getLocale_materialNum() {
        return ResManager.loadKDString("物料编码","StockGatherRptQueryPlugin_13",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_materialNum=new LocaleString(getLocale_materialNum());//物料编码

    private String getLocale_materialName() {
        return ResManager.loadKDString("物料名称","StockGatherRptQueryPlugin_14",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_materialName=new LocaleString(getLocale_materialName());//物料名称

    private String getLocale_baseUnit() {
        return ResManager.loadKDString("基本单位","StockGatherRptQueryPlugin_20",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_baseUnit=new LocaleString(getLocale_baseUnit());//基本单位

    /**
     * Caption for the dperiod column group, which holds the figures read from the balance.
     */
    private String getLocale_gather() {
        return ResManager.loadKDString("收发汇总","StockGatherDetailRptQueryPlugin_1",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_gather=new LocaleString(getLocale_gather());//汇总

    /**
     * Caption for the period column group, which holds the figures summed from cost records and
     * adjustment bills.
     */
    private String getLocale_detail() {
        return ResManager.loadKDString("收发明细","StockGatherDetailRptQueryPlugin_2",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_detail=new LocaleString(getLocale_detail());// 明细

    /**
     * Caption for the diff column group, which holds period minus dperiod for each measure.
     */
    private String getLocale_diff() {
        return ResManager.loadKDString("差异","StockGatherDetailRptQueryPlugin_3",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_diff=new LocaleString(getLocale_diff());// 差异

    private String getLocale_inqty() {
        return ResManager.loadKDString("收入数量","StockGatherDetailRptQueryPlugin_4",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_inqty=new LocaleString(getLocale_inqty());// 收入数量

    private String getLocale_inamount() {
        return ResManager.loadKDString("收入金额","StockGatherDetailRptQueryPlugin_5",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_inamount=new LocaleString(getLocale_inamount());//收入金额

    private String getLocale_outqty() {
        return ResManager.loadKDString("发出数量","StockGatherDetailRptQueryPlugin_6",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_outqty=new LocaleString(getLocale_outqty());//发出数量

    private String getLocale_outamount() {
        return ResManager.loadKDString("发出金额","StockGatherDetailRptQueryPlugin_7",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_outamount=new LocaleString(getLocale_outamount());//发出金额
    
    private String getLocale_currency() {
        return ResManager.loadKDString("币别","StockGatherRptQueryPlugin_28",SYSTEM_REPORT,new Object[0]);
    }
    private LocaleString locale_currency=new LocaleString(getLocale_currency());//币别

    /**
     * One shared width that every column created by this plugin uses.
     */
    private static final LocaleString width = new LocaleString("100px");

    /**
     * Set in init from the cost account. In the new balance model it causes cost-element rows to
     * be regrouped before they are compared.
     */
    private boolean isCalByCostelement; // 是否分成本要素

    /**
     * Copies every filter value into fields and normalizes groupType. query calls it first, and
     * all later query steps and getColumns read these fields.
     */
    private void init(ReportQueryParam param) {
        filterInfo = param.getFilter();
        filter_costAccount = filterInfo.getDynamicObject("costaccount");
        // The cost account and the period are dereferenced without null checks, so the filter must
        // carry both.
        isCalByCostelement = ReportUtil.isCalByCostelement(filter_costAccount.getLong("id"));
        filter_period = filterInfo.getDynamicObject("period");
        // Example: period number 7 of year Y gives Y*100+7. This is the form the balance table's
        // period field is compared against.
        filter_periodNumber = filter_period.getInt("periodyear") * 100 + filter_period.getInt("periodnumber");
        groupType = filterInfo.getString("mulgrouptype");
        // A missing grouping falls back to "A", so the later contains and indexOf calls never see
        // null.
        if (groupType == null)
            groupType = "A";
        // Example: "E,F," becomes "E,F,D,". Warehouse and location grouping then take
        // storageorgunit through the D branch.
        if (groupType.contains("E") && groupType.contains("F") && !groupType.contains("D"))
            groupType += "D,";

        // Only three owner types choose a collection. For any other value filter_ownerFrom keeps
        // whatever it held before.
        filter_ownertype = (String) filterInfo.getValue("ownertypehead");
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
        // Loaded before the warehouse filter. An empty result means no warehouse-group condition
        // is added to any query.
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        filter_materialTo = filterInfo.getDynamicObject("materialto");
        filter_assistProperty = filterInfo.getDynamicObject("assist");
        filter_lot = filterInfo.getString("lotnumber");
        filter_project = filterInfo.getDynamicObjectCollection("mulproject");
        filter_invType = filterInfo.getDynamicObjectCollection("mulinvtype");
        filter_invStatus = filterInfo.getDynamicObjectCollection("mulinvstatus");
        filter_onlyShowDiff = filterInfo.getBoolean("onlyshowdiff");
    }

    /**
     * Returns the reconciliation data set. Any failure is logged with context and then rethrown
     * unchanged.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object arg) throws Throwable {
        try {
            init(param);
            // 获取收发数据
            DataSet detailDataSet = getCostRecordDataSet();
            // 成本调整单（特殊调整单：标准成本差异）记录
            detailDataSet = detailDataSet.union(getCostAdjustDataSet());
            // The union comes before the grouping, so a key present in both cost records and
            // adjustment bills collapses into one row with summed measures.
            detailDataSet = groupDataSet(detailDataSet);

            // 余额表
            DataSet balDataSet = getBalDateSet();
            // The balance side is grouped by the same columns, so each key occurs at most once on
            // each side before the join.
            balDataSet = groupDataSet(balDataSet);
            // A full join keeps keys found on only one side. Example: stock with balance figures
            // but no records this period still shows up, with null period* values.
            JoinDataSet joinSet = detailDataSet.fullJoin(balDataSet);

            // Gives the same column list groupDataSet used, because groupType does not change
            // between the calls.
            String groupCols = getGroupCols();
            String[] cols = groupCols.split(",");
            String[] balCols = new String[cols.length];
            StringBuilder finalGroupCols = new StringBuilder();
            int i = 0;
            for (String col : cols) {
                // Each call adds one equality condition. Example: for "material,baseunit,currency"
                // the rows match only when all three are equal on both sides.
                joinSet = joinSet.on(col, col);
                // The balance-side key columns get a d prefix so they can sit next to the
                // record-side keys in one row.
                balCols[i] = col + " as d" + col;
                // case when periodinqty is null then d<col> else <col> end as <col>
                finalGroupCols.append("case when periodinqty is null then d").append(col).append(" else ").append(col)
                        .append(" end as ").append(col).append(",");
                i++;
            }
            // Picks the record-side keys and measures unchanged and the balance-side keys and
            // measures under d-prefixed aliases. finish materializes the join result.
            DataSet dataSet = joinSet.select(
                    ArrayUtils.concatAll(cols,
                            new String[][]{{"periodinqty", "periodinamount", "periodoutqty", "periodoutamount"}}),
                    ArrayUtils.concatAll(balCols, new String[][]{{"periodinqty as dperiodinqty",
                            "periodinamount as dperiodinamount", "periodoutqty as dperiodoutqty",
                            "periodoutamount as dperiodoutamount"}})).finish();

            // Each key falls back to its d column when periodinqty is null, which marks a row with
            // no record-side match. Each diff is the record value minus the balance value, with
            // null counted as 0. Example: inqty 10 against a missing balance row gives diffinqty
            // 10. Inqty 10 against dinqty 12 gives -2.
            dataSet = dataSet.select(
                    finalGroupCols.append("periodinqty,periodinamount,periodoutqty,periodoutamount,")
                            .append("dperiodinqty,dperiodinamount,dperiodoutqty,dperiodoutamount,")
                            .append("case when periodinqty is null then 0 else periodinqty end - ").append("case ")
                            .append("when dperiodinqty is null then 0 else dperiodinqty end as diffinqty,")
                            .append("case when periodinamount is null then 0 else periodinamount end - ")
                            .append("case when dperiodinamount is null then 0 else dperiodinamount end as diffinamount,")
                            .append("case when periodoutqty is null then 0 else periodoutqty end - ")
                            .append("case when dperiodoutqty is null then 0 else dperiodoutqty end as diffoutqty,")
                            .append("case when periodoutamount is null then 0 else periodoutamount end - ")
                            .append("case when dperiodoutamount is null then 0  else dperiodoutamount end as diffoutamount")
                            .toString());

            // A row passes if any one of the four differences is non-zero.
            if (filter_onlyShowDiff)
                dataSet = dataSet.filter("diffinqty <>0 or diffinamount <> 0 or diffoutqty <>0 or diffoutamount <> 0");

            // When grouping by owner, adds a column named ownernumber computed from owner.
            if (hasGroup(groupType, "C"))
                dataSet = dataSet.addField("owner", "ownernumber");
            return dataSet;
        } catch (Throwable e) {
            // Starts the log text with the report key so failures of this report can be found in
            // the log.
            StringBuilder sBuilder = new StringBuilder("cal_stockgatherdetailrpt：");
            // Business exceptions log only their message. Other failures also log their stack
            // trace.
            if (!(e instanceof KDBizException)) {
                if (e.getMessage() != null)
                    sBuilder.append(e.getMessage()).append("\n");
                StackTraceElement[] errs = e.getStackTrace();
                int i = 0;
                for (StackTraceElement err : errs) {
                    // Caps the logged trace at 256 frames to keep a deep stack from producing an
                    // oversized log entry.
                    if (i == 256)
                        break;
                    sBuilder.append(err.toString()).append("\n");
                    i++;
                }
            } else {
                if (e.getMessage() != null)
                    sBuilder.append(e.getMessage());
            }
            logger.info(sBuilder.toString());
            // Rethrown so the caller still sees the original failure after it has been logged.
            throw e;
        }
    }

    /**
     * Adds the dimension columns for the group type first, then material, base unit, the period,
     * dperiod and diff groups, and finally the hidden currency column.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);
        createColumnsByGroupType(cols);
        createMaterialColumns(cols);
        createBaseUnitColumns(cols);
        createDecimalColumns(cols);
        createHideColumns(cols);
        return cols;
    }

    /**
     * Queries cal_costrecord with the aliases from getCostRecordSelects, which keeps each returned
     * row aligned with the adjustment bill rows for the later union.
     */
    private DataSet getCostRecordDataSet() {
        QFilter q = getCostRecordFilter();
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", getCostRecordSelects(),
                new QFilter[]{q}, null);
        return dataSet;
    }

    private QFilter getCostRecordFilter() {
        // Restricts the query to the cost account, to book dates inside the period's begin and end
        // dates, and to the period id itself. Split-created and initial bills are excluded.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
        q.and("bookdate", ">=", filter_period.getDate("begindate"));
        q.and("bookdate", "<=", filter_period.getDate("enddate"));
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", false);
        q.and("period", "=", filter_period.getLong("id"));
        // Example: choosing materials M1 and M2 filters by their two ids. Choosing only M1 with
        // materialto M9 keeps numbers from M1's to M9's. A null or empty collection adds no
        // material condition.
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<Long>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                q.and("entry.material.id", "in", materialSet);
            } else if (filter_materialFrom.size() == 1) {
                q.and("entry.material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null)
            q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
        // The owner condition is built by ReportUtil from the owner type and the chosen owners.
        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costrecord");
        if (filter_storageOrg != null) {
            // Each non-null dimension collection is turned into a set of primary keys and applied
            // as an in condition on the entry field.
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg)
                set.add(info.getPkValue());
            q.and("storageorgunit", "in", set);
        }
        if (!warehsGroupSet.isEmpty()) {
            q.and("entry.warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse)
                set.add(info.getPkValue());
            q.and("entry.warehouse", "in", set);
        }

        if (filter_location != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_location)
                set.add(info.getPkValue());
            q.and("entry.location", "in", set);
        }

        if (!StringUtils.isEmpty(filter_lot))
            q.and("entry.lot", "=", filter_lot);
        if (filter_project != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_project)
                set.add(info.getPkValue());
            q.and("entry.project", "in", set);
        }

        if (filter_invType != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invType)
                set.add(info.getPkValue());
            q.and("entry.invtype", "in", set);
        }

        if (filter_invStatus != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invStatus)
                set.add(info.getPkValue());
            q.and("entry.invstatus", "in", set);
        }

        // Leaves out business types returned by CommonSettingHelper.getNotUpdBalBizType, so record
        // rows of those types never enter the period totals.
        q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
        // 单据状态
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        return q;
    }

    /**
     * Produces the same aliases in the same order as getCostAdjustSelects, because the two results
     * are unioned column by column.
     */
    private String getCostRecordSelects() {
        StringBuilder select = new StringBuilder();
        select.append("entry.ownertype as ownertype,entry.owner as owner,storageorgunit,");
        select.append("entry.warehouse.id as warehouse,entry.location.id as location,entry.lot as lot,");
        select.append("entry.warehouse.group.id as warehsgroup,");
        select.append("entry.assist as assist,entry.project.id as project,entry.material.id as material,entry.baseunit.id as baseunit,localcurrency.id as currency,");
        // Inbound rows carry their base quantity as periodinqty and outbound rows as periodoutqty,
        // with 0 on the other side. Amounts use standardcost when the entry's account type is D
        // and actualcost otherwise.
        select.append(
                "case when calbilltype = 'IN' then entry.baseqty else 0 end as periodinqty,case when (calbilltype = 'IN' and entry.accounttype <> 'D') then entry.actualcost ");
        select.append(
                "when (calbilltype = 'IN' and entry.accounttype = 'D') then entry.standardcost else 0 end as periodinamount,");

        select.append(
                "case when calbilltype = 'OUT' then entry.baseqty else 0 end as periodoutqty,case when (calbilltype = 'OUT' and entry.accounttype <> 'D') then entry.actualcost ");
        select.append(
                "when (calbilltype = 'OUT' and entry.accounttype = 'D') then entry.standardcost else 0 end as periodoutamount,");
        // The bill id is selected for each row but is not among the group columns, so groupDataSet
        // drops it.
        select.append("id as billid");
        return select.toString();
    }

    /**
     * Reads cost adjustment bills and standard cost difference bills with the same select list and
     * unions them. The boolean chooses the condition set in getCostAdjustFilter.
     */
    private DataSet getCostAdjustDataSet() {
        DataSet adjustDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjustbill", getCostAdjustSelects(),
                new QFilter[]{getCostAdjustFilter(true)}, null);
        DataSet stdDiffDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_stdcostdiffbill", getCostAdjustSelects(),
                new QFilter[]{getCostAdjustFilter(false)}, null);
        return adjustDataSet.union(stdDiffDataSet);
    }

    /**
     * Both bill types need the cost account, bill status C, isupdatecost "1" and the period id.
     * Adjustment bills then need an account type other than D and difftype B. Standard difference
     * bills need account type D and a createtype other than C1.
     */
    private QFilter getCostAdjustFilter(boolean isAdjBill) {
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
        q.and("billstatus", "=", "C");
        q.and("isupdatecost", "=", "1");
        if (isAdjBill) {
            // 成本类型
            QFilter notStandf = new QFilter("entryentity.accounttype", "<>", "D");
            notStandf.and(new QFilter("difftype", "=", "B")); // 成本差异类型：差异
            q.and(notStandf);
        } else {
            q.and("createtype", "<>", "C1");
            q.and("entryentity.accounttype", "=", "D");//标准价格获取特殊调整单，成本类型是标准
        }
        q.and("period", "=", filter_period.getLong("id"));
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
        if (filter_materialTo != null)
            q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
        // The owner condition is built with the cal_costadjustbill entity name for both bill
        // types.
        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costadjustbill");
        // The dimension conditions mirror getCostRecordFilter, with the entryentity prefix in
        // place of entry.
        if (filter_storageOrg != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg)
                set.add(info.getPkValue());
            q.and("entryentity.storageorgunit", "in", set);
        }
        if (!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse)
                set.add(info.getPkValue());
            q.and("entryentity.warehouse", "in", set);
        }

        if (filter_location != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.location", "in", set);
        }

        if (!StringUtils.isEmpty(filter_lot)) {
            q.and("entryentity.lot", "=", filter_lot);
        }
        if (filter_project != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_project)
                set.add(info.getPkValue());
            q.and("entryentity.project", "in", set);
        }

        if (filter_invType != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invType)
                set.add(info.getPkValue());
            q.and("entryentity.invtype", "in", set);
        }

        if (filter_invStatus != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invStatus)
                set.add(info.getPkValue());
            q.and("entryentity.invstatus", "in", set);
        }
        return q;
    }

    /**
     * Adjustment rows carry no quantities. Both qty columns are the constant 0, so these bills
     * change only the amounts.
     */
    private String getCostAdjustSelects() {
        StringBuilder select = new StringBuilder();
        select.append(
                "entryentity.ownertype as ownertype,entryentity.owner as owner,entryentity.storageorgunit.id as storageorgunit,");
        select.append(
                "entryentity.warehouse.id as warehouse,entryentity.location.id as location,entryentity.lot as lot,");
        select.append("entryentity.warehouse.group.id as warehsgroup,");
        select.append("entryentity.assist as assist,entryentity.project.id as project,");
        select.append(
                "entryentity.material.id as material,entryentity.baseunit.id as baseunit,currency.id as currency,");
        // Business type A posts adjustamt as an in amount and type B as an out amount. Any other
        // type contributes 0 to both.
        select.append(
                "0 as periodinqty,case when biztype = 'A' then entryentity.adjustamt else 0 end as periodinamount,");
        select.append(
                "0 as periodoutqty,case when biztype = 'B' then entryentity.adjustamt else 0 end as periodoutamount,");
        select.append("id as billid");
        return select.toString();
    }

    /**
     * Unlike the record filter, there is no book-date range or bill status here. The balance row
     * is picked by the period number computed in init.
     */
    private QFilter getBalFilter() {
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
        q.and("period", "=", filter_periodNumber);

        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_balance");
        if (filter_storageOrg != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg)
                set.add(info.getPkValue());
            q.and("storageorgunit", "in", set);
        }
        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse)
                set.add(info.getPkValue());
            q.and("warehouse", "in", set);
        }

        if (filter_location != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_location)
                set.add(info.getPkValue());
            q.and("location", "in", set);
        }

        // 物料范围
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
        if (filter_materialTo != null)
            q.and("material.number", "<=", filter_materialTo.getString("number"));

        // 批号
        if (StringUtils.isNotEmpty(filter_lot))
            q.and("lot", "=", filter_lot);

        // Inventory type, inventory status and project are compared by their id values here,
        // rather than by the primary keys the other filters collect.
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

        // 项目号
        if (filter_project != null) {
            Set<Long> projectSet = new HashSet<Long>();
            for (DynamicObject project : filter_project) {
                projectSet.add(project.getLong("id"));
            }
            q.and("project.id", "in", projectSet);
        }
        return q;
    }

    /**
     * Chooses between the new cal_bal model and the older cal_balance table. Both branches return
     * the same aliases, so groupDataSet and the join work with either.
     */
    private DataSet getBalDateSet() {
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            // The dimension fields come from CalBalanceModelHelper, and the in and out fields are
            // renamed to the period* aliases shared with the record side.
            String select = CalBalanceModelHelper.getDimFields(true) + ",baseunit.id as baseunit,calpolicy.currency.id as currency,warehouse.group.id as warehsgroup" +
                    ",baseqty_in as periodinqty,actualcost_in as periodinamount,baseqty_out as periodoutqty,actualcost_out as periodoutamount";
            QFilter q = getBalFilter();
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bal", select, new QFilter[]{q},
                    null);
            // With cost elements, one dimension key can have several rows that repeat the same
            // quantity while splitting the amount. Taking the max of quantities and the sum of
            // amounts counts the quantity once. Example: two element rows of qty 5 with amounts 30
            // and 20 give qty 5 and amount 50.
            if (isCalByCostelement) {
                String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) +
                        ",baseunit,currency,warehsgroup").split(",");
                dataSet = dataSet.groupBy(groupSelect).max("periodinqty").sum("periodinamount")
                        .max("periodoutqty").sum("periodoutamount").finish();
            }
            return dataSet;
        } else {
            // The older balance table already holds one row per dimension key, so no regrouping is
            // done here.
            QFilter q = getBalFilter();
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance", getBalSelectFields(),
                    new QFilter[]{q}, null);
            return dataSet;
        }
    }

    /**
     * Keeps only the group columns and sums the four measures. Any other selected field, such as
     * billid, is dropped.
     */
    private DataSet groupDataSet(DataSet dataSet) {
        dataSet = dataSet.groupBy(getGroupCols().split(",")).sum("periodinqty").sum("periodinamount").sum("periodoutqty")
                .sum("periodoutamount").finish();
        return dataSet;
    }

    /**
     * Renames the older balance columns to the aliases the record side uses, so both sides share
     * key and measure names.
     */
    private String getBalSelectFields() {
        String select = "ownertype,owner as owner,storageorgunit.id as storageorgunit,"
                + "warehouse.id as warehouse,warehouse.group.id as warehsgroup,location.id as location," + "material.id as material,project.id as project,lot as lot,assist as assist,"
                + "baseunit.id as baseunit,calpolicy.currency.id as currency,"
                + "periodinqty as periodinqty,periodinactualcost as periodinamount,"
                + "periodissueqty as periodoutqty,periodissueactualcost as periodoutamount";
        return select;
    }

    private String getSelectAliasFields() {
        String select = "owner,storageorgnumber,storageorgname,storageorgid,warehousenumber,warehousename,warehouseid,warehsgroupnumber,warehsgroupname,warehsgroupid,locationnumber,"
                + "locationname,locationid,materialnumber,materialname,materialid,projectnumber,projectid,lot,assist,"
                + "baseunitname,baseunitid,currencyid,"
                + "periodinqty,periodinamount,periodoutqty,periodoutamount";
        return select;
    }

    /**
     * Material, base unit and currency are always keys. Example: groupType "D,G," gives
     * "material,baseunit,currency,storageorgunit,lot".
     */
    private String getGroupCols() {
        StringBuilder sql = new StringBuilder();
        sql.append("material,baseunit,currency");
        appendCommonGroupCols(sql);
        return sql.toString();
    }

    /**
     * Warehouse implies storage organization, and location implies both. Each of these is appended
     * only once. Example: "F," alone yields ",storageorgunit,warehouse,location", while "D,E,F,"
     * yields ",storageorgunit,warehouse,location".
     */
    private void appendCommonGroupCols(StringBuilder sql) {
        if (hasGroup(groupType, "B")) {
        }
        // Owner grouping uses both owner type and owner, because an owner id alone does not say
        // which base-data type it refers to.
        if (hasGroup(groupType, "C")) {
            sql.append(",ownertype,owner");
        }
        if (hasGroup(groupType, "D")) {
            sql.append(",storageorgunit");
        }
        if (hasGroup(groupType, "J")) {
            sql.append(",warehsgroup");
        }
        if (hasGroup(groupType, "E")) {
            if (!hasGroup(groupType, "D")) {
                sql.append(",storageorgunit");
            }
            sql.append(",warehouse");
        }
        if (hasGroup(groupType, "F")) {
            if (!hasGroup(groupType, "D") && !hasGroup(groupType, "E"))
                sql.append(",storageorgunit");
            if (!hasGroup(groupType, "E"))
                sql.append(",warehouse");
            sql.append(",location");
        }
        if (hasGroup(groupType, "G")) {
            sql.append(",lot");
        }
        if (hasGroup(groupType, "H")) {
            sql.append(",assist");
        }
        if (hasGroup(groupType, "I")) {
            sql.append(",project");
        }
    }

    /**
     * Plain substring test, which works because every group code is a single letter.
     */
    private boolean hasGroup(String groupType, String value) {
        return groupType.indexOf(value) >= 0;
    }

    /**
     * Uses the same letter rules as appendCommonGroupCols when adding display columns. Owner
     * columns are not added here: they are hidden when C is absent.
     */
    private void createColumnsByGroupType(List<AbstractReportColumn> cols) {
        if (hasGroup(groupType, "B"))// 核算范围
            createCalRangeColumns(cols);

        if (!hasGroup(groupType, "C"))// 货主
            ReportUtil.hideOwnerColumns(cols);

        if (hasGroup(groupType, "D"))// 库存组织
            createStorageColumns(cols);

        // As in the grouping, a warehouse column brings its storage organization column unless D
        // already added it, so no column pair appears twice.
        if (hasGroup(groupType, "E")) {// 仓库
            if (!hasGroup(groupType, "D"))
                createStorageColumns(cols);
            createWarehouseColumns(cols);
        }

        if (hasGroup(groupType, "F")) {// 仓位
            if (!hasGroup(groupType, "D"))
                createStorageColumns(cols);
            if (!hasGroup(groupType, "E"))
                createWarehouseColumns(cols);
            createLocationColumns(cols);
        }

        if (hasGroup(groupType, "G"))// 批号
            createLotColumns(cols);

        if (hasGroup(groupType, "H"))// 辅助属性
            createAssistPropertyColumns(cols);

        if (hasGroup(groupType, "I"))// 项目号
            createProjectColumns(cols);

        if (hasGroup(groupType, "J"))// 仓库分组
            createWarehsgroupColumns(cols);
    }

    private void createWarehsgroupColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_warehsGroupNum, locale_warehsGroupName, "warehsgroup", "bd_warehousegroup");
    }

    private void createProjectColumns(List<AbstractReportColumn> cols) {
        ReportColumn projectNum = ReportColumn.createBaseDataColumn("project", "bd_project");
        projectNum.setCaption(locale_projectNum);
        projectNum.setWidth(width);
        projectNum.setDisplayProp("number");
        cols.add(projectNum);
    }

    /**
     * Adds a base-data column that shows the number for fieldKey, plus a name column keyed
     * fieldKey+"name" that reads the name property of the same field. Example: "warehouse"
     * produces the columns warehouse and warehousename.
     */
    private void createGroupTypeColumns(List<AbstractReportColumn> cols, LocaleString numCaption,
                                        LocaleString nameCaption, String fieldKey, String entityId) {
        ReportColumn number = ReportColumn.createBaseDataColumn(fieldKey, entityId);
        number.setCaption(numCaption);
        number.setWidth(width);
        number.setDisplayProp("number");
        ReportColumn name = ReportColumn.createBaseDataPropColumn(fieldKey + "name", fieldKey, "name");
        name.setCaption(nameCaption);
        name.setWidth(width);

        cols.add(number);
        cols.add(name);
    }

    /**
     * create cal_bd_calrange column
     *
     * @param cols
     */
    private void createCalRangeColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_calRangeNum, locale_calRangeName, "calrange", "cal_bd_calrange");
    }

    /**
     * create bos_org column
     *
     * @param cols
     */
    private void createStorageColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_storageOrgNum, locale_storageOrgName, "storageorgunit", "bos_org");
    }

    /**
     * create bd_warehouse column
     *
     * @param cols
     */
    private void createWarehouseColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_warehouseNum, locale_warehouseName, "warehouse", "bd_warehouse");
    }

    /**
     * create bd_location column
     *
     * @param cols
     */
    private void createLocationColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_locationNum, locale_locationName, "location", "bd_location");
    }

    /**
     * create bd_material column
     *
     * @param cols
     */
    private void createMaterialColumns(List<AbstractReportColumn> cols) {
        // The name column is the base-data column itself, shown as a hyperlink with a tip. The
        // number column is a property column read from material and is added before it.
        ReportColumn materialName = ReportColumn.createBaseDataColumn("material", "bd_material");
        materialName.setDisplayProp("name");
        materialName.setCaption(locale_materialName);
        materialName.setWidth(width);
        Tips tips = new Tips("text", "");
        tips.setContent(new LocaleString(ResManager.loadKDString("联查汇总表", "StockGatherDetailRptQueryPlugin_8", SYSTEM_REPORT, new Object[0])));
        materialName.setCtlTips(tips);
        materialName.setHyperlink(true);

        ReportColumn materialNumber = ReportColumn.createBaseDataPropColumn("materialnum", "material", "number");
        materialNumber.setCaption(locale_materialNum);
        materialNumber.setWidth(width);

        cols.add(materialNumber);
        cols.add(materialName);
    }

    private void createBaseUnitColumns(List<AbstractReportColumn> cols) {
        // Base unit is a single base-data column. The qty columns name it as their measure unit
        // field.
        ReportColumn baseUnitName = ReportColumn.createBaseDataColumn("baseunit", "bd_measureunits");
        baseUnitName.setCaption(locale_baseUnit);
        baseUnitName.setWidth(width);
        cols.add(baseUnitName);
    }

    /**
     * Lot is a plain text column, because the lot value is selected as text and not as a base-data
     * reference.
     */
    private void createLotColumns(List<AbstractReportColumn> cols) {
        ReportColumn lot = new ReportColumn();
        lot.setCaption(locale_lot);
        lot.setWidth(width);
        lot.setFieldKey("lot");
        lot.setFieldType("text");
        cols.add(lot);
    }

    /**
     * A flex column for bd_auxproperty whose reference is taken from the material field of the
     * same row.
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
     * The three prefixes match the aliases query produces: period for cost records and adjustment
     * bills, dperiod for balance figures, and diff for their differences.
     */
    private void createDecimalColumns(List<AbstractReportColumn> cols) {
        this.createDecimalColumn(cols, locale_detail, "period");
        this.createDecimalColumn(cols, locale_gather, "dperiod");
        this.createDecimalColumn(cols, locale_diff, "diff");
    }

    /**
     * create a column group with in/out qty and amount columns
     *
     * @param cols
     * @param groupName
     * @param fieldKey
     */
    private void createDecimalColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {
        // The group's fieldKey is a prefix. Each child key is prefix plus measure, for example
        // dperiod plus inqty gives dperiodinqty.
        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);
        cols.add(groupCol);

        ReportColumn inqty = new ReportColumn();
        inqty.setCaption(locale_inqty);
        inqty.setWidth(width);
        inqty.setFieldKey(fieldKey + "inqty");
        inqty.setFieldType("qty");
        // Quantities are formatted by the base unit on their row.
        inqty.setMeasureUnitField("baseunit");

        ReportColumn inamount = new ReportColumn();
        inamount.setCaption(locale_inamount);
        inamount.setWidth(width);
        inamount.setFieldKey(fieldKey + "inamount");
        inamount.setFieldType("amount");
        // Amounts are formatted by the currency on their row.
        inamount.setCurrencyField("currency");

        groupCol.getChildren().add(inqty);
        groupCol.getChildren().add(inamount);

        ReportColumn outqty = new ReportColumn();
        outqty.setCaption(locale_outqty);
        outqty.setWidth(width);
        outqty.setFieldKey(fieldKey + "outqty");
        outqty.setFieldType("qty");
        outqty.setMeasureUnitField("baseunit");

        ReportColumn outamount = new ReportColumn();
        outamount.setCaption(locale_outamount);
        outamount.setWidth(width);
        outamount.setFieldKey(fieldKey + "outamount");
        outamount.setFieldType("amount");
        outamount.setCurrencyField("currency");

        groupCol.getChildren().add(outqty);
        groupCol.getChildren().add(outamount);
    }

    /**
     * Adds currency as a hidden column. The amount columns name this field as their currency
     * field.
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
    }

}
