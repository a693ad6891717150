/*
 * Builds, for the storage organisations and owners in a ScmFetchParam, quantities per inventory
 * dimension at the business period: opening balance plus received and sent quantities accumulated
 * for the year. The constructor derives the first day of the end date's month and year.
 * fetchScmData then reads the period balance table, merges year totals and current-year initial
 * bills, and, unless it is the first day, unions receipt and issue rows queried from each stock
 * bill between month start and the end date. Every merge groups or joins on the same fourteen
 * dimension columns, so each query aliases its own fields to those names.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.input.OrmInput;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.ScmFetchParam;
import kd.fi.cal.common.util.DateUtils;

/**
 * 从物流单据获取业务期初和业务期初至今数据
 */
public class ScmFetchHelper {

    /**
     * Adjustment, assembly and location transfer bills: they skip the inventory scheme isinupdate,
     * isoutupdate and isforwardamount checks and test the inventory type on their entries instead.
     */
    private Set<String> SPBILLS = new HashSet<>(8);
    // 旧余额表的余额类型
    private static final String CALBAL = "2";
    // 库存维度字段
    private static String invDimStr = "estorageorg,ewarehs,elocation,eownertype,eowner,einvtype,einvstatus,eauxpty,"
            + "eproject,elot,ematerial,ebaseunit,econfiguredcode,tracknumber";
    /**
     * The fourteen names split from invDimStr, used as every grouping key and as the name-to-name
     * key pairs of every join.
     */
    private String[] invDimFields;

    // 取数参数
    private ScmFetchParam param;
    // 月初、年初
    private Date firstDayOfMonth;
    /**
     * January 1 of the end date's year at 00:00, the lower bound for initial bills.
     */
    private Date firstDayOfYear;
    /**
     * Each of these five forms is read only for the single bill type number mapped to it, on both
     * the receipt and the issue side.
     */
    private Map<String, String> mdcBillTypeMap = new HashMap<>(5);

    /**
     * The param must already carry an end date, because init derives the month and year starts
     * from it at once.
     */
    public ScmFetchHelper(ScmFetchParam params) {
        this.init(params);
    }

    private void init(ScmFetchParam param) {
        SPBILLS.add("im_adjustbill");
        SPBILLS.add("im_assembbill");
        SPBILLS.add("im_locationtransfer");
        this.param = param;
        invDimFields = ScmFetchHelper.invDimStr.split(",");

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.param.getEnddate());
        int year = calendar.get(Calendar.YEAR);
        // Setting the day to 1 keeps the end date's year and month, so an end date on the 15th
        // gives the 1st of that month, trimmed to 00:00.
        calendar.set(Calendar.DATE, 1);
        Date firstDayOfMonth = calendar.getTime();
        this.firstDayOfMonth = DateUtils.getDayStartTime(firstDayOfMonth);
        // clear() resets every field, so setting only the year yields January 1 of that year at
        // midnight.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        Date currentYear = calendar.getTime();
        this.firstDayOfYear = DateUtils.getDayStartTime(currentYear);
        // 这些单据只取指定单据类型的数据
        mdcBillTypeMap.put("im_mdc_mftmanuinbill", "im_mdc_mftmanuinbill_BT_S");
        mdcBillTypeMap.put("im_mdc_mftreturnbill", "im_mdc_mftreturnbill_BT_S");
        mdcBillTypeMap.put("im_mdc_mftproorder", "im_mdc_mftproorder_BT_S");
        mdcBillTypeMap.put("im_mdc_mftreturnorder", "im_mdc_mftreturnorder_BT_S_R");
        mdcBillTypeMap.put("im_mdc_mftfeedorder", "im_mdc_mftfeedorder_BT_R");
    }

    /**
     * 获取供应链期初数量及本年收入、发出数量数据
     * 
     * @return Dataset
     */
    public DataSet fetchScmData() {
        // A、期初
        DataSet invDs = getInvBgnQtyDataSet();

        // 首日且首月时只取期初余额
        if (param.isFirstDay() && param.isFirstMonth()) {
            // When both the first-day and first-month flags are set, no bill data is queried: only
            // balance rows still valid at the business period (endperiod not before it) are
            // returned, with in and out quantities forced to zero.
            invDs = invDs.filter("endperiod >= " + param.getInvPeriod())
                    .select(invDimStr + ",invbgnqty,0 as inbaseqty,0 as outbaseqty")
                    .orderBy(new String[] { "estorageorg", "ematerial" });
            return invDs;
        }
        // B、本年初数据，即1期至业务期间前一个月的进出数据汇总
        DataSet yearDs = invDs.copy();
        // Year totals come from balance rows from the year's first period up to the period before
        // the business period, since the query already excludes later ones. Working on a copy
        // leaves invDs usable for step C.
        yearDs = yearDs.filter("period >= " + param.getInvYearFirstPeriod())
                .groupBy(invDimFields)
                .sum("inbaseqty")
                .sum("outbaseqty")
                .finish();
        // Renaming the sums keeps them apart from invDs's own inbaseqty and outbaseqty in the join
        // below.
        yearDs = yearDs.select(invDimStr + ",inbaseqty as yearinbaseqty,outbaseqty as yearoutbaseqty");

        // C、获取业务期初余额数据
        invDs = invDs.filter("endperiod >= " + param.getInvPeriod())
                .select(invDimStr + ",invbgnqty,case when period < " + param.getInvYearFirstPeriod()
                        + " then 0.0 else inbaseqty end as inbaseqty,case when period < "
                        + param.getInvYearFirstPeriod()
                        + " then 0.0 else outbaseqty end as outbaseqty");

        // Several balance rows can share the same dimensions, so opening quantities are summed
        // while in and out take the maximum. A prior-year row zeroed above therefore cannot add
        // movement: with rows of 0 and 30, inbaseqty is 30.
        invDs = invDs.groupBy(invDimFields).sum("invbgnqty").max("inbaseqty").max("outbaseqty").finish();
        // The zero receipt and issue columns give balance rows the quantity columns that bill rows
        // fill when they are merged later.
        invDs = invDs.addField("0", "invrecqty");
        invDs = invDs.addField("0", "invsedqty");

        // D、合并本年累计收发数量
        if (!yearDs.isEmpty()) {
            // A left join keeps every balance row even when it has no year totals.
            JoinDataSet invJoinYearDs = invDs.join(yearDs, JoinType.LEFT);
            for (String invDim : invDimFields) {
                invJoinYearDs = invJoinYearDs.on(invDim, invDim);
            }
            // The output keeps the left side's columns and takes only the two renamed year sums
            // from the right.
            invDs = invJoinYearDs.select((invDimStr + ",invbgnqty,invrecqty,invsedqty,inbaseqty,outbaseqty").split(","),
                    new String[] { "yearinbaseqty", "yearoutbaseqty" }).finish();

            // A missing or zero year sum falls back to the row's own value. Otherwise the year sum
            // replaces it, so inbaseqty 30 with yearinbaseqty 45 becomes 45.
            invDs = invDs.select(invDimStr + ",invbgnqty,invrecqty,invsedqty,"
                    + "case when yearinbaseqty is null or yearinbaseqty = 0 then inbaseqty else yearinbaseqty end as inbaseqty,"
                    + "case when yearoutbaseqty is null or yearoutbaseqty = 0 then outbaseqty else yearoutbaseqty end as outbaseqty");
        }

        // 加上本年初始化单据的累计收发数量
        DataSet initBillDs = getInitBillDataSet();

        // Grouping first means each balance row matches at most one initial-bill row in the join.
        initBillDs = initBillDs.groupBy(invDimFields).sum("yreceivebaseqty").sum("ysendbaseqty").finish();
        // Testing a copy for emptiness leaves initBillDs itself available for the join.
        if (!initBillDs.copy().isEmpty()) {
            JoinDataSet joinDataSet = invDs.join(initBillDs, JoinType.LEFT);
            for (String invDim : invDimFields) {
                joinDataSet = joinDataSet.on(invDim, invDim);
            }
            invDs = joinDataSet.select((invDimStr + ",invbgnqty,invrecqty,invsedqty,inbaseqty,outbaseqty").split(","),
                    new String[] { "yreceivebaseqty", "ysendbaseqty" }).finish();

            // The year receive and send quantities from initial bills are added on top. Inbaseqty
            // 45 with yreceivebaseqty 8 gives 53, and rows with no match keep their values.
            invDs = invDs.select(invDimStr + ",invbgnqty,invrecqty,invsedqty,"
                    + "case when yreceivebaseqty is null then inbaseqty else yreceivebaseqty + inbaseqty end as inbaseqty,"
                    + "case when ysendbaseqty is null then outbaseqty else ysendbaseqty + outbaseqty end as outbaseqty");
        }

        // On the business period's first day no bill rows are read. On other days, rows dated from
        // month start up to the end date are added.
        if (!param.isFirstDay()) {
            DataSet invRecDs = getInvRecQtyDataSet();
            // Receipt rows carry only invrecqty and issue rows only invsedqty, so they sit beside
            // balance rows until the grouping below merges them.
            invDs = unionDataSet(invDs, invRecDs);

            DataSet invSedDs = getInvSedQtyDataSet();
            // Issue queries carry no owner condition, so the owner restriction is applied here on
            // the eowner alias of the combined issue rows.
            if (!invSedDs.isEmpty()) {
                // 出库数据按货权对象过滤
                invSedDs = invSedDs.filter(new QFilter("eowner", "in", param.getOwners()).toString());
                invDs = unionDataSet(invDs, invSedDs);
            }

            // 处理期初余额
            if (param.isFirstMonth()) {
                // In the first month, balance in and out are discarded and only this month's bills
                // count. Invbgnqty 100 with one receipt of 5 and one issue of 2 gives invbgnqty
                // 103, in 5 and out 2.
                invDs = invDs.groupBy(invDimFields).sum("invbgnqty + invrecqty - invsedqty", "invbgnqty")
                        .sum("invrecqty", "inbaseqty")
                        .sum("invsedqty", "outbaseqty")
                        .finish();
            } else {
                // Other months add bill movements to the year totals. With the same rows and year
                // totals of in 35 and out 10, the result is invbgnqty 103, in 40 and out 12.
                invDs = invDs.groupBy(invDimFields).sum("invbgnqty + invrecqty - invsedqty", "invbgnqty")
                        .sum("invrecqty+inbaseqty", "inbaseqty")
                        .sum("invsedqty+outbaseqty", "outbaseqty")
                        .finish();
            }

        }
        // Drops dimension combinations whose three quantities are all zero.
        invDs = invDs.filter("invbgnqty <> 0 or inbaseqty <> 0 or outbaseqty <> 0")
                .orderBy(new String[] { "estorageorg", "ematerial" });
        return invDs;
    }

    /**
     * Reads audited initial bills of the storage organisations and owners with owner type bos_org,
     * dated from January 1 up to but excluding the end date.
     */
    private DataSet getInitBillDataSet() {
        QFilter initBillF = new QFilter("biztime", "<", param.getEnddate());
        initBillF.and(new QFilter("biztime", ">=", this.firstDayOfYear));
        initBillF.and(new QFilter("billstatus", "=", BillStatus.C));
        initBillF.and(new QFilter("org", "in", this.param.getStorageOrgIds()));

        initBillF.and(new QFilter("billentry.owner", "in", param.getOwners()));
        initBillF.and(new QFilter("billentry.ownertype", "=", "bos_org"));
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getInitBillDataSet", "im_initbill",
                getInitSelect(), new QFilter[] { initBillF }, null);
    }

    /**
     * 出库增量取数
     *
     * @return
     */
    private DataSet getInvSedQtyDataSet() {
        // Each issue form becomes one OrmInput with its own filter, and the inputs are combined
        // into one dataset. A fresh base filter is built on every pass, because the conditions
        // below are added to that filter object itself.
        Map<String, String> billRecSelectFields = getBillSedSelectFields();
        List<OrmInput> billsIO = new ArrayList<>(billRecSelectFields.size());
        for (Map.Entry<String, String> item : billRecSelectFields.entrySet()) {
            // 出库方组织过滤条件
            QFilter sedOrgBasef = getInvBaseFilter(false, false);
            // 调出方组织过滤条件
            QFilter sedOutOrgBasef = getInvBaseFilter(true, false);
            // 公共过滤条件(根据单据类型选择出库方还是调出方信息)
            QFilter filters = item.getKey().equalsIgnoreCase("im_transdirbill") ? sedOutOrgBasef : sedOrgBasef;

            // 初始化单据过滤条件
            filters = filterIsInitBill(item.getKey(), filters);
            // 是否计算暂估的过滤
            filters = filterSedIsCal(item.getKey(), filters);
            // 库存事务启用出库更新
            if (!SPBILLS.contains(item.getKey())) {
                // Only forms outside SPBILLS require an inventory scheme with isoutupdate set.
                filters.and(new QFilter("invscheme.isoutupdate", "=", true));
            }

            // Forms without a map entry get no bill type condition.
            String mdcBillType = mdcBillTypeMap.get(item.getKey());
            if (mdcBillType != null) {
                filters.and(new QFilter("billtype.number", "=", mdcBillType));
            }
            // The query name joins the class name and the form id, so each input is named
            // separately.
            OrmInput billIO =
                    new OrmInput(this.getClass().getName() + item.getKey(), item.getKey(), item.getValue(),
                            new QFilter[] {
                                    filters });
            billsIO.add(billIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet billRecDataSet = algo.createDataSet(billsIO.toArray(new OrmInput[] {}));

        return billRecDataSet;
    }

    /**
     * 是否计算暂估检查和过滤条件处理
     *
     * @param formId 单据标识
     * @param filters 当前过滤条件
     * @return
     */
    private QFilter filterSedIsCal(String formId, QFilter filters) {
        // 库存事务及库存类型启用[是否计算暂估]
        if (!SPBILLS.contains(formId)) {
            // For regular forms, both the scheme and the entry's outgoing inventory type must have
            // isforwardamount set.
            filters.and(new QFilter("invscheme.isforwardamount", "=", true));
            filters.and(new QFilter("billentry.outinvtype.isforwardamount", "=", true));
        } else {
            // Assembly bills test the after-entity's invtype1, while adjustment and location
            // transfer bills test the entry's invtype.
            String invCalf = "im_assembbill".equals(formId) ? "billentry.afterentity.invtype1.isforwardamount"
                    : "billentry.invtype.isforwardamount";
            filters.and(new QFilter(invCalf, "=", true));
        }
        // 排除物流单据
        if (!SPBILLS.contains(formId) || "im_locationtransfer".equals(formId)) {
            // Entries flagged logisticsbill are excluded for every form except adjustment and
            // assembly bills.
            filters.and(new QFilter("billentry.logisticsbill", "=", false));

        }
        return filters;
    }

    // 联合数据集
    private DataSet unionDataSet(DataSet oneDataSet, DataSet otherDataSet) {
        // Either side may be null. The other side is returned then, or null if both are null.
        if (oneDataSet == null) {
            oneDataSet = otherDataSet;
        } else {
            oneDataSet =
                    otherDataSet == null ? oneDataSet
                            : oneDataSet.union(otherDataSet);
        }
        return oneDataSet;
    }

    /**
     * 获取供应链期初数据
     *
     * @return 期初数据集
     */
    private DataSet getInvBgnQtyDataSet() {
        // 是否使用新期间余额表
        Boolean isNewPeriodBal = (Boolean) DispatchServiceHelper.invokeBizService("scmc", "im",
                "InvBalanceService", "isNewPeriodBal", new Object[0]);

        // The select string and, below, the table name both depend on whether the remote
        // InvBalanceService reports the new period balance table in use.
        String selectFields = getInvBalanceSelector(isNewPeriodBal);
        // 取业务期间之前的余额数据
        QFilter filter = new QFilter("org", "in", this.param.getStorageOrgIds());
        filter.and(new QFilter("ownertype", "=", "bos_org"));
        // Only balances of periods before the business period are read; movements within it come
        // from bills.
        QFilter periodf = new QFilter("period", "<", param.getInvPeriod());
        filter.and(periodf);
        // 旧余额表需按余额类型过滤
        if (!isNewPeriodBal) {
            // Rows of the old table are limited to balance type CALBAL.
            filter.and(new QFilter("balancetype", "=", CALBAL));
        }

        // 货权对象过滤
        filter.and(new QFilter("owner", "in", this.param.getOwners()));

        String entityName = "im_invbalance";

        if (isNewPeriodBal) {
            entityName = "im_cal_periodbalance";
        }
        // Rows are sorted by organisation and material.
        DataSet invBgnDs =
                QueryServiceHelper.queryDataSet(ScmFetchHelper.class + "getInvBalanceDataSet",
                        entityName,
                        selectFields, new QFilter[] { filter }, "org,material");
        return invBgnDs;
    }

    private DataSet getInvRecQtyDataSet() {
        Map<String, String> billRecSelectFields = getBillRecSelectFields();
        List<OrmInput> billsIO = new ArrayList<>(billRecSelectFields.size());
        for (Map.Entry<String, String> item : billRecSelectFields.entrySet()) {
            // 单据标识
            String billType = item.getKey();
            // 入库方过滤信息,公共过滤(入库)条件
            QFilter filters = getInvBaseFilter(false, true);
            // The returned values are ignored here; the conditions reach the query because they
            // are added to filters itself.
            filterIsInitBill(billType, filters);
            filterRecIsCal(billType, filters);

            // 库存事务启用入库更新
            if (!SPBILLS.contains(billType)) {
                // Only regular forms require an inventory scheme with isinupdate set.
                filters.and(new QFilter("invscheme.isinupdate", "=", true));
            }

            String mdcBillType = mdcBillTypeMap.get(item.getKey());
            if (mdcBillType != null) {
                filters.and(new QFilter("billtype.number", "=", mdcBillType));
            }

            OrmInput billIO =
                    new OrmInput(this.getClass().getName() + billType, billType, item.getValue(),
                            new QFilter[] { filters });
            billsIO.add(billIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet billRecDataSet = algo.createDataSet(billsIO.toArray(new OrmInput[] {}));
        return billRecDataSet;
    }

    /**
     * Matches audited bills whose business time lies from month start inclusive to the end date
     * exclusive, on org or, for the issue side of direct transfers, outorg. The owner condition is
     * added only for receipts.
     */
    private QFilter getInvBaseFilter(boolean isOutOrg, boolean isRec) {
        QFilter basef = new QFilter("biztime", "<", this.param.getEnddate());
        basef.and(new QFilter("biztime", ">=", this.firstDayOfMonth));
        // 单据已审核
        basef.and(new QFilter("billstatus", "=", BillStatus.C));
        // 组织
        basef.and(new QFilter(isOutOrg ? "outorg" : "org", "in", this.param.getStorageOrgIds()));
        // 入库时按货权对象过滤
        if (isRec) {
            basef.and(new QFilter("billentry.owner", "in", this.param.getOwners()));
        }
        return basef;
    }

    /**
     * 是否初始化单据过滤处理
     *
     * @param formId 单据标识
     * @param balfs 过滤条件
     * @return
     */
    private QFilter filterIsInitBill(String formId, QFilter balfs) {
        // 采购入库和销售出库排除初始化单据
        if (formId.equalsIgnoreCase("im_purinbill") || formId.equalsIgnoreCase("im_saloutbill")) {
            // Purchase receipts and sales issues drop rows flagged isinitbill; the form id is
            // compared ignoring case.
            balfs.and(new QFilter("isinitbill", "=", false));
        }
        return balfs;
    }

    /**
     * 是否计算暂估检查和过滤条件处理
     *
     * @param formId
     * @param filters
     * @return
     */
    private QFilter filterRecIsCal(String formId, QFilter filters) {
        // 库存类型及库存事务启用[是否计算暂估]
        String invCalf = "im_adjustbill".equals(formId) ? "billentry.afterentity.invtype1.isforwardamount"
                : "billentry.invtype.isforwardamount";
        // Adjustment bills test the after-entity's invtype1; every other form tests the entry's
        // invtype.
        filters.and(new QFilter(invCalf, "=", true));
        if (!SPBILLS.contains(formId)) {
            // The scheme's isforwardamount check applies to regular forms only.
            filters.and(new QFilter("invscheme.isforwardamount", "=", true));
        }
        // 排除物流单据
        if (!SPBILLS.contains(formId) || "im_locationtransfer".equals(formId)) {
            // Entries flagged logisticsbill are excluded for every form except adjustment and
            // assembly bills.
            filters.and(new QFilter("billentry.logisticsbill", "=", false));

        }
        return filters;
    }

    /**
     * Aliases balance fields to the dimension names. The old table has no configured code or track
     * number, so both are constant 0 to keep the same column names. ematerialnum is selected only
     * here and is dropped by the later selects.
     */
    private String getInvBalanceSelector(Boolean isNewPeriodBal) {
        StringBuilder sb = new StringBuilder();
        sb.append("org as estorageorg,warehouse as ewarehs,");
        sb.append("location as elocation,ownertype as eownertype,owner as eowner,");
        sb.append("invtype as einvtype,invstatus as einvstatus,auxpty as eauxpty,");
        sb.append("project as eproject,lotnumber as elot,");
        sb.append("material as ematerial,material.number as ematerialnum,baseunit as ebaseunit,");
        if (isNewPeriodBal) {
            // The new table's baseqty_bal becomes the opening quantity, with null read as 0.
            sb.append(
                    "configuredcode as econfiguredcode,tracknumber,isnull(baseqty_bal ,0) as invbgnqty,"
                            + "0 as invrecqty,0 as invsedqty,baseqty_in as inbaseqty,baseqty_out as outbaseqty,period,endperiod");
        } else {
            sb.append(
                    "0 as econfiguredcode,0 as tracknumber,isnull(endbaseqty ,0) as invbgnqty,"
                            + "0 as invrecqty,0 as invsedqty,inbaseqty,outbaseqty,period,endperiod");
        }
        return sb.toString();
    }

    /**
     * 入库单据取数字段，key为单据标识
     *
     * @return
     */
    private Map<String, String> getBillRecSelectFields() {
        Map<String, String> billRecFields = new HashMap<>(32);

        String tplRecSelects = getTplRecSelects();
        // 采购入库
        billRecFields.put("im_purinbill", tplRecSelects);
        // 其他入库
        billRecFields.put("im_otherinbill", tplRecSelects);
        // 生产入库
        billRecFields.put("im_productinbill", tplRecSelects);
        // 采购收货
        billRecFields.put("im_purreceivebill", tplRecSelects);
        // 直接调拨单(调入信息)
        billRecFields.put("im_transdirbill",
                tplRecSelects.replace("billentry.lotnumber", "billentry.inlotnumber")
                        .replace("billentry.project", "billentry.inproject"));
        // 调拨出库
        billRecFields.put("im_transoutbill", tplRecSelects);
        // 调拨入库
        billRecFields.put("im_transinbill", tplRecSelects);
        // 销售出货
        billRecFields.put("im_saloutbill", tplRecSelects);
        // 生产领料
        billRecFields.put("im_materialreqoutbill", tplRecSelects);
        // 其他出库
        billRecFields.put("im_otheroutbill", tplRecSelects);
        // The five mdc forms use the plain receipt template.
        for (String item : mdcBillTypeMap.keySet()) {
            billRecFields.put(item, tplRecSelects);
        }
        // 调整单(取调整后分录)
        String adjRecSelects = tplRecSelects.replaceAll("billentry\\.[a-zA-Z0-9_]*?(?=[\\s\\.])", "$01")
                .replace("billentry",
                        "billentry.afterentity")
                .replace("material.masterid1", "material1.masterid");
        // The regex appends 1 to each billentry field name (the whole match $0 followed by a
        // literal 1), and billentry then becomes billentry.afterentity. So billentry.warehouse as
        // ewarehs reads billentry.afterentity.warehouse1 as ewarehs, and
        // billentry.material.masterid reads billentry.afterentity.material1.masterid.
        billRecFields.put("im_adjustbill", adjRecSelects);
        // 组合拆卸单
        billRecFields.put("im_assembbill", tplRecSelects);
        // 货位调整单
        billRecFields.put("im_locationtransfer", tplRecSelects);

        return billRecFields;
    }

    /**
     * 入库选择字段模板
     *
     * @return
     */
    public String getTplRecSelects() {
        StringBuilder sb = new StringBuilder();
        sb.append("org as estorageorg,billentry.warehouse as ewarehs,");
        sb.append("billentry.location as elocation,billentry.ownertype as eownertype,billentry.owner as eowner,");
        sb.append("billentry.invtype as einvtype,billentry.invstatus as einvstatus,billentry.auxpty as eauxpty,");
        sb.append("billentry.project as eproject,billentry.lotnumber as elot,");
        sb.append("billentry.material.masterid as ematerial,billentry.baseunit as ebaseunit,"
                + "billentry.configuredcode as econfiguredcode,billentry.tracknumber as tracknumber,");
        // The entry's baseqty goes into invrecqty; every other quantity is 0 so rows merge with
        // balance rows.
        sb.append("0 as invbgnqty,billentry.baseqty as invrecqty,0 as invsedqty,0 as inbaseqty,0 as outbaseqty");
        return sb.toString();
    }

    /**
     * 用途:物流单据出库字段
     *
     * @return
     */
    private String getTplSedSelects() {
        StringBuilder sb = new StringBuilder();
        sb.append("org as estorageorg,billentry.warehouse as ewarehs,");
        // The issue side reads the out-prefixed owner, owner type, inventory type and status.
        sb.append("billentry.location as elocation,billentry.outownertype as eownertype,billentry.outowner as eowner,");
        sb.append("billentry.outinvtype as einvtype,billentry.outinvstatus as einvstatus,billentry.auxpty as eauxpty,");
        sb.append("billentry.project as eproject,billentry.lotnumber as elot,");
        sb.append("billentry.material.masterid as ematerial,billentry.baseunit as ebaseunit,"
                + "billentry.configuredcode as econfiguredcode,billentry.tracknumber as tracknumber,");
        // The entry's baseqty goes into invsedqty.
        sb.append("0 as invbgnqty,0 as invrecqty,billentry.baseqty as invsedqty,0 as inbaseqty,0 as outbaseqty");
        return sb.toString();
    }

    /**
     * 出库单据取数字段，key为单据标识
     *
     * @return
     */
    private Map<String, String> getBillSedSelectFields() {
        Map<String, String> billSedFields = new HashMap<>(32);

        String tplSedSelects = getTplSedSelects();
        // 采购入库
        billSedFields.put("im_purinbill", tplSedSelects);
        // 其他入库
        billSedFields.put("im_otherinbill", tplSedSelects);
        // 生产入库
        billSedFields.put("im_productinbill", tplSedSelects);
        // 采购收货
        billSedFields.put("im_purreceivebill", tplSedSelects);
        // 直接调拨单（调出信息）
        String tplTransSedSelects =
                tplSedSelects.replaceAll("org(?=[\\.\\s])", "outorg")
                        .replace("billentry.location", "billentry.outlocation")
                        .replace("billentry.warehouse", "billentry.outwarehouse");
        // Only an org followed by a space or a dot changes, so org as estorageorg becomes outorg
        // as estorageorg, while the alias estorageorg, followed by a comma, stays.
        billSedFields.put("im_transdirbill", tplTransSedSelects);
        // 调拨出库
        billSedFields.put("im_transoutbill", tplSedSelects);
        // 调拨入库
        billSedFields.put("im_transinbill", tplSedSelects);
        // 销售出货
        billSedFields.put("im_saloutbill", tplSedSelects);
        // 生产领料
        billSedFields.put("im_materialreqoutbill", tplSedSelects);
        // 其他出库
        billSedFields.put("im_otheroutbill", tplSedSelects);
        for (String item : mdcBillTypeMap.keySet()) {
            billSedFields.put(item, tplSedSelects);
        }
        // 调整单
        String adjSedSelects = tplSedSelects
                .replace("billentry.outownertype", "billentry.ownertype")
                .replace("billentry.outowner", "billentry.owner")
                .replace("billentry.outinvtype", "billentry.invtype")
                .replace("billentry.outinvstatus", "billentry.invstatus");
        // Adjustment issue rows read owner, type and status from the plain entry fields rather
        // than the out-prefixed ones.
        billSedFields.put("im_adjustbill", adjSedSelects);
        // 组合拆卸单(有前后分录的单据)
        String assSedSelects = adjSedSelects
                .replaceAll("billentry\\.[a-zA-Z0-9_]*?(?=[\\s\\.])", "$01")
                .replace("billentry", "billentry.afterentity")
                .replace("material.masterid1", "material1.masterid");
        // Assembly issue rows apply the after-entity rewrite, suffix 1 included, to the adjusted
        // string.
        billSedFields.put("im_assembbill", assSedSelects);
        // 货位调整单
        String locAdjSedSelects = adjSedSelects.replace("billentry.location", "billentry.outlocation");
        // Location transfers start from the adjusted string and switch only location to
        // outlocation; the warehouse stays the same.
        billSedFields.put("im_locationtransfer", locAdjSedSelects);

        return billSedFields;
    }

    /**
     * 用途:初始化单据取数字段
     *
     * @return
     */
    private String getInitSelect() {
        StringBuilder sb = new StringBuilder();
        sb.append("org as estorageorg,billentry.warehouse as ewarehs,");
        sb.append("billentry.location as elocation,billentry.ownertype as eownertype,billentry.owner as eowner,");
        sb.append("billentry.invtype as einvtype,billentry.invstatus as einvstatus,billentry.auxpty as eauxpty,");
        sb.append("billentry.project as eproject,billentry.lotnumber as elot,");
        sb.append("billentry.material.masterid as ematerial,billentry.baseunit as ebaseunit,"
                + "billentry.configuredcode as econfiguredcode,billentry.tracknumber as tracknumber,");
        // The year receive and send quantities are added to in and out in fetchScmData.
        sb.append(
                "billentry.yreceivebaseqty as yreceivebaseqty,billentry.ysendbaseqty as ysendbaseqty");
        return sb.toString();
    }

}
