/*
 * Builds a transaction detail report that lists cost accounting bill entries next to the general
 * ledger voucher lines raised from them. query drives the flow: init copies the report filter into
 * fields, getFilter turns those fields into one base QFilter, and that base is combined with the
 * per-entity conditions parsed from the "entry" string. Cost record, cost adjustment and standard
 * cost difference bills are each loaded as a union of ORM inputs that share one column layout.
 * Entry ids collected in batches feed the detail lookup and the voucher lookup, whose lines are
 * netted per voucher, entry and account and then joined back onto the bill rows by entry id. Much
 * of the state sits in fields filled in a fixed order, so init must run before any query method,
 * and getEntryIds must fill recordIds before getDetailDateSet reads it.
 */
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
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 产品流水明细表插件
 */
public class TransactionDetailRptQueryPlugin extends AbstractReportListDataPlugin {
    // 过滤条件
    private FilterInfo filterInfo;
    // ------------------ 过滤条件 start ------------------
    private DynamicObject filter_costAccount;
    /**
     * Calculation organisation from the filter; only getNewVoucherDataSet reads it, as the voucher
     * org condition.
     */
    private DynamicObject filter_calorg;
    /**
     * A null value leaves the lower bookdate bound open, both in getFilter and in
     * getNewVoucherDataSet.
     */
    private Date filter_startdate; //入账开始日期
    /**
     * init moves this to the end of the chosen day, so bookdate values later on that day still
     * pass the <= comparison.
     */
    private Date filter_enddate; //入账结束日期
    /**
     * Chosen storage orgs; matched on the header field for cost records and on the entry field for
     * the other two bill kinds.
     */
    private DynamicObjectCollection filter_storageOrg;
    /**
     * Warehouse group ids taken from the filter by ReportUtil; getFilter calls isEmpty on this
     * set, so it relies on the set being non-null, and an empty set adds no condition.
     */
    private Set<Long> warehsGroupSet = new HashSet(8);
    private DynamicObjectCollection filter_warehouse;
    private DynamicObjectCollection filter_location;
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;
    private DynamicObjectCollection filter_project;
    /**
     * Voucher status codes split from a comma list; null means the voucher query gets no status
     * condition.
     */
    private String[] filter_voucherStatus;
    /**
     * Posting flags wanted on vouchers; an empty set keeps posted and unposted vouchers alike and,
     * in query, also chooses the full join over the left join.
     */
    private Set<Boolean> filter_isPost = new HashSet(16);
    private DynamicObjectCollection filter_biztype;
    private DynamicObjectCollection filter_billtype;
    private DynamicObjectCollection filter_invscheme;
    /**
     * Bill numbers typed by the user and separated by single spaces; null when the box was blank.
     */
    private String[] filter_billno;
    /**
     * Business bill numbers; matched to billnumber on cost records and to the entry field
     * invbillnum on the other bills.
     */
    private String[] filter_billnumber;
    private DynamicObjectCollection filter_account;
    /**
     * One QFilter for each cost record condition from the entry string; null when none was given,
     * and the cost record query then matches nothing.
     */
    private Set<QFilter> filter_costRecord;
    /**
     * One QFilter for each cost adjustment condition; null makes the adjustment input match
     * nothing.
     */
    private Set<QFilter> filter_costAdjust;
    /**
     * One QFilter for each standard cost difference bill condition; null makes that input match
     * nothing.
     */
    private Set<QFilter> filter_stdDiffBill;
    /**
     * Cost record entry ids in sets of at most BATCH_SIZE, each set used as one IN list by the
     * detail query.
     */
    private List<Set<Object>> recordEntryIds;
    /**
     * Ids of the cost record bills whose entries went into recordEntryIds; getEntryIds fills it as
     * a side effect, and getDetailDateSet passes it to the sharding hint.
     */
    private Set<Object> recordIds = new HashSet(16);
    /**
     * Cost adjustment entry ids in batches; stays null when query skips the adjustment bills.
     */
    private List<Set<Object>> adjustEntryIds;

    // -------------------- 扩展字段 start ----------------------
    private Map<String, Boolean> isExEntryField = new HashMap<>(16);
    /**
     * Maps a report filter key (extension field name plus "_ft") to the property kind it is
     * matched as; only multi-basedata, basedata and text properties get an entry, and getFilter
     * loops over these keys alone.
     */
    private Map<String, String> exFieldTypeMap = new HashMap<>(16);
    /**
     * Maps the same "_ft" key back to the bare field name used in the bill query path.
     */
    private Map<String, String> exFieldNameMap = new HashMap<>(16);
    /**
     * Select list prefix for extension columns on cost records; each item ends in a comma so the
     * prefix can sit directly in front of the fixed column list.
     */
    private StringBuilder exRecordSelectFields = new StringBuilder();
    /**
     * Same prefix for adjustment and difference bills, using the entryentity path for entry-level
     * fields.
     */
    private StringBuilder exAdjustSelectFields = new StringBuilder();
    // ------------------ 扩展字段 end --------------------------
    private static final int BATCH_SIZE = 100000;


    /**
     * Loads the bills, finds their voucher lines and returns either the bills joined to the
     * vouchers or the bills alone. With no voucher lines the rows are ordered by bookdate,
     * audittime, billnumber, billno and entryseq; otherwise dealOrderAndOtherFields puts
     * orderindex ahead of those keys.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object object) throws Throwable {
        // 1、初始化过滤条件
        init(param);
        // 2、核算单据
        DataSet dataSet = getCostRecordDataSet();
        // getFilter applies biztype and invscheme only to cost records, so once either is chosen
        // the adjustment and difference bills are left out entirely instead of being shown without
        // that condition.
        DataSet costAdjustDataSet = null;
        if(filter_biztype == null && filter_invscheme == null) {
            // The cost record row meta is passed down so the adjustment inputs come back with the
            // same columns and can be unioned below.
            costAdjustDataSet = getCostAdjustDataSet(dataSet.getRowMeta());
        }
        //分类型进行分批查询
        String recordFilter = "isvoucher = true or carryovervoucherid  <> 0l and tempvoucherid <> 0l and dischargevoucherid <> 0l " +
                "and feevoucherid <> 0l";
        // Rows pass when isvoucher is true or, since and binds tighter than or, when the
        // carryover, temp, discharge and fee voucher ids are all non-zero. A copy is filtered so
        // dataSet itself is still available for the union, and the cal_costrecord_subentity name
        // makes getEntryIds fill recordIds as well.
        recordEntryIds = getEntryIds(dataSet.copy().filter(recordFilter),"entryid","cal_costrecord_subentity");
        if (costAdjustDataSet != null) {
            // Only adjustment entries with isvoucher true are batched; difference bill rows carry
            // another billentitytype and never reach the detail lookup. The null entity name
            // leaves recordIds untouched.
            adjustEntryIds = getEntryIds(costAdjustDataSet.copy().filter("billentitytype = 'cal_costadjust_subentity' and isvoucher = true"),"entryid",null);
            // After this union dataSet holds all three bill kinds in one layout, and the voucher
            // lookup below reads bill and entry ids from it.
            dataSet = dataSet.union(costAdjustDataSet);
        }
        // 3、明细
        DataSet detailDataSet = getDetailDateSet();
        // 4、凭证
        DataSet voucherDataSet = getVoucherDataSet(dataSet.copy().filter("isvoucher = true"),detailDataSet);
        // voucherDataSet is null when no voucher line was found and no account filter asked for
        // other vouchers.
        if (voucherDataSet != null && !voucherDataSet.isEmpty()) {
            // With no voucher-side filter the full join keeps bills that have no voucher line, as
            // rows with empty voucher columns. With an account, status or posting filter the left
            // join from the voucher side drops those bills, so only bills backed by a matching
            // voucher remain.
            if (filter_account == null && filter_voucherStatus == null && filter_isPost.isEmpty() ) {
                dataSet = voucherDataSet.fullJoin(dataSet).on("sourcebillentryid", "entryid")
                        .select(voucherDataSet.getRowMeta().getFieldNames(), dataSet.getRowMeta().getFieldNames())
                        .finish();
            }else{
                // Rows from getNewVoucherDataSet carry the voucher id as sourcebillentryid, which
                // matches no bill entry, so in both joins they stay with empty bill columns.
                dataSet = voucherDataSet.leftJoin(dataSet).on("sourcebillentryid", "entryid")
                        .select(voucherDataSet.getRowMeta().getFieldNames(), dataSet.getRowMeta().getFieldNames())
                        .finish();
            }
            // Bill rows left without a voucher by the full join have a null orderindex, which
            // dealOrderAndOtherFields turns into 0 before sorting.
            return dealOrderAndOtherFields(dataSet);
        }else {
            // No voucher rows at all: the bills are sorted on their own and carry no voucher
            // columns.
            dataSet = dataSet.orderBy(new String[]{"bookdate", "audittime", "billnumber", "billno", "entryseq"});
        }
        return dataSet;
    }

    /*
    * 初始化过滤条件
    * */
    private void init(ReportQueryParam param) {
        // Copies the report filter into fields that every later query method reads, so this must
        // run before them; multi-select fields the user left empty come back as null collections
        // and add no condition.
        filterInfo = param.getFilter();
        // 核算组织
        filter_calorg = filterInfo.getDynamicObject("calorg");
        // 成本账簿
        filter_costAccount = filterInfo.getDynamicObject("costaccount");
        // 开始入账日期、结束入账日期
        filter_startdate = filterInfo.getDate("startdate");
        // Shifting the end date to the last moment of that day makes the <= bound cover the whole
        // day.
        filter_enddate = DateUtils.getDayEndTime(filterInfo.getDate("enddate"));
        // 会计科目
        filter_account = filterInfo.getDynamicObjectCollection("mulaccount");
        // 业务类型
        filter_biztype = filterInfo.getDynamicObjectCollection("mulbiztype");
        // 核算单据
        filter_billtype = filterInfo.getDynamicObjectCollection("mulbilltype");
        // 核算方案
        filter_invscheme = filterInfo.getDynamicObjectCollection("mulinvscheme");
        // 单据编号
        if (!"".equals(filterInfo.getString("billnoid").trim()))
            filter_billno = filterInfo.getString("billnoid").split(" ");
        // 业务单据编号
        if (!"".equals(filterInfo.getString("billnumberid").trim()))
            filter_billnumber = filterInfo.getString("billnumberid").split(" ");

        // ------------------- 基础字段 start -------------------
        // 业务库存组织
        filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        // 仓库组
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        // 业务仓库
        filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        // 货位
        filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        // 物料从
        filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        // 物料到
        filter_materialTo = filterInfo.getDynamicObject("materialto");
        // 业务项目
        filter_project = filterInfo.getDynamicObjectCollection("mulproject");
        // ------------------- 基础字段 end ---------------------
        // ------------------- 凭证状态、凭证是否过账
        // 凭证状态，传来值为 ',A,B,' 形式
        String voucherStatus = filterInfo.getString("voucherstatus");
        // For example ",A,B," trims to "A,B" and splits into A and B; a value made only of commas
        // trims to an empty string and leaves the field null.
        if (voucherStatus != null  && !"".equals(CommonUtils.trimComma(voucherStatus))) {
            filter_voucherStatus = CommonUtils.trimComma(voucherStatus).split(",");
        }
        // 凭证是否过账，传来值为 ',true,false,' 形式
        String isPost = filterInfo.getString("ispost");
        // For example ",true,false," yields both true and false, which means posted and unposted
        // vouchers alike.
        if (isPost != null  && !"".equals(CommonUtils.trimComma(isPost))) {
            String[] isPostArray = CommonUtils.trimComma(isPost).split(",");
            for (int i = 0; i < isPostArray.length; i++) {
                // Boolean.parseBoolean turns any text other than "true", ignoring case, into
                // false.
                filter_isPost.add(Boolean.parseBoolean(isPostArray[i]));
            }
        }
        // ------------------- 凭证状态、凭证是否过账 end
        //当条件为按分录选择时
        String entryString = filterInfo.getString("entry");
        // Without an entry string filter_costRecord, filter_costAdjust and filter_stdDiffBill all
        // stay null, and each bill query then falls back to a condition that matches nothing.
        if (entryString != null) {
            getCostRecordFilter(entryString);
        }
        // 设置扩展字段过滤条件
        setExtFilter();
        // 设置扩展字段查询字段
        setExtCols();
    }


    /**
     * 获取核算单/基础单
     * @return
     */
    private DataSet getCostRecordDataSet() {
        // Base filter built with cost record paths: header fields plain, entry fields under
        // "entry.".
        QFilter q = getFilter(true);
        //获取查询字段
        String selectFields = getCostRecordSelectFields(); // 核算单
        // Extension columns are placed in front, in the same order that getCostAdjustDataSet uses,
        // so positions line up across the union.
        if (exRecordSelectFields.length() != 0) {
            selectFields = exRecordSelectFields + selectFields;
        }
        Set<QFilter> recordQfilter = new HashSet(16);
        // Each entry-level condition gets its own copy of the base filter plus billstatus C, so
        // the conditions combine as a union of separate queries. The copy matters because
        // QFilter.and changes the filter it is called on; without it every condition would pile
        // onto one shared base.
        if (filter_costRecord != null) {
            for (QFilter recordFilter : filter_costRecord) {
                QFilter copyQ = q.copy();
                copyQ.and(recordFilter);
                QFilter billStatusf = new QFilter("billstatus", "=", "C");
                copyQ.and(billStatusf);
                recordQfilter.add(copyQ);
            }
        } else {
            // A condition that matches nothing still yields one input, so the dataset keeps the
            // full column layout while returning no rows.
            recordQfilter.add(QFilter.of("1 != 1"));
        }

        List<OrmInput> allBillIOs = new ArrayList<>(16);
        for (QFilter qFilter : recordQfilter) {
            //核算单OrmInput
            OrmInput recordbillIO = new OrmInput(this.getClass().getName()
                    , "cal_costrecord_subentity", selectFields, new QFilter[]{qFilter});
            allBillIOs.add(recordbillIO);
        }

        // 合并生成union的过滤条件
        Algo algo = Algo.create(this.getClass().getName());
        // Passing several inputs to Algo.createDataSet unions their rows into one dataset.
        DataSet recordDataset = algo.createDataSet(allBillIOs.toArray(new OrmInput[allBillIOs.size()]));
        // Both columns are forced to string in this row meta, and the same meta is handed to the
        // adjustment inputs, so createtype and billentitytype have one type across all bill kinds.
        recordDataset.getRowMeta().getField("createtype").setDataType(new StringType());
        recordDataset.getRowMeta().getField("billentitytype").setDataType(new StringType());

        return recordDataset;
    }


    /**
     * 获取非核算单
     * @param rowMeta
     * @return
     */
    private DataSet getCostAdjustDataSet(RowMeta rowMeta) {
        // Base filter built with entryentity paths; biztype and invscheme are never added for
        // these bills.
        QFilter q = getFilter(false);
        //获取查询字段
        String adjustBillFields = getCostAdjustSelectFields();
        String diffBillFields = getStdDiffBillSelectFields();
        // The same extension prefix goes in front of both lists, keeping extension columns at the
        // positions they hold in the cost record list.
        if (exAdjustSelectFields.length() != 0) {
            adjustBillFields = exAdjustSelectFields + adjustBillFields;
            diffBillFields = exAdjustSelectFields + diffBillFields;
        }
        //拿到过滤条件
        Set<QFilter> adjustQfilter = new HashSet(16);
        Set<QFilter> diffBillQfilter = new HashSet(16);
        // Each adjustment condition is applied to its own copy of the base filter, as for cost
        // records, though no billstatus condition is added here.
        if (filter_costAdjust != null) {
            for (QFilter adjustFilter : filter_costAdjust) {
                QFilter copyQ = q.copy();
                copyQ.and(adjustFilter);
                // Adjustment entries whose accounttype is standard cost are excluded; difference
                // bills get no such condition.
                copyQ.and(new QFilter("entryentity.accounttype", "!=", AccountTypeEnum.STANDARDCOST.getValue()));
                adjustQfilter.add(copyQ);
            }
        } else {
            adjustQfilter.add(QFilter.of("1 != 1"));
        }

        // Difference bill conditions are combined with the base filter the same way; a null field
        // falls back to a condition that matches nothing.
        if (filter_stdDiffBill != null) {
            for (QFilter diffBillfilter : filter_stdDiffBill) {
                QFilter copyQ = q.copy();
                copyQ.and(diffBillfilter);
                diffBillQfilter.add(copyQ);
            }
        }else {
            diffBillQfilter.add(QFilter.of("1 != 1"));
        }

        List<OrmInput> allBillIOs = new ArrayList<>(16);
        // Every adjustment and difference bill input is read with the cost record row meta, so its
        // columns line up by position for the union in query.
        for (QFilter qFilter : adjustQfilter) {
            //成本调整单OrmInput
            OrmInput adjustbillIO = new OrmInput(this.getClass().getName()
                    , "cal_costadjust_subentity", adjustBillFields, new QFilter[]{qFilter},rowMeta);
            allBillIOs.add(adjustbillIO);
        }

        for (QFilter qFilter : diffBillQfilter) {
            //标准成本差异性单据
            OrmInput stdDiffbillIO = new OrmInput(this.getClass().getName()
                    , "cal_stdcostdiffbill", diffBillFields, new QFilter[]{qFilter},rowMeta);
            allBillIOs.add(stdDiffbillIO);
        }

        // 合并生成union的过滤条件
        Algo algo = Algo.create(this.getClass().getName());
        // The result has cost record columns and holds adjustment and difference bill rows
        // together.
        return algo.createDataSet(allBillIOs.toArray(new OrmInput[allBillIOs.size()]));
    }

    /**
     * 获取明细数据
     * @return
     */
    private DataSet getDetailDateSet() {
        // Returns null when neither batch list holds ids, so callers must check for null.
        DataSet detailDataSet = null;
        //明细表分库，按核算单id进行分片查询
        ShardingHintContext.ShardingHintCondition calc_label_condition = new ShardingHintContext.ShardingHintCondition(
                "fid", FilterType.in_range, recordIds);
        // The hint tells the sharding layer that t_cal_calcostrecord is looked up by fid within
        // recordIds; it is set inside try-with-resources and closed on leaving the block, so every
        // detail input is created while it is active.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", calc_label_condition)) {
            ctx.set();
            List<OrmInput> allBillIOs = new ArrayList<>(16);
            if (recordEntryIds != null && !recordEntryIds.isEmpty()){
                for (int arrayIndex = 0; arrayIndex < recordEntryIds.size(); arrayIndex++) {
                    // Each batch of at most BATCH_SIZE entry ids becomes one IN query; for example
                    // 250000 ids give three inputs of 100000, 100000 and 50000 ids.
                    QFilter qFilter = new QFilter("entryid", "in", recordEntryIds.get(arrayIndex));
                    //明细orminput
                    OrmInput billIO = new OrmInput(this.getClass().getName()
                            , "cal_costrecord_detail", "id as detailid,entryid", new QFilter[]{qFilter});
                    allBillIOs.add(billIO);
                }
            }
            if (adjustEntryIds != null && !adjustEntryIds.isEmpty()) {
                for (int arrayIndex = 0; arrayIndex < adjustEntryIds.size(); arrayIndex++) {
                    // Adjustment details are fetched the same way from their own entity, using the
                    // adjustment entry batches.
                    QFilter qFilter = new QFilter("entryid", "in", adjustEntryIds.get(arrayIndex));
                    //明细orminput
                    OrmInput billIO = new OrmInput(this.getClass().getName()
                            , "cal_costadjust_detail", "id as detailid,entryid", new QFilter[]{qFilter});
                    allBillIOs.add(billIO);
                }
            }
            // Only detailid and entryid are read; getVoucherDataSet uses them to map a voucher
            // line that points at a detail back to its bill entry.
            if ( allBillIOs.size() > 0 ) {
                Algo algo = Algo.create(this.getClass().getName());
                detailDataSet = algo.createDataSet(allBillIOs.toArray(new OrmInput[allBillIOs.size()]));
            }
        }

        return detailDataSet;
    }

    /**
     * 获取凭证数据
     * @param dataSet
     * @param detailDataSet
     * @return
     */
    private DataSet getVoucherDataSet(DataSet dataSet, DataSet detailDataSet) {
        // Finds the voucher lines raised from the given bills and returns them netted per voucher,
        // source entry and account, with orderindex 0. When an account filter is set, vouchers
        // from getNewVoucherDataSet are added, and null is returned when nothing is found and no
        // account filter is set.
        DataSet voucherBillDataSet = null;
        DataSet voucherDateSet = null;
        DataSet detailEntryDataSet = null;
        DataSet detailDataSetcopy = null;
        Set<Object> billIdsSet = new HashSet<>();
        Set<Object> entryidset = new HashSet<>();
        Set<Object> detailidset = new HashSet<>();
        Map<String, Object> params = new HashMap<>();

        //拿到所有单据的id和分录id
        dataSet = dataSet.select("id,entryid");
        for (Row row: dataSet) {
            Long entryid = (Long) row.get("entryid");
            Long id = (Long) row.get("id");
            entryidset.add(entryid);
            billIdsSet.add(id);
        }
        // The copy is consumed by getSetEntryIds, leaving detailDataSet itself for the join below.
        if (detailDataSet != null) {
            detailDataSetcopy = detailDataSet.copy();
        }
        // With a null detail dataset this gives an empty set, and the detail matching step is then
        // skipped.
        detailidset = getSetEntryIds(detailDataSetcopy, "detailid");

        // The sets are registered under these names so that the filter expressions below can refer
        // to them as entryidset and detailidset.
        params.put("entryidset", entryidset);
        params.put("detailidset", detailidset);
        //通过单据id查询业务凭证数据
        if (!billIdsSet.isEmpty()) {
            // Vouchers are looked up through the bill header ids; lines are narrowed to the wanted
            // entries afterwards.
            voucherBillDataSet = getBizVoucherDataSet(billIdsSet);
        }

        // With an account filter, vouchers not raised from these bills are still shown; without
        // one, null tells query there is nothing to join.
        if (voucherBillDataSet == null || voucherBillDataSet.isEmpty()) {
            if (filter_account != null ) {
               return getNewVoucherDataSet();
            }
            return null;
        }
        //筛选符合核算单的数据
        if (!entryidset.isEmpty()) {
            // Voucher lines whose source entry is a bill entry itself.
            voucherDateSet = voucherBillDataSet.copy().filter("sourcebillentryid in entryidset", params);
        }

        if (!detailidset.isEmpty()) {
            //筛选符合核算明细的数据
            detailEntryDataSet = voucherBillDataSet.filter("sourcebillentryid in detailidset", params);
        }
        if (detailEntryDataSet != null && detailDataSet != null) {
            // Joining on detailid brings in the entryid of the detail line that each voucher line
            // points at.
            detailEntryDataSet = detailEntryDataSet.leftJoin(detailDataSet).on("sourcebillentryid", "detailid")
                    .select(detailEntryDataSet.getRowMeta().getFieldNames(), detailDataSet.getRowMeta().getFieldNames())
                    .finish();

            // Renaming that entryid to sourcebillentryid makes detail-sourced lines point at the
            // bill entry like the direct ones; the column list matches the direct set, so the two
            // can be unioned.
            detailEntryDataSet=  detailEntryDataSet.select("entryid as sourcebillentryid,account,description,assgrp,"
                    +"debitlocal,creditlocal,glvoucherid,fivouchernum,bookeddate,billstatus,isposted,vouchercreator");
            if (voucherDateSet != null) {
                voucherDateSet = voucherDateSet.union(detailEntryDataSet);
            } else {
                voucherDateSet = detailEntryDataSet;
            }
        }


        // Same fallback as above once both kinds of matching have run.
        if (voucherDateSet == null || voucherDateSet.isEmpty()) {
            if (filter_account != null) {
                return getNewVoucherDataSet();
            }
            return null;
        }
        //按照摘要排序取第一条的摘要带出
        voucherDateSet = voucherDateSet.groupBy(new String[]{"glvoucherid","sourcebillentryid","account",
                "fivouchernum","bookeddate","billstatus","isposted","vouchercreator"})
                .maxP("assgrp","description").max("assgrp")
                .sum("debitlocal").sum("creditlocal").finish();

        // The two temporary columns hold the net amount in each direction. For example debit 100
        // and credit 30 give tempamout2 = 70 and tempamout1 = -30, so the row shows debitlocal 70
        // and creditlocal 0.
        voucherDateSet = voucherDateSet.select("glvoucherid,sourcebillentryid,account,fivouchernum,bookeddate,"
                +"billstatus,isposted,vouchercreator,description,assgrp,creditlocal - debitlocal as tempamout1,"
                + "debitlocal - creditlocal as tempamout2");
        // 增加一个排序字段
        voucherDateSet = voucherDateSet.addField("0","orderindex");
        // orderindex 是0或者1，0为来源于核算单的数据，1 为凭证自身产生的数据
        voucherDateSet = voucherDateSet.select("glvoucherid,sourcebillentryid,account,fivouchernum,bookeddate,"
                + "billstatus,isposted,vouchercreator,description,assgrp,case when tempamout2 > 0 then tempamout2 else 0 end as debitlocal,"
                + "case when tempamout1 > 0 then tempamout1 else 0 end as creditlocal,orderindex");
        voucherDateSet.getRowMeta().getField("isposted").setDataType(new BooleanType());
        // getNewVoucherDataSet returns the same columns in the same order, with orderindex 1
        // marking its rows.
        if (filter_account != null ) {
            DataSet newVoucherDataSet = getNewVoucherDataSet();
            return voucherDateSet.union(newVoucherDataSet);
        }
        return voucherDateSet;
    }


    /**
     * Finds ledger vouchers whose sourcebill is one of the given bill ids, applying the status and
     * posting filters, then reads the business voucher entry lines linked to them and returns
     * those lines with the ledger header columns attached. Returns null when no ledger voucher
     * matches.
     */
    private DataSet getBizVoucherDataSet(Set<Object> idSet) {
        QFilter glVoucherQ = new QFilter("sourcebill", "in", idSet);
        if (filter_voucherStatus != null) {
            glVoucherQ.and("billstatus", "in", filter_voucherStatus);
        }

        if(!filter_isPost.isEmpty()) {
            glVoucherQ.and("ispost", "in",filter_isPost);
        }
        //尝试使用dataSet方式查询凭证数据，确定是否有数据, 如果存在数据进行后续的处理
        DataSet glVoucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_voucher",
                "id as glvoucherid,billno as fivouchernum,bookeddate as bookeddate,billstatus as billstatus,"
                        + "ispost as isposted,creator as vouchercreator",
                glVoucherQ.toArray(),
                null);
        // No ledger voucher means no business voucher lines are read.
        if (glVoucherDataSet.isEmpty()) return null;

        // 拿到所有凭证的id
        Set<Object> glVoucherIdSet = getSetEntryIds(glVoucherDataSet.copy(), "glvoucherid");
        // The link from business voucher fid to ledger voucher id is read with plain SQL on the
        // "ai" route.
        DBRoute route = new DBRoute("ai");
        SqlBuilder aiSqlBuilder = new SqlBuilder();
        aiSqlBuilder.append("select fid,fglvoucherid from t_ai_bizvoucher where", new Object[0]);
        aiSqlBuilder.appendIn("fglvoucherid", glVoucherIdSet.toArray());
        DataSet aiVoucher = DB.queryDataSet(this.getClass().getName(),route, aiSqlBuilder);

        // 把凭证的Id转分批
        List<Set<Object>> fidList = getEntryIds(aiVoucher.copy(),"fid",null);

        // Each business voucher fid gets the header columns of its ledger voucher; fids with no
        // match keep empty header columns.
        aiVoucher = aiVoucher.leftJoin(glVoucherDataSet).on("fglvoucherid", "glvoucherid")
                .select(new String[]{"fid"}, glVoucherDataSet.getRowMeta().getFieldNames()).finish();

        String sqlSelect = "select fid,fsourcebillentryid as sourcebillentryid,faccountid as account,"
                +"fdescription as description,fassgrpid as assgrp,flocaldebit as debitlocal,flocalcredit as creditlocal from t_ai_bizvoucherentry ";

        // This query returns no rows; it only supplies the row meta of the entry columns, which
        // each DbInput below needs up front.
        SqlBuilder nullSqlBuilder = new SqlBuilder();
        nullSqlBuilder.append(sqlSelect, new Object[0]);
        nullSqlBuilder.append("where 1 != 1", new Object[0]);
        DataSet nullDataSet = DB.queryDataSet(this.getClass().getName(), route, nullSqlBuilder);
        RowMeta rowMeta = nullDataSet.getRowMeta();

        List<DbInput> vouchersIO = new ArrayList<>(fidList.size());
        // Each batch becomes one SQL text, with the fid IN condition taken from the QFilter text
        // form.
        for (int arrayIndex = 0; arrayIndex < fidList.size(); arrayIndex ++) {
            Object[] fIds = fidList.get(arrayIndex).toArray();
            String sql = sqlSelect;
            sql += "where 1=1 ";
            sql += "and ";
            sql += new QFilter("fid", "in", fIds).toString();

            // Accounts are matched on each chosen account's masterid against faccountid.
            if (filter_account != null) {
                Set set = new HashSet<>();

                for (DynamicObject info : filter_account) {
                    long masterId = info.getLong("masterid");
                    set.add(Long.valueOf(masterId));
                }
                sql += " and ";
                sql += new QFilter("faccountid", "in", set).toString();
            }
            //凭证分录dbinput
            DbInput voucherInput = new DbInput(this.getClass().getName(),
                    route.getRouteKey(),sql,null,rowMeta);
            vouchersIO.add(voucherInput);
        }
        Algo algo = Algo.create(this.getClass().getName());
        // All batch queries are unioned into one dataset of entry lines.
        DataSet voucherDateSet = algo.createDataSet(vouchersIO.toArray(new DbInput[vouchersIO.size()]));

        String leftSelect = "sourcebillentryid,account,description,assgrp,debitlocal,creditlocal";
        String rightSelect = "glvoucherid,fivouchernum,bookeddate,billstatus,isposted,vouchercreator";
        // Entry lines take the ledger header columns through fid; only the listed columns are
        // kept.
        voucherDateSet = voucherDateSet.leftJoin(aiVoucher).on("fid", "fid")
                .select(leftSelect.split(","), rightSelect.split(","))
                .finish();

        return voucherDateSet;
    }

    /**
     * Used only when accounts are chosen: reads ledger vouchers of the calculation org and booking
     * date range that have lines on those accounts and whose sourcesys differs from the value
     * compared below. Lines are grouped per voucher and account and netted as in
     * getVoucherDataSet; the voucher id doubles as sourcebillentryid, and orderindex 1 marks these
     * rows.
     */
    private DataSet getNewVoucherDataSet() {
        // 如果用户选择了会计科目，需要补上不是核算业务生成的业务凭证
        QFilter voucherQ = QFilter.of("1 = 1");
        Set set = new HashSet<>();
        // Accounts are matched on their primary keys here, not on masterid as in
        // getBizVoucherDataSet.
        for (DynamicObject info : filter_account) {
            set.add(info.getPkValue());
        }

        //过滤不是核算产生的凭证
        voucherQ.and("sourcesys", "!=", "/KIUHEXROK3D");

        voucherQ.and("entries.account", "in", set);
        // The calculation org must be set in the filter, since getPkValue is called on it.
        voucherQ.and("org", "=", filter_calorg.getPkValue());
        if (filter_startdate != null) {
            voucherQ.and(new QFilter("bookeddate", ">=", filter_startdate));
        }
        if (filter_enddate != null) {
            voucherQ.and(new QFilter("bookeddate", "<=", filter_enddate));

        }

        DataSet newVoucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_voucher",
                "id,billno as fivouchernum,bookeddate,billstatus,ispost as isposted,creator as vouchercreator,entries.account as account,"
                        + "entries.edescription as description,entries.assgrp as assgrp,entries.debitlocal as debitlocal,entries.creditlocal as creditlocal",
                voucherQ.toArray(),
                null);

        // Grouping collapses the lines of one voucher and account into one row with summed debit
        // and credit and the largest assgrp.
        newVoucherDataSet = newVoucherDataSet.groupBy(new String[]{"id", "account","fivouchernum",
                "bookeddate","billstatus","isposted","vouchercreator"})
                .maxP("assgrp","description").max("assgrp")
                .sum("debitlocal").sum("creditlocal").finish()
                .select("id as glvoucherid,id as sourcebillentryid,account,fivouchernum,bookeddate,billstatus,isposted,vouchercreator,description,assgrp," +
                        "creditlocal - debitlocal as tempamout1,"
                    + "debitlocal - creditlocal as tempamout2");
        // 增加一个排序字段
        newVoucherDataSet = newVoucherDataSet.addField("1","orderindex");
        // orderindex 是0或者1，0为来源于核算单的数据，1 为凭证自身产生的数据
        newVoucherDataSet = newVoucherDataSet.select("glvoucherid,sourcebillentryid,account,fivouchernum,bookeddate," +
                "billstatus,isposted,vouchercreator,description,assgrp,case when tempamout2 > 0 then tempamout2 else 0 end as debitlocal," +
                "case when tempamout1 > 0 then tempamout1 else 0 end as creditlocal,orderindex");
        // Columns match getVoucherDataSet, so the two sets can be unioned.
        return newVoucherDataSet;
    }

    /**
     * isCostRecord picks the field path: cost records use header fields plain and entry fields
     * under "entry.", while the other bills mostly use "entryentity." (warehouse, for example,
     * becomes entry.warehouse or entryentity.warehouse). Only dimensions set in the filter add a
     * condition.
     */
    private QFilter getFilter(boolean isCostRecord) {
        // The cost account is required; getPkValue is called on it with no null check.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
        // 入账日期
        if (filter_startdate != null) {
            q.and(new QFilter("bookdate", ">=", filter_startdate));
        }
        if (filter_enddate != null) {
            q.and(new QFilter("bookdate", "<=", filter_enddate));
        }

        // Bill type, bill number and booking date are header fields on every bill kind, so they
        // need no path switch.
        if (filter_billtype != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_billtype) {
                set.add(info.getPkValue());
            }
            q.and("billtype", "in", set);
        }

        if (filter_billno != null) {
            q.and("billno", "in", filter_billno);
        }

        if (filter_storageOrg != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            // Storage org is a header field on cost records but an entry field on the other bills.
            if (isCostRecord) {
                q.and("storageorgunit", "in", set);
            } else {
                q.and("entryentity.storageorgunit", "in", set);
            }
        }

        // Warehouse, location, material and project are entry fields on every bill kind; only the
        // prefix differs.
        if (!warehsGroupSet.isEmpty()) {
            if (isCostRecord) {
                q.and("entry.warehouse.group", "in", warehsGroupSet);
            } else {
                q.and("entryentity.warehouse.group", "in", warehsGroupSet);
            }
        }

        if (filter_warehouse != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            if (isCostRecord) {
                q.and("entry.warehouse", "in", set);
            } else {
                q.and("entryentity.warehouse", "in", set);
            }
        }

        if (filter_location != null) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            if (isCostRecord) {
                q.and("entry.location", "in", set);
            } else {
                q.and("entryentity.location", "in", set);
            }
        }

        if (filter_materialFrom != null) {
            // Several materials give an exact id list; exactly one is treated as a lower bound on
            // the material number; an empty collection adds nothing.
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                if (isCostRecord) {
                    q.and("entry.material.id", "in", materialSet);
                } else {
                    q.and("entryentity.material.id", "in", materialSet);
                }
            } else if (filter_materialFrom.size() == 1) {
                // For example a from-material numbered M010 with a to-material numbered M050 gives
                // number >= M010 and <= M050, compared as strings.
                if (isCostRecord) {
                    q.and("entry.material.number", ">=", filter_materialFrom.get(0).getString("number"));
                } else {
                    q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getString("number"));
                }
            }
        }

        // The upper bound applies on its own, even when several from-materials gave an id list.
        if (filter_materialTo != null) {
            if (isCostRecord) {
                q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
            } else {
                q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
            }
        }

        if (filter_project != null) {
            Set<Long> projectSet = new HashSet();
            for (DynamicObject project : filter_project) {
                projectSet.add(project.getLong("id"));
            }
            if (isCostRecord) {
                q.and("entry.project.id", "in", projectSet);
            } else {
                q.and("entryentity.project.id", "in", projectSet);
            }
        }

        // The business bill number sits on the header for cost records and in the entry field
        // invbillnum for the other bills.
        if (filter_billnumber != null) {
            if (isCostRecord) {
                q.and("billnumber", "in", filter_billnumber);
            }else {
                q.and("entryentity.invbillnum", "in", filter_billnumber);
            }
        }

        // Business type and inventory scheme are only filtered on cost records; query leaves the
        // other bills out whenever either is set.
        if (isCostRecord) {
            if (filter_biztype != null) {
                Set set = new HashSet<>();

                for (DynamicObject info : filter_biztype) {
                    set.add(info.getPkValue());
                }
                q.and("biztype", "in", set);
            }

            if (filter_invscheme != null) {
                Set set = new HashSet<>();

                for (DynamicObject info : filter_invscheme) {
                    set.add(info.getPkValue());
                }
                q.and("invscheme", "in", set);
            }
        }

        // --------------------- 扩展字段过滤 start -------------------------
        if (exFieldTypeMap.isEmpty()) {
            // No extension filter fields are configured, so the base filter is complete.
            return q;
        }else{
            // Each configured extension filter key is read from the report filter by its "_ft" key
            // and matched on the bare field name, with the entry prefix for entry-level fields.
            for(Map.Entry<String, String> mapEntry : exFieldTypeMap.entrySet()){
                String filterKeyName = mapEntry.getKey();
                String filterType = mapEntry.getValue();
                String filterName = exFieldNameMap.get(filterKeyName);
                // setExtFilter fills isExEntryField for every key it puts in exFieldTypeMap, so
                // this lookup finds a value.
                boolean isEntryField = isExEntryField.get(filterKeyName).booleanValue();
                if ("MulBasedataProp".equals(filterType)){
                    DynamicObjectCollection dyc = filterInfo.getDynamicObjectCollection(filterKeyName);
                    // A null or empty selection adds no condition.
                    if (dyc != null && dyc.size() > 0 ){
                        Set<Object> idSet = new HashSet<>(dyc.size());
                        for (DynamicObject dynamicObject : dyc) {
                            idSet.add(dynamicObject.getLong("id"));
                        }
                        if (isEntryField){
                            if (isCostRecord) {
                                q.and("entry." + filterName, "in", idSet);
                            } else {
                                q.and("entryentity." + filterName, "in", idSet);
                            }
                        } else {
                            q.and(filterName, "in", idSet);
                        }
                    }
                }else if ("BasedataProp".equals(filterType)){
                    DynamicObject dy = filterInfo.getDynamicObject(filterKeyName);
                    if (null != dy){
                        if (isEntryField){
                            if (isCostRecord) {
                                q.and("entry." + filterName, "=", dy.getPkValue());
                            } else {
                                q.and("entryentity." + filterName, "=", dy.getPkValue());
                            }
                        } else {
                            q.and(filterName, "=", dy.getPkValue());
                        }
                    }
                }else if ("TextProp".equals(filterType)) {
                    String str = filterInfo.getString(filterKeyName);
                    if (StringUtils.isNotEmpty(str)) {
                        // Splits on runs of whitespace, semicolons and commas; for example "A01;
                        // A02,A03" gives A01, A02 and A03, while a leading separator gives an
                        // empty first item that joins the IN list.
                        String[] strings= str.split("[\\s\\n\\r\\;\\,]+");
                        if (strings.length > 0){
                            if (isEntryField){
                                if (isCostRecord) {
                                    q.and("entry." + filterName, "in", strings);
                                } else {
                                    q.and("entryentity." + filterName, "in", strings);
                                }
                            } else {
                                q.and(filterName, "in", strings);
                            }
                        }
                    }
                }
            }
        }
        // --------------------- 扩展字段过滤 end ---------------------------
        return q;
    }

    /**
     * Column list for cost records. The adjustment and difference lists name the same columns in
     * the same order, and the unions rely on that, so any column added here must be added to both
     * at the same position, after the extension prefix.
     */
    private String getCostRecordSelectFields() {
        // createtype is a blank constant here, and getCostRecordDataSet types it as string to
        // match the adjustment bills' createtype.
        String select = "id,isvoucher,'cal_costrecord_subentity' as billentitytype,entry.id as entryid," +
                "entry.seq as entryseq,calorg.id as calorgid,calorg.name as calorgname,costaccount.name as costaccountname," +
                "billno as billno,period.name as period,bizdate as bizdate,calbilltype as calbilltype," +
                "storageorgunit as storageorgunit,billtype as billtype,' ' as createtype,billnumber as billnumber,bizbillid as bizbillid,localcurrency as localcurrencyid," +
                "currency as currency,exchangerate as exchangerate,exratedate as exratedate," +
                "adminorg as adminorg,invorg as invorg,bizentityobject as bizentityobject," +
                "creator as creator,auditdate as auditdate,comment as comment,customer as customer," +
                "supplier as supplier,writeoffstatus as writeoffstatus,writeoffdate as writeoffdate," +
                "tempvouchernum as tempvouchernum," +
                "dischargevouchernum as dischargevouchernum," +
                "carryovervouchernum as carryovervouchernum," +
                "feevouchernum as feevouchernum," +
                "tempvoucherid as tempvoucherid," +
                "dischargevoucherid as dischargevoucherid," +
                "carryovervoucherid as carryovervoucherid," +
                "feevoucherid as feevoucherid," +
                "isinitbill as isinitbill," +
                "issplitcreate as issplitcreate," +
                "bookdate as bookdate," +
                "entry.unitmaterialcost as unitmaterialcost," +
                "entry.materialcost as materialcost," +
                "entry.unitfee as unitfee," +
                "entry.fee as fee," +
                "entry.unitprocesscost as unitprocesscost," +
                "entry.processcost as processcost," +
                "entry.unitmanufacturecost as unitmanufacturecost," +
                "entry.manufacturecost as manufacturecost," +
                "entry.unitresource as unitresource," +
                "entry.resource as resource," +
                "entry.balancesupplier as balancesupplier," +
                "entry.balancecustomer as balancecustomer," +
                "entry.calrange as calrange," +
                "entry.caldimension as caldimension," +
                "entry.accounttype as accounttype," +
                "entry.audittime as audittime," +
                "entry.baseqty as baseqty," +
                "entry.warehouse as warehouse," +
                "entry.warehouse.group as warehsgroup," +
                "entry.location as location," +
                "entry.invtype as invtype," +
                "entry.invstatus as invstatus," +
                "entry.material.number as materialnumber," +
                "entry.material as material," +
                "entry.material.modelnum as model," +
                "entry.mversion as mversion," +
                "entry.assist as assist," +
                "entry.lot as lot," +
                "entry.project as project," +
                "entry.baseunit as baseunit," +
                "entry.unitstandardcost as unitstandardcost," +
                "entry.standardcost as standardcost," +
                "entry.unitactualcost as unitactualcost," +
                "entry.actualcost as actualcost," +
                "biztype as biztype," +
                "invscheme as invscheme";
        return select;
    }

    //成本调整单查询字段
    private String getCostAdjustSelectFields() {
        // Constants (zero, blank or null) fill cost record columns this bill lacks, an entry seq
        // of 0 is shown as 1, and cstype routes custsupplier: bd_customer fills customer and
        // leaves supplier 0. For example adjustamt 50 with createtype C1 gives standardcost 50 and
        // actualcost 0; any other createtype gives the reverse.
        String select = "id,isvoucher,'cal_costadjust_subentity' as billentitytype,entryentity.id as entryid," +
            "case when entryentity.seq = 0 then 1 else entryentity.seq end as entryseq,calorg.id as calorgid,calorg.name as calorgname,costaccount.name as costaccountname," +
            "billno as billno,period.name as period,bizdate as bizdate,biztype as calbilltype," +
            "entryentity.storageorgunit as storageorgunit,billtype as billtype,createtype as createtype," +
            "entryentity.invbillnum as billnumber,entryentity.invbillid as bizbillid,currency as localcurrencyid," +
            "currency as currency,1 as exchangerate,entryentity.invbizdate as exratedate," +
            "adminorg as adminorg,0L as invorg,case when entryentity.invbizentityobject = 'cal_costrecord' then 'cal_costrecord_subentity' else entryentity.invbizentityobject end as bizentityobject," +
            "creator as creator,auditdate as auditdate,remark as comment,case when cstype = 'bd_customer' then custsupplier else 0L end as customer," +
            "case when cstype = 'bd_supplier' then custsupplier else 0L end as supplier," +
            "' ' as writeoffstatus,null as writeoffdate," +
            "' ' as tempvouchernum," +
            "' ' as dischargevouchernum," +
            "' ' as carryovervouchernum," +
            "' ' as feevouchernum," +
            "0 as tempvoucherid," +
            "0 as dischargevoucherid," +
            "0 as carryovervoucherid," +
            "0 as feevoucherid," +
            "0 as isinitbill," +
            "0 as issplitcreate," +
            "bookdate as bookdate," +
            "0 as unitmaterialcost," +
            "0 as materialcost," +
            "0 as unitfee," +
            "0 as fee," +
            "0 as unitprocesscost," +
            "0 as processcost," +
            "0 as unitmanufacturecost," +
            "0 as manufacturecost," +
            "0 as unitresource," +
            "0 as resource," +
            "0L as balancesupplier," +
            "0L as balancecustomer," +
            "entryentity.calrange as calrange," +
            "entryentity.caldimension as caldimension," +
            "entryentity.accounttype as accounttype," +
            "auditdate as audittime," +
            "0 as baseqty," +
            "entryentity.warehouse as warehouse," +
            "entryentity.warehouse.group as warehsgroup," + // ["createtype"="C1"， "standardcost"="entryentity.adjustamt"，"actualcost" = 0] ["createtype" = "C2", "standardcost"= 0,"actualcost" = "entryentity.adjustamt"]
            "entryentity.location as location," +
            "entryentity.invtype as invtype," +
            "entryentity.invstatus as invstatus," +
            "entryentity.material.number as materialnumber," +
            "entryentity.material as material," +
            "entryentity.material.modelnum as model," +
            "entryentity.mversion as mversion," +
            "entryentity.assist as assist," +
            "entryentity.lot as lot," +
            "entryentity.project as project," +
            "entryentity.baseunit as baseunit," +
            "0 as unitstandardcost," +
            "case when createtype = 'C1' then entryentity.adjustamt else 0 end as standardcost," +
            "0 as unitactualcost," +
            "case when createtype = 'C1' then 0 else entryentity.adjustamt end as actualcost," +
            "entryentity.invbiztype as biztype," +
            "0L as invscheme";
        return select;
    }
    //标准成本差异单查询字段
    private String getStdDiffBillSelectFields(){
        // Same layout and rules as the adjustment list, with the difference bill entity name as
        // billentitytype.
        String select = "id,isvoucher,'cal_stdcostdiffbill' as billentitytype,entryentity.id as entryid," +
                "case when entryentity.seq = 0 then 1 else entryentity.seq end as entryseq,calorg.id as calorgid,calorg.name as calorgname,costaccount.name as costaccountname," +
                "billno as billno,period.name as period,bizdate as bizdate,biztype as calbilltype," +
                "entryentity.storageorgunit as storageorgunit,billtype as billtype,createtype as createtype," +
                "entryentity.invbillnum as billnumber,entryentity.invbillid as bizbillid,currency as localcurrencyid," +
                "currency as currency,1 as exchangerate,entryentity.invbizdate as exratedate," +
                "adminorg as adminorg,0L as invorg,case when entryentity.invbizentityobject = 'cal_costrecord' then 'cal_costrecord_subentity' else entryentity.invbizentityobject end as bizentityobject," +
                "creator as creator,auditdate as auditdate,remark as comment,case when cstype = 'bd_customer' then custsupplier else 0L end as customer," +
                "case when cstype = 'bd_supplier' then custsupplier else 0L end as supplier," +
                "' ' as writeoffstatus,null as writeoffdate," +
                "' ' as tempvouchernum," +
                "' ' as dischargevouchernum," +
                "' ' as carryovervouchernum," +
                "' ' as feevouchernum," +
                "0 as tempvoucherid," +
                "0 as dischargevoucherid," +
                "0 as carryovervoucherid," +
                "0 as feevoucherid," +
                "0 as isinitbill," +
                "0 as issplitcreate," +
                "bookdate as bookdate," +
                "0 as unitmaterialcost," +
                "0 as materialcost," +
                "0 as unitfee," +
                "0 as fee," +
                "0 as unitprocesscost," +
                "0 as processcost," +
                "0 as unitmanufacturecost," +
                "0 as manufacturecost," +
                "0 as unitresource," +
                "0 as resource," +
                "0L as balancesupplier," +
                "0L as balancecustomer," +
                "entryentity.calrange as calrange," +
                "entryentity.caldimension as caldimension," +
                "entryentity.accounttype as accounttype," +
                "auditdate as audittime," +
                "0 as baseqty," +
                "entryentity.warehouse as warehouse," +
                "entryentity.warehouse.group as warehsgroup," +
                "entryentity.location as location," +
                "entryentity.invtype as invtype," +
                "entryentity.invstatus as invstatus," +
                "entryentity.material.number as materialnumber," +
                "entryentity.material as material," +
                "entryentity.material.modelnum as model," +
                "entryentity.mversion as mversion," +
                "entryentity.assist as assist," +
                "entryentity.lot as lot," +
                "entryentity.project as project," +
                "entryentity.baseunit as baseunit," +
                "0 as unitstandardcost," +
                "case when createtype = 'C1' then entryentity.adjustamt else 0 end as standardcost," +
                "0 as unitactualcost, " +
                "case when createtype = 'C1' then 0 else entryentity.adjustamt end as actualcost," +
                "entryentity.invbiztype as biztype," +
                "0L as invscheme";
        return select;
    }
    // 将数据集中的id分批
    private List<Set<Object>> getEntryIds(DataSet dataSet,String idName,String entityName) {
        // Splits the idName values of the dataset into sets of at most BATCH_SIZE; for example
        // 100001 rows give two sets, of 100000 and 1 ids. A null or empty dataset gives an empty
        // list.
        Set<Object> entryIds = null;
        List<Set<Object>> entryIdsArray = new ArrayList<>(16);
        if (dataSet != null && !dataSet.isEmpty()) {
            long index = 0;
            for (Row row : dataSet) {
                // Index 0 opens the first set, and every later multiple of BATCH_SIZE opens a new
                // one.
                if (index % BATCH_SIZE == 0) {
                    entryIds = new HashSet();
                    entryIdsArray.add(entryIds);
                }
                if (entryIds != null){
                    entryIds.add(row.get(idName));
                    //为了获取核算明细数据，这里设置一下核算单id集合
                    if (entityName != null && "cal_costrecord_subentity".equals(entityName)) {
                        recordIds.add(row.get("id"));
                    }
                }
                index ++;
            }
            return entryIdsArray;
        }else {
            return entryIdsArray;
        }
    }

    // 获得包含id的集合
    private Set<Object> getSetEntryIds(DataSet dataSet,String idName) {
        // Collects every idName value into one set, so duplicates collapse; a null or empty
        // dataset gives an empty set.
        Set<Object> entryIds = new HashSet();
        if (dataSet != null && !dataSet.isEmpty()) {
            for (Row row : dataSet) {
                entryIds.add(row.get(idName));
            }
            return entryIds;
        }else {
            return entryIds;
        }
    }

    /**
     * 返回根据分录获取的核算单/非核算单过滤条件
     * @param entryString
     */
    private void getCostRecordFilter(String entryString) {
        //按分录拆分出单据标识和过滤条件
        String[] entryArray = entryString.split(",,");

        // The entry string has the form "entity::json,,entity::json"; for example
        // "cal_costrecord::{...},,cal_stdcostdiffbill::{...}" yields one cost record and one
        // difference bill condition. Each item must contain "::", or tmps[1] is out of range.
        List<String> RecordFilterList = new ArrayList<>();
        List<String> AdjustFilterList = new ArrayList<>();
        List<String> diffBillFilterList = new ArrayList<>();

        for (int i = 0; i < entryArray.length; i++) {
            String tmp = entryArray[i];
            String[] tmps = tmp.split("::");
            String entityObjectId = tmps[0];
            String billFilter = tmps[1];

            // Header and sub-entity identifiers go to the same list; any other identifier is
            // ignored.
            if ("cal_costrecord_subentity".equals(entityObjectId) || "cal_costrecord".equals(entityObjectId)) {
                RecordFilterList.add(billFilter);
            } else if ("cal_costadjust_subentity".equals(entityObjectId) || "cal_costadjustbill".equals(entityObjectId)) {
                AdjustFilterList.add(billFilter);
            } else if ("cal_stdcostdiffbill".equals(entityObjectId)) {
                diffBillFilterList.add(billFilter);
            }
        }

        // getSchemeFilter returns null for an empty list, which leaves the matching field null and
        // makes that bill query match nothing.
        filter_costRecord = getSchemeFilter(RecordFilterList,"cal_costrecord_subentity");
        filter_costAdjust = getSchemeFilter(AdjustFilterList,"cal_costadjust_subentity");
        filter_stdDiffBill = getSchemeFilter(diffBillFilterList,"cal_stdcostdiffbill");

    }

    // 设置核算方案过滤条件
    private Set<QFilter> getSchemeFilter(List<String> filterList,String objectNumber) {
        // Parses each JSON condition into a QFilter built against the metadata of objectNumber,
        // checks it with a test query, and returns the unchecked originals; an empty list gives
        // null.
        if (filterList.isEmpty()) {
            return null;
        }
        Set<QFilter> filterSet = new HashSet(16);
        for (String filterStr : filterList) {
            // The JSON holds a CRCondition; its filter condition is turned into a QFilter by
            // FilterBuilder using the entity metadata.
            CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            FilterCondition filterCondition = condition.getFilterCondition();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(objectNumber);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            QFilter baseQ = filterBuilder.getQFilter();

            // A non-empty expression is ANDed onto the built filter or used alone when the builder
            // gave nothing.
            String experss = condition.getExpression();
            if (!"".equals(experss)) {
                QFilter expressFilter = QFilter.of(experss);
                if (baseQ != null) {
                    baseQ.and(expressFilter);
                } else {
                    baseQ = expressFilter;
                }
            }
            // With neither a built filter nor an expression the condition matches every row.
            if (baseQ == null) {
                baseQ = QFilter.of("1 = 1");
            }
            // The check runs on a copy, so its extra conditions never reach the returned filter;
            // for cost records it adds costaccount = 0 and a bookdate equal to the current
            // instant, narrowing the test query.
            QFilter valiteQ = baseQ.copy();
            if ("cal_costrecord_subentity".equals(objectNumber)) {
                valiteQ.and("costaccount", "=", 0L);
                valiteQ.and("bookdate", "=", new Date());
            }
            try {
                // Any exception from the test query is turned into a KDBizException with a
                // localised message asking the user to check the filter.
                QueryServiceHelper.query(objectNumber, "id", valiteQ.toArray());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("过滤条件输入有误，请检查后重新查询", "TransactionDetailRptQueryPlugin_0", "fi-cal-report"));
            }
            filterSet.add(baseQ);
        }
        return filterSet;
    }


    /*
    * 设置自定义扩展字段过滤条件
    * */
    private void setExtFilter() {
        // Reads the comma list of extension field names from cal_setting and, for each one that
        // has an "_ft" property on the report entity, records its bare name, whether it is an
        // entry-level field on the cost record entity, and its property kind.
        MainEntityType billEntity = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        MainEntityType rptEntity = MetadataServiceHelper.getDataEntityType("cal_transactiondetailrpt");

        DynamicObject calSettingObject = QueryServiceHelper.queryOne("cal_setting", "costrecordextcols"
                , QFilter.of("1 = 1").toArray());

        // An empty setting adds no extension filter.
        String extFields = (String) calSettingObject.get("costrecordextcols");
        if ("".equals(extFields)) {
            return;
        }

        for (String extField : extFields.split(",")) {
            // 所有字段面板的字段(包含扩展字段)
            IDataEntityProperty extFieldProperty = rptEntity.findProperty(extField + "_ft");
            if (extFieldProperty != null) {
                exFieldNameMap.put(extField + "_ft", extField);
                // 只处理核算单的强控字段，非核算单没有强控字段
                IDataEntityProperty billFieldProperty = billEntity.findProperty(extField);
                // 判断字段是否为单据体
                if (billFieldProperty.getParent() instanceof EntryType) {
                    isExEntryField.put(extField + "_ft",Boolean.TRUE);
                }else {
                    isExEntryField.put(extField + "_ft",Boolean.FALSE);
                }

                // 判断主属性类型
                if (extFieldProperty instanceof MulBasedataProp) {
                    exFieldTypeMap.put(extField + "_ft","MulBasedataProp");
                }else if (extFieldProperty instanceof BasedataProp) {
                    exFieldTypeMap.put(extField + "_ft","BasedataProp");
                }else if (extFieldProperty instanceof TextProp) {
                    exFieldTypeMap.put(extField + "_ft","TextProp");
                }
            }
        }
    }

    /**
     * Uses the same setting but looks up the report property under the bare name, without "_ft",
     * and builds the select prefixes. For example an entry-level field ext1 adds "entry.ext1 as
     * ext1," for cost records and "entryentity.ext1 as ext1," for the other bills, while a
     * header-level field adds "ext1 as ext1," to both.
     */
    private void setExtCols() {
        MainEntityType billEntity = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        MainEntityType rptEntity = MetadataServiceHelper.getDataEntityType("cal_transactiondetailrpt");

        DynamicObject calSettingObject = QueryServiceHelper.queryOne("cal_setting", "costrecordextcols"
                , QFilter.of("1 = 1").toArray());

        String extFields = (String) calSettingObject.get("costrecordextcols");
        // A null setting adds no extension columns.
        if (extFields == null) {
            return;
        }

        for (String extField : extFields.split(",")) {
        // 所有字段面板的字段(包含扩展字段)
        IDataEntityProperty extFieldProperty = rptEntity.findProperty(extField);
        if (extFieldProperty != null) {
            // 只处理核算单的强控字段，非核算单没有强控字段
            IDataEntityProperty billFieldProperty = billEntity.findProperty(extField);
            // 判断字段是否为单据体
            if (billFieldProperty.getParent() instanceof EntryType) {
                String recordSelectField = "entry." + extField + " as " + extField + ",";
                String adjustSelectField = "entryentity." + extField + " as " + extField + ",";
                exRecordSelectFields.append(recordSelectField);
                exAdjustSelectFields.append(adjustSelectField);
            } else {
                String SelectField = extField + " as " + extField + ",";
                exRecordSelectFields.append(SelectField);
                exAdjustSelectFields.append(SelectField);
                }
            }
        }
    }

    /**
     * 处理排序字段和凭证号
     * @param dataSet
     * @return
     */
    private DataSet dealOrderAndOtherFields(DataSet dataSet) {
        // Adds a constant vouchertype column, then rewrites two select items in place before
        // sorting the joined rows.
        dataSet = dataSet.addField("'gl_voucher' as vouchertype","vouchertype");
        String[] selectNames = dataSet.getRowMeta().getFieldNames();
        for (int i = 0; i < selectNames.length; i++) {
            if ("orderindex".equals(selectNames[i])) {
                // A null orderindex, on bill rows left without a voucher by the full join, becomes
                // 0, so those rows sort with the bill-sourced rows.
                selectNames[i] = "case when orderindex = 1 then 1 else 0 end as orderindex";
            }
            if ("fivouchernum".equals(selectNames[i])) {
                // The ledger voucher number is kept only when the bill has none of its carryover,
                // temp, discharge or fee voucher numbers; otherwise it is blanked.
                selectNames[i] = "case when (carryovervouchernum = '' or carryovervouchernum = null) and (tempvouchernum =  '' or tempvouchernum = null)"+
                        " and (dischargevouchernum = '' or dischargevouchernum = null) and (feevouchernum = '' or feevouchernum = null) then fivouchernum else '' end as fivouchernum";
            }
        }
        dataSet = dataSet.select(selectNames);
        // orderindex comes first, so rows with 0 from the bills come before rows with 1 from
        // vouchers that were not raised from these bills.
        dataSet = dataSet.orderBy(new String[]{"orderindex","bookdate", "audittime", "billnumber", "billno", "entryseq"});
        return dataSet;
    }

}
