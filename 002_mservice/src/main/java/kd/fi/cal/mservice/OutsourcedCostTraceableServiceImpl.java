/*
 * Traces issue amounts from audited price revision bills of one cost account and period, through
 * cost records and account group records, to target cost record entries, and books the amounts
 * there as audited bills. doTraceCost runs a chain of queries and left joins. Each step narrows
 * the set of ids that filters the next query, and the method returns early once any step finds
 * nothing. The summed rows are split by account type: rows of type 'D' become standard cost
 * difference bills via createStdCostDiffBill, and the rest become cost adjustment bills via
 * createAdjust. The public static helpers rebuild DataSet select strings, used here to cast id
 * columns to Long.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.mservice.api.OutsourcedCostTraceableService;

/**
 * 委外追溯
 */
public class OutsourcedCostTraceableServiceImpl implements OutsourcedCostTraceableService {
    /***
     * 日志
     */
    private Log logger = LogFactory.getLog(OutsourcedCostTraceableServiceImpl.class);

    /**
     * When the extension form metadata is missing the method does nothing, since the price
     * revision query below reads the ynzy_ extension fields. Each later step queries with ids
     * gathered from the previous DataSet and stops when that query returns no rows.
     */
    @Override
    public void doTraceCost(Long costAccountId, Long periodId, Set<Long> matIds) {
        // 扩展元数据不存在时不处理
        QFilter metaFilter = new QFilter("number", "=", "ynzy_cal_price_revbil_ext");
        boolean exist = QueryServiceHelper.exists("bos_formmeta", metaFilter.toArray());
        logger.info("cal_price_revbil is exist：" + exist);
        if (!exist) {
            return;
        }
        // The same algo key tags every query in doTraceCost.
        String algoKey = "kd.macc.sca.algox.task.DiffCostAllocProcessor.getFallPrice";
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("periodid.id", "=", periodId);
        // Only bills in status C within the given cost account and period are read. Their entries
        // must carry one of the three listed business bill types on the issue rows and a material
        // in matIds.
        filter.and("billstatus", "=", "C");
        Set<Long> bizBilltypes = new HashSet<>(16);
        bizBilltypes.add(988376671919052800L);
        bizBilltypes.add(989633164802705408L);
        bizBilltypes.add(989633630873884672L);
        filter.and("entry.ynzy_issueentry.ynzy_bizbilltype", "in", bizBilltypes);
        filter.and("entry.material", "in", matIds);
        logger.info("price_revbil quer filter：" + filter.toString());
        // adjustamt is the issue amount negated in the select itself (see getOmproordfields), so
        // an issue amount of 150 arrives as -150.
        DataSet omproordData = QueryServiceHelper.queryDataSet(algoKey, "cal_price_revbill", getOmproordfields(),
                filter.toArray(), null);
        logger.info("OutsourcedCostTraceableServiceImpl：omproordData query success.");
        // Both id columns are recast to Long so they can be read with getLong below and joined as
        // Long values.
        omproordData = changFiledDataType(omproordData, "omproorderentryid", Long.class);
        omproordData = changFiledDataType(omproordData, "omproorderbillid", Long.class);
        if (omproordData.isEmpty()) {
            logger.info("OutsourcedCostTraceableServiceImpl：omproordData is empty.");
            return;
        }
        Set<Long> omproordEntryIds = new HashSet<>(100);
        Set<Long> omproordBillIds = new HashSet<>(100);
        // Iterating a copy leaves omproordData itself available for the join further down.
        for (Row row : omproordData.copy()) {
            omproordEntryIds.add(row.getLong("omproorderentryid"));
            omproordBillIds.add(row.getLong("omproorderbillid"));
        }
        // Cost records are matched on both the source entry id and the source bill id gathered
        // above.
        QFilter costRecordFilter = new QFilter("entry.bizbillentryid", "in", omproordEntryIds);
        costRecordFilter.and("bizbillid", "in", omproordBillIds);
        DataSet costRecordData = QueryServiceHelper.queryDataSet(algoKey, "cal_costrecord_subentity",
                "entry.id as entryid,entry.bizbillentryid as bizbillentryid ", costRecordFilter.toArray(), null);
        logger.info("OutsourcedCostTraceableServiceImpl：costRecordData query success.");
        if (costRecordData.isEmpty()) {
            logger.info("OutsourcedCostTraceableServiceImpl：costRecordData is empty.");
            omproordData.close();
            return;
        }
        // The left join followed by the adjustamt filter keeps only cost record entries that found
        // a revision row. One entry matched by several revision rows yields one row per match.
        JoinDataSet costRecordFallJoinData = costRecordData.leftJoin(omproordData);
        costRecordFallJoinData.on("bizbillentryid", "omproorderentryid");
        DataSet costRecordFallData = costRecordFallJoinData
                .select(new String[]{"entryid"}, new String[]{"adjustamt"}).finish().filter("adjustamt is not null");
        Set<Long> costRecordFallEntryIds = new HashSet<>(100);
        for (Row row : costRecordFallData.copy()) {
            costRecordFallEntryIds.add(row.getLong("entryid"));
        }
        // Type "0" rows of an account group record point at the matched cost record entries. The
        // group ids found here lead to the type "1" rows queried next.
        QFilter groupFilter = new QFilter("entryentity.costrecordentryid", "in", costRecordFallEntryIds);
        groupFilter.and("entryentity.type", "=", "0");
        DataSet acctGroupData = QueryServiceHelper.queryDataSet(algoKey, "cal_account_grouprecord",
                "id,entryentity.costrecordentryid as costrecordentryid ", groupFilter.toArray(), null);
        logger.info("OutsourcedCostTraceableServiceImpl：acctGroupData query success.");
        // Each early return closes the DataSets opened so far.
        if (acctGroupData.isEmpty()) {
            logger.info("OutsourcedCostTraceableServiceImpl：acctGroupData is empty.");
            omproordData.close();
            costRecordData.close();
            costRecordFallData.close();
            return;
        }
        // Pairs each amount with the id of the group that lists its cost record entry. Rows whose
        // entry is in no group get a null groupid and drop out at the next join's not-null filter.
        costRecordFallJoinData = costRecordFallData.leftJoin(acctGroupData);
        costRecordFallJoinData.on("entryid", "costrecordentryid");
        costRecordFallData = costRecordFallJoinData.select(new String[]{"adjustamt"}, new String[]{"id as groupid"})
                .finish();
        Set<Long> groupIds = new HashSet<>(100);
        for (Row row : acctGroupData.copy()) {
            groupIds.add(row.getLong("id"));
        }
        // Same group ids, now their type "1" rows, which carry the target cost record entry, its
        // cost account and its period dates.
        QFilter targGroupFilter = new QFilter("id", "in", groupIds);
        targGroupFilter.and("entryentity.type", "=", "1");
        DataSet targAcctGroupData = QueryServiceHelper.queryDataSet(algoKey, "cal_account_grouprecord",
                "id,entryentity.costrecordentryid as costrecordentryid, entryentity.costaccount as costaccountid, entryentity.period.begindate as begindate,entryentity.period.enddate as enddate",
                targGroupFilter.toArray(), null);
        logger.info("OutsourcedCostTraceableServiceImpl：targAcctGroupData query success.");
        if (targAcctGroupData.isEmpty()) {
            logger.info("OutsourcedCostTraceableServiceImpl：targAcctGroupData is empty.");
            omproordData.close();
            costRecordData.close();
            costRecordFallData.close();
            acctGroupData.close();
            return;
        }
        costRecordFallJoinData = costRecordFallData.leftJoin(targAcctGroupData);
        costRecordFallJoinData.on("groupid", "id");
        // Each row now pairs an amount with one target entry. A group with several type "1" rows
        // repeats the full amount once per target.
        costRecordFallData = costRecordFallJoinData
                .select(new String[]{"adjustamt"},
                        new String[]{"costrecordentryid", "costaccountid", "begindate", "enddate"})
                .finish().filter("costrecordentryid is not null");
        Set<Long> inBillIds = new HashSet<>(16);
        Set<Long> costaccountIds = new HashSet<>(16);
        Date startDate = null;
        Date endDate = null;
        // Collects target entry ids and cost accounts and widens the date window to the earliest
        // begin date and latest end date seen. For example, periods [b1, e1] and [b2, e2] with b1
        // before b2 and e1 before e2 give the window b1 to e2.
        for (Row row : costRecordFallData.copy()) {
            inBillIds.add(row.getLong("costrecordentryid"));
            costaccountIds.add(row.getLong("costaccountid"));
            Date beginBizDate = row.getDate("begindate");
            Date enddate = row.getDate("enddate");
            if (startDate == null || startDate.after(beginBizDate)) {
                startDate = beginBizDate;
            }
            // endDate is replaced only while it is null or earlier than this row's end date, so it
            // ends as the maximum.
            if (endDate != null && !endDate.before(enddate)) {
                continue;
            }
            endDate = enddate;
        }
        // The entry id list picks the exact targets, while the cost account list and bizdate
        // window further bound the query.
        QFilter inBillFilter = new QFilter("entry.id", "in", inBillIds);
        inBillFilter.and("costaccount", "in", costaccountIds);
        inBillFilter.and("bizdate", ">=", startDate);
        inBillFilter.and("bizdate", "<=", endDate);
        costRecordData = QueryServiceHelper.queryDataSet(algoKey, "cal_costrecord_subentity", getCostRecordFields(),
                inBillFilter.toArray(), null);
        logger.info("OutsourcedCostTraceableServiceImpl：costRecordData query success.");
        // The left join keeps every amount row. Filtering on entryid drops targets the cost record
        // query did not return, such as ones outside the cost accounts or date window.
        costRecordFallJoinData = costRecordFallData.leftJoin(costRecordData);
        costRecordFallJoinData.on("costrecordentryid", "entryid");
        costRecordFallData = costRecordFallJoinData
                .select(new String[]{"adjustamt"}, costRecordData.getRowMeta().getFieldNames()).finish()
                .filter("entryid is not null");
        // Grouping on every cost record column sums the amounts per target entry; an entry reached
        // with -40 and -10 leaves one row with -50.
        GroupbyDataSet groupData = costRecordFallData.groupBy(costRecordData.getRowMeta().getFieldNames());
        groupData.sum("adjustamt");
        costRecordFallData = groupData.finish();
        logger.info("OutsourcedCostTraceableServiceImpl：createAdjust begin.");
        // The first DataSet of the split holds rows whose account type is 'D' and feeds the
        // standard cost difference bill. The second holds the remaining rows and feeds the cost
        // adjustment bill.
        DataSet[] costRecordFallDatas = costRecordFallData.splitByFilter(new String[]{"accounttype = 'D'"},
                Boolean.TRUE);
        createStdCostDiffBill(costRecordFallDatas[0]);
        createAdjust(costRecordFallDatas[1]);
        logger.info("OutsourcedCostTraceableServiceImpl：createAdjust end.");
    }

    /**
     * Builds one cost adjustment bill per cost record header id and one entry per cost record
     * entry, each entry starting with a single detail on the default material elements. Bills are
     * created with status B and audit fields already filled, then padded with zero element
     * details, saved and run through the audit operation.
     */
    private void createAdjust(DataSet fallDataSet) {
        if (fallDataSet == null || fallDataSet.isEmpty()) {
            return;
        }
        // Keyed by the cost record header id ("id"), so all rows of one cost record share a bill.
        Map<Long, DynamicObject> adjustBills = new HashMap<>(16);
        Long[] defualtElementIds = CostElementHelper.getDefaultMaterialElements();
        for (Row row : fallDataSet) {
            Long inbillId = row.getLong("id");
            DynamicObject adjBillInfo = null;
            if (adjustBills.containsKey(inbillId)) {
                adjBillInfo = adjustBills.get(inbillId);
            } else {
                adjBillInfo = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
                // Each new bill takes one id from the bill table's id sequence, and its bill
                // number reuses that id after the ZBTZ prefix.
                long costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];
                adjBillInfo.set("id", costAdjustId);
                adjBillInfo.set("period_id", row.get("periodid"));
                adjBillInfo.set("calorg_id", row.get("calorgid"));
                adjBillInfo.set("costaccount_id", row.get("costaccountid"));
                adjBillInfo.set("billstatus", "B");
                adjBillInfo.set("billsrctype", "D");
                adjBillInfo.set("biztype", "A");
                // Business date and book date both take the period end date from the cost record
                // row.
                adjBillInfo.set("bizdate", row.get("enddate"));
                adjBillInfo.set("bookdate", row.get("enddate"));
                adjBillInfo.set("billtype_id", row.get("billtypeid"));
                adjBillInfo.set("cstype", row.get("cstype"));
                adjBillInfo.set("difftype", "B");
                adjBillInfo.set("createtype", "W");
                adjBillInfo.set("currency_id", row.get("currencyid"));
                adjBillInfo.set("adminorg_id", row.get("adminorg"));
                adjBillInfo.set("custsupplier", row.get("supplier"));
                adjBillInfo.set("remark", ResManager.loadKDString("差异分摊自动生成_委外追溯", "CostAdjustBillHelper_0", "fi-calx-algox", new Object[0]));
                String number = "ZBTZ" + costAdjustId;
                adjBillInfo.set("billno", number);
                // Creator, modifier and auditor are all the current request user, with one
                // timestamp per bill.
                String userId = RequestContext.get().getUserId();
                Date date = TimeServiceHelper.now();
                adjBillInfo.set("creator", userId);
                adjBillInfo.set("createtime", date);
                adjBillInfo.set("modifier", userId);
                adjBillInfo.set("modifytime", date);
                adjBillInfo.set("auditor", userId);
                adjBillInfo.set("auditdate", date);
                adjustBills.put(inbillId, adjBillInfo);
            }
            Long inbillEntryId = row.getLong("entryid");
            DynamicObjectCollection entrys = adjBillInfo.getDynamicObjectCollection("entryentity");
            boolean isExitsEntry = false;
            // A row repeating an entry already on the bill adds its amount to that entry and to
            // the entry's first detail instead of adding a new entry; for example, -30 then -20
            // give -50 on both. The first detail is the one created with the entry below.
            for (DynamicObject entry : entrys) {
                if (inbillEntryId.compareTo(entry.getLong("invbillentryid")) != 0) {
                    continue;
                }
                entry.set("adjustamt", entry.getBigDecimal("adjustamt").add(row.getBigDecimal("adjustamt")));
                DynamicObjectCollection detailEntrys = entry.getDynamicObjectCollection("subentryentity");
                BigDecimal detailAdjAmt = detailEntrys.get(0).getBigDecimal("sub_adjustamt");
                detailEntrys.get(0).set("sub_adjustamt", detailAdjAmt.add(row.getBigDecimal("adjustamt")));
                isExitsEntry = true;
                break;
            }
            if (isExitsEntry) {
                continue;
            }
            DynamicObject newEntry = entrys.addNew();
            long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
            newEntry.set("id", costAdjustEntryId);
            // seq is read after addNew, so numbering starts at 1.
            newEntry.set("seq", entrys.size());
            newEntry.set("storageorgunit_id", row.get("storageorgunit"));
            newEntry.set("material_id", row.get("material"));
            newEntry.set("assist_id", row.get("assist"));
            newEntry.set("lot", row.get("lot"));
            newEntry.set("baseunit_id", row.get("baseunit"));
            newEntry.set("warehouse_id", row.get("warehouse"));
            newEntry.set("location_id", row.get("location"));
            newEntry.set("invtype", row.get("invtype"));
            newEntry.set("invbilltype", row.get("billtypeid"));
            newEntry.set("invstatus", row.get("invstatus"));
            newEntry.set("ownertype", row.get("ownertype"));
            newEntry.set("owner_id", row.get("owner"));
            newEntry.set("project_id", row.get("project"));
            newEntry.set("calrange_id", row.get("calrange"));
            newEntry.set("caldimension_id", row.get("caldimensionid"));
            newEntry.set("accounttype", row.get("accounttype"));
            newEntry.set("adjustamt", row.get("adjustamt"));
            newEntry.set("invbillid", row.get("id"));
            newEntry.set("invbillentryid", row.get("entryid"));
            newEntry.set("invbillnum", row.get("billno"));
            newEntry.set("invbizentityobject", "cal_costrecord");
            newEntry.set("inventryseq", row.get("seq"));
            newEntry.set("invbiztype", row.get("biztype"));
            newEntry.set("transtype", row.get("transtype"));
            newEntry.set("tracknumber", row.get("tracknumber"));
            newEntry.set("configuredcode", row.get("configuredcode"));
            newEntry.set("noupdatecalfields", row.get("noupdatecalfields"));
            DynamicObjectCollection detailEntrys = newEntry.getDynamicObjectCollection("subentryentity");
            DynamicObject newEntryDetail = detailEntrys.addNew();
            newEntryDetail.set("seq", detailEntrys.size());
            // Element and sub-element come from the default material elements, index 1 and index 0
            // respectively.
            newEntryDetail.set("costelement", defualtElementIds[1]);
            newEntryDetail.set("costsubelement", defualtElementIds[0]);
            newEntryDetail.set("sub_currency", row.get("currencyid"));
            newEntryDetail.set("sub_adjustamt", (BigDecimal) row.get("adjustamt"));
        }
        // Gathers the bills and their primary keys, which are the ids set when each bill was
        // created.
        Set<DynamicObject> adjustbils = new HashSet<>(16);
        Set<Object> pkIds = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> bill : adjustBills.entrySet()) {
            adjustbils.add(bill.getValue());
            pkIds.add(bill.getValue().getPkValue());
        }
        // Reads every element detail row without a filter and maps each sub-element to its
        // element. A repeated sub-element keeps the last element read.
        DataSet elementData = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory", "cad_elementdetail", "element as elementid,subelement as subelementid", null, null);
        Map<Long, Long> elementMap = new HashMap<>(16);
        for (Row row : elementData) {
            elementMap.put(row.getLong("subelementid"), row.getLong("elementid"));
        }
        // Padding happens before the save so the zero rows are stored with the bill. Audit runs
        // after the save because it addresses the bills by their ids.
        appendElement(adjustbils, elementMap);
        SaveServiceHelper.save(adjustbils.toArray(new DynamicObject[0]));
        OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", pkIds.toArray());
    }

    /**
     * Builds standard cost difference bills the same way as createAdjust: one per cost record
     * header and one entry per cost record entry. It also writes the amount to diff_c on the entry
     * and ddiff_c on the detail, and uses the _id forms of the element and currency detail fields.
     * Bills are padded, saved and then audited.
     */
    private void createStdCostDiffBill(DataSet fallDataSet) {
        if (fallDataSet == null || fallDataSet.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> adjustBills = new HashMap<>(16);
        Long[] defualtElementIds = CostElementHelper.getDefaultMaterialElements();
        for (Row row : fallDataSet) {
            Long inbillId = row.getLong("id");
            DynamicObject adjBillInfo = null;
            if (adjustBills.containsKey(inbillId)) {
                adjBillInfo = adjustBills.get(inbillId);
            } else {
                adjBillInfo = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
                long costAdjustId = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1)[0];
                adjBillInfo.set("id", costAdjustId);
                adjBillInfo.set("period_id", row.get("periodid"));
                adjBillInfo.set("calorg_id", row.get("calorgid"));
                adjBillInfo.set("costaccount_id", row.get("costaccountid"));
                adjBillInfo.set("billstatus", "B");
                adjBillInfo.set("billsrctype", "D");
                adjBillInfo.set("biztype", "A");
                adjBillInfo.set("bizdate", row.get("enddate"));
                adjBillInfo.set("billtype_id", row.get("billtypeid"));
                adjBillInfo.set("cstype", row.get("cstype"));
                adjBillInfo.set("createtype", "W");
                adjBillInfo.set("currency_id", row.get("currencyid"));
                adjBillInfo.set("adminorg_id", row.get("adminorg"));
                adjBillInfo.set("custsupplier", row.get("supplier"));
                adjBillInfo.set("remark", ResManager.loadKDString("差异分摊自动生成_委外追溯", "CostAdjustBillHelper_0", "fi-calx-algox", new Object[0]));
                String number = "ZBTZ" + costAdjustId;
                adjBillInfo.set("billno", number);
                String userId = RequestContext.get().getUserId();
                Date date = TimeServiceHelper.now();
                adjBillInfo.set("creator", userId);
                adjBillInfo.set("createtime", date);
                adjBillInfo.set("modifier", userId);
                adjBillInfo.set("modifytime", date);
                adjBillInfo.set("auditor", userId);
                adjBillInfo.set("auditdate", date);
                adjustBills.put(inbillId, adjBillInfo);
            }
            Long inbillEntryId = row.getLong("entryid");
            DynamicObjectCollection entrys = adjBillInfo.getDynamicObjectCollection("entryentity");
            boolean isExitsEntry = false;
            // Same merge as in createAdjust: a repeated entry id adds to adjustamt and to the
            // first detail's sub_adjustamt.
            for (DynamicObject entry : entrys) {
                if (inbillEntryId.compareTo(entry.getLong("invbillentryid")) != 0) {
                    continue;
                }
                entry.set("adjustamt", entry.getBigDecimal("adjustamt").add(row.getBigDecimal("adjustamt")));
                DynamicObjectCollection detailEntrys = entry.getDynamicObjectCollection("subentryentity");
                BigDecimal detailAdjAmt = detailEntrys.get(0).getBigDecimal("sub_adjustamt");
                detailEntrys.get(0).set("sub_adjustamt", detailAdjAmt.add(row.getBigDecimal("adjustamt")));
                isExitsEntry = true;
                break;
            }
            if (isExitsEntry) {
                continue;
            }
            DynamicObject newEntry = entrys.addNew();
            long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1)[0];
            newEntry.set("id", costAdjustEntryId);
            newEntry.set("seq", entrys.size());
            newEntry.set("storageorgunit_id", row.get("storageorgunit"));
            newEntry.set("material_id", row.get("material"));
            newEntry.set("assist_id", row.get("assist"));
            newEntry.set("lot", row.get("lot"));
            newEntry.set("baseunit_id", row.get("baseunit"));
            newEntry.set("warehouse_id", row.get("warehouse"));
            newEntry.set("location_id", row.get("location"));
            newEntry.set("invtype", row.get("invtype"));
            newEntry.set("invbilltype", row.get("billtypeid"));
            newEntry.set("invstatus", row.get("invstatus"));
            newEntry.set("ownertype", row.get("ownertype"));
            newEntry.set("owner_id", row.get("owner"));
            newEntry.set("project_id", row.get("project"));
            newEntry.set("calrange_id", row.get("calrange"));
            newEntry.set("caldimension_id", row.get("caldimensionid"));
            newEntry.set("accounttype", row.get("accounttype"));
            newEntry.set("adjustamt", row.get("adjustamt"));
            newEntry.set("diff_c", row.get("adjustamt"));
            newEntry.set("invbillid", row.get("id"));
            newEntry.set("invbillentryid", row.get("entryid"));
            newEntry.set("invbillnum", row.get("billno"));
            newEntry.set("invbizentityobject", "cal_costrecord");
            newEntry.set("inventryseq", row.get("seq"));
            newEntry.set("invbiztype", row.get("biztype"));
            newEntry.set("transtype", row.get("transtype"));
            newEntry.set("tracknumber", row.get("tracknumber"));
            newEntry.set("configuredcode", row.get("configuredcode"));
            newEntry.set("noupdatecalfields", row.get("noupdatecalfields"));
            DynamicObjectCollection detailEntrys = newEntry.getDynamicObjectCollection("subentryentity");
            DynamicObject newEntryDetail = detailEntrys.addNew();
            newEntryDetail.set("seq", detailEntrys.size());
            newEntryDetail.set("costelement_id", defualtElementIds[1]);
            newEntryDetail.set("costsubelement_id", defualtElementIds[0]);
            newEntryDetail.set("sub_currency_id", row.get("currencyid"));
            newEntryDetail.set("sub_adjustamt", (BigDecimal) row.get("adjustamt"));
            newEntryDetail.set("ddiff_c", (BigDecimal) row.get("adjustamt"));
        }
        Set<DynamicObject> adjustbils = new HashSet<>(16);
        Set<Object> pkIds = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> bill : adjustBills.entrySet()) {
            adjustbils.add(bill.getValue());
            pkIds.add(bill.getValue().getPkValue());
        }
        DataSet elementData = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory", "cad_elementdetail", "element as elementid,subelement as subelementid", null, null);
        Map<Long, Long> elementMap = new HashMap<>(16);
        for (Row row : elementData) {
            elementMap.put(row.getLong("subelementid"), row.getLong("elementid"));
        }
        // Pads entries with zero details before the save, then audits the saved bills by their
        // ids, in the same order as createAdjust.
        appendStdCostDiffBillElement(adjustbils, elementMap);
        SaveServiceHelper.save(adjustbils.toArray(new DynamicObject[0]));
        OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", pkIds.toArray());
    }

    /**
     * Returns three columns: the negated issue amount as adjustamt, and the issue row's source
     * entry id and bill id, which serve as keys in the later queries and joins.
     */
    private String getOmproordfields() {
        return "0-entry.ynzy_issueentry.ynzy_issueamount AS adjustamt,entry.ynzy_issueentry.ynzy_bizbillentryid AS omproorderentryid,entry.ynzy_issueentry.ynzy_bizbillid AS omproorderbillid";
    }

    /**
     * Returns the target cost record columns that both bill builders read, with cstype the
     * constant 'bd_supplier' on every row. accounttype decides the split in doTraceCost. The same
     * list serves as the group-by keys, so adjustamt is summed per distinct combination of these
     * values.
     */
    private String getCostRecordFields() {
        return "id,entry.id AS entryid,billno,entry.seq as seq,period.id as periodid,calorg.id as calorgid,costaccount.id as costaccountid,period.enddate as enddate,billtype.id as billtypeid,'bd_supplier' as cstype,entry.accounttype as accounttype,localcurrency.id as currencyid,adminorg.id as adminorg,supplier.id as supplier," +
                "storageorgunit.id as storageorgunit,entry.material as material,entry.assist as assist,entry.lot as lot,entry.baseunit as baseunit,entry.warehouse as warehouse,entry.location as location,entry.invtype as invtype,entry.invstatus as invstatus,entry.ownertype as ownertype,entry.owner as owner,entry.project project,entry.calrange as calrange,entry.caldimension as caldimensionid," +
                "biztype,transtype,entry.tracknumber as tracknumber,entry.configuredcode as configuredcode,entry.noupdatecalfields as noupdatecalfields";
    }

    /**
     * 字段数据类型转换
     */
    public static <T> DataSet changFiledDataType(DataSet dataSet, String filedName, Class<T> clazz) {
        // Drops the field from the select list and appends a cast expression under the same alias,
        // which moves the column to the end of the row. For example, fields a, x, b with x cast to
        // Long give the select "a, b, cast(x as Long)as x". Only the class's simple name goes into
        // the cast.
        dataSet = dataSet.select(arraysToString(addFileds(
                        (removeFiled(dataSet.getRowMeta().getFieldNames(), filedName)), ("cast(" + filedName + " as " + clazz.getSimpleName() + ")as " + filedName + ""))));
        return dataSet;
    }

    /**
     * 从数组, 获 字符串【去中括号 】
     */
    public static String arraysToString(String[] sourceFileds) {
        // Arrays.toString gives "[a, b]"; cutting the first and last characters leaves "a, b", a
        // comma-separated select list. An empty array gives "".
        String arrayS = Arrays.toString(sourceFileds);
        return arrayS.substring(1, arrayS.length() - 1);
    }


    /**
     * 增加字段
     */
    public static String[] addFileds(String[] source, String... addFiled) {
        // changFiledDataType relies on this returning the source names followed by the added ones.
        return (String[]) ArrayUtils.addAll(source, addFiled);
    }


    /**
     * @param source         源字段信息
     * @param removeFileds   过滤的内容
     */
    public static String[] removeFiled(String[] source, String... removeFileds) {
        // Removes every occurrence of each listed name and keeps the rest in their original order.
        // Names that are not present are ignored.
        Set<String> removeFiledSet = new HashSet<>(removeFileds.length);
        for (String removeFiled : removeFileds) {
            removeFiledSet.add(removeFiled);
        }
        List<String> fileds = new ArrayList<>(source.length);
        for (String string : source) {
            if (!removeFiledSet.contains(string)) {
                fileds.add(string);
            }
        }
        return fileds.toArray(new String[fileds.size()]);
    }

    /**
     * 追加标准成本差异单的核算要素明细
     */
    private void appendStdCostDiffBillElement(Set<DynamicObject> adjBills, Map<Long, Long> elementMap) {
        // For each entry of each bill, adds a zero-amount detail in the bill's currency for every
        // sub-element key in elementMap that is not among the values read from the entry's detail
        // costsubelement fields. Existing detail amounts stay as they are, and seq continues from
        // the current detail count.
        if (adjBills == null || adjBills.isEmpty()) {
            return;
        }
        for (DynamicObject bill : adjBills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys.isEmpty()) {
                continue;
            }
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
                Set<Long> subelements = new HashSet<>(16);
                for (DynamicObject detail : details) {
                    subelements.add(detail.getLong("costsubelement"));
                }
                logger.info("OutsourcedCostTraceableServiceImpl appendStdCostDiffBillElement：subelements=" + subelements);
                for (Map.Entry<Long, Long> element : elementMap.entrySet()) {
                    if (!subelements.contains(element.getKey())) {
                        DynamicObject detail = details.addNew();
                        detail.set("seq", details.size());
                        detail.set("costelement_id", element.getValue());
                        detail.set("costsubelement_id", element.getKey());
                        detail.set("sub_currency_id", bill.get("currency_id"));
                        detail.set("sub_adjustamt", BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    /**
     * 追加核算要素明细
     */
    private void appendElement(Set<DynamicObject> adjBills, Map<Long, Long> elementMap) {
        // Applies the same padding to cost adjustment bills, using the costelement, costsubelement
        // and sub_currency field names that createAdjust sets. An entry whose only detail holds
        // the default sub-element gains one zero detail for each other sub-element in elementMap.
        if (adjBills == null || adjBills.isEmpty()) {
            return;
        }
        for (DynamicObject bill : adjBills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys.isEmpty()) {
                continue;
            }
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
                Set<Long> subelements = new HashSet<>(16);
                for (DynamicObject detail : details) {
                    subelements.add(detail.getLong("costsubelement"));
                }
                for (Map.Entry<Long, Long> element : elementMap.entrySet()) {
                    if (!subelements.contains(element.getKey())) {
                        DynamicObject detail = details.addNew();
                        detail.set("seq", details.size());
                        detail.set("costelement", element.getValue());
                        detail.set("costsubelement", element.getKey());
                        detail.set("sub_currency", bill.get("currency_id"));
                        detail.set("sub_adjustamt", BigDecimal.ZERO);
                    }
                }
            }
        }
    }
}
