/*
 * Writes voucher details back to cost records and cost adjustment bills after a voucher built from
 * payable bills is generated (operation "1" or "7"), deleted ("2") or changed in any other way. A
 * call to batchFiApWriteBack stores its inputs in instance fields, splits the payable bills by
 * their written-off flag and resolves each voucher to cost record ids along two routes through
 * ap_verifyrecord. After each route, doWriteBack builds the update data from those ids and applies
 * it in chunked transactions. It updates cost records, saves tracker rows and cal_voucher rows,
 * and then updates the linked adjustment bills. The helpers read the fields rather than
 * parameters, and every batch call overwrites them.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 财务应付单生成、删除或修改凭证时，反写核算成本记录和成本调整单的凭证信息
 */
public class FiApVoucherWriteBack {

    /**
     * Used for the rollback error log and for the timing and volume messages of each write-back.
     */
    private static final Log logger = LogFactory.getLog(FiApVoucherWriteBack.class);

    /**
     * 操作类型：1=生成凭证，2=删除凭证
     */
    private String voucherOperationValue;

    /**
     * 凭证ID与应付单ID映射
     */
    private Map<Long, Set<Long>> voucherBillMap;

    /**
     * 已收集的成本核算记录ID集合
     */
    private Set<Long> recordAllIdSet = new HashSet<>(16);

    /**
     * 凭证ID与凭证号映射
     */
    private Map<Long, String> voucherNumMap;

    /**
     * 数据库已存在的凭证类型唯一串记录
     */
    private Set<String> hasDapVouTypeIdStrs = new HashSet<>(16);

    /**
     * 适用于单条凭证反写的方法，内部调用batchFiApWriteBack方法。
     *
     * @param voucherOperationValue 操作类型
     * @param ids                   对应的源单据id
     * @param voucherid             凭证id
     * @param voucherNumber         凭证号
     */
    public void fiApWriteBack(String voucherOperationValue, Set<Long> ids, long voucherid, String voucherNumber) {
        // The single voucher becomes one-entry maps under the same key, so collectUpdateData can
        // look up its number by the id it iterates on.
        Map<Long, Set<Long>> voucherBillMap = new HashMap<>(8);
        voucherBillMap.put(voucherid, ids);

        Map<Long, String> voucherNumMap = new HashMap<>(8);
        voucherNumMap.put(voucherid, voucherNumber);

        batchFiApWriteBack(voucherOperationValue, voucherBillMap, voucherNumMap);
    }

    /**
     * 批量反写方法
     *
     * @param voucherOperationValue 操作类型：1-生成凭证，2-删除凭证
     * @param voucherBillMap        凭证ID与应付单ID映射
     * @param voucherNumMap         凭证ID与凭证号映射
     */
    public void batchFiApWriteBack(String voucherOperationValue, Map<Long, Set<Long>> voucherBillMap,
                                   Map<Long, String> voucherNumMap) {
        // 使用独立事务，出错时回滚
        try (TXHandle tx = TX.requiresNew()) {
            // The body runs inside the requiresNew handle, so the rollback flag set below applies
            // to that handle when the try-with-resources closes it.
            try {
                doBatchFiApWriteBack(voucherOperationValue, voucherBillMap, voucherNumMap);
            } catch (Throwable ex) {
                // The rollback is marked before the handle closes, so the failed batch is not
                // committed; the exception is then logged and rethrown to the caller.
                tx.markRollback();
                logger.error("FiApVoucherWriteBack-batchFiApWriteBack", ex);
                throw ex;
            }
        }
    }

    /**
     * Runs both resolution routes in a fixed order, un-written-off bills first and written-off
     * bills second. Each route replaces recordAllIdSet, so each doWriteBack must run before the
     * next route's getter.
     */
    private void doBatchFiApWriteBack(String voucherOperationValue, Map<Long, Set<Long>> voucherBillMap,
                                      Map<Long, String> voucherNumMap) {
        // The start time feeds the closing log, so the reported time covers queries and writes for
        // both routes.
        long startTime = TimeServiceHelper.now().getTime();
        // These must be set before getDbDapVouTypeIdStrSet, which reads voucherBillMap and
        // voucherOperationValue from the fields.
        this.voucherNumMap = voucherNumMap;
        this.voucherBillMap = voucherBillMap;
        this.voucherOperationValue = voucherOperationValue;
        // From here on "7" takes exactly the "1" path, because every later branch tests only for
        // "1" and "2".
        if ("7".equals(this.voucherOperationValue)) {
            this.voucherOperationValue = "1";
        }
        // 查询数据库已存在的凭证追踪记录
        hasDapVouTypeIdStrs = getDbDapVouTypeIdStrSet();

        // A bill listed under several vouchers is queried only once. The per-voucher grouping is
        // restored later from voucherBillMap.
        Set<Long> srcApBillIdSet = new HashSet<>(16);
        // 凭证下所有的应付单id
        for (Set<Long> set : this.voucherBillMap.values()) {
            // With an empty voucherBillMap both sets stay empty and both routes return empty maps,
            // so doWriteBack only logs that there is no data.
            srcApBillIdSet.addAll(set);
        }

        // 区分已核销，未核销应付单
        Set<Long> apBillIds = new HashSet<>(16);
        // The split sends each bill down exactly one route. A bill id that ap_finapbill does not
        // return lands in neither set and is ignored.
        Set<Long> chargeOffedApBillIds = new HashSet<>(16);
        splitApBillIds(srcApBillIdSet, apBillIds, chargeOffedApBillIds);

        // 查询【未被核销过】的应付单关联的核算成本记录
        Map<Long, Set<Long>> notChargeOffVouIdCostRecIdsMap = this.getNotChargeOffVouIdCostRecIdsMap(apBillIds);
        // The un-written-off route must write back before the next getter runs, because that
        // getter overwrites this.recordAllIdSet.
        doWriteBack(notChargeOffVouIdCostRecIdsMap);

        // 查询【被核销过】的应付单关联的核算成本记录
        Map<Long, Set<Long>> chargeOffVouIdCostRecIdsMap = this.getChargeOffVouIdCostRecIdsMap(chargeOffedApBillIds);
        // The written-off route reuses doWriteBack unchanged. Only the cost record ids differ, and
        // they are found with ischargeoff = true.
        doWriteBack(chargeOffVouIdCostRecIdsMap);

        // Logged after both routes, so the time includes the database writes and not only data
        // preparation.
        logger.info("fiApWriteBack-准备数据耗时：" + (TimeServiceHelper.now().getTime() - startTime) + "ms");
    }

    /**
     * Fills the two output sets in place from the iswrittenoff flag of each ap_finapbill row.
     */
    private void splitApBillIds(Set<Long> srcApBillIdSet, Set<Long> apBillIds, Set<Long> chargeOffedApBillIds) {
        QFilter billIdF = new QFilter("id", "in", srcApBillIdSet);
        DataSet apBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ap_finapbill", "id,iswrittenoff",
                new QFilter[]{billIdF}, null);
        for (Row row : apBillDs) {
            Long billId = row.getLong("id");
            // A true flag routes the bill to getChargeOffVouIdCostRecIdsMap; any other value
            // routes it to getNotChargeOffVouIdCostRecIdsMap.
            if (row.getBoolean("iswrittenoff")) {
                // 被核销过
                chargeOffedApBillIds.add(billId);
            } else {
                apBillIds.add(billId);
            }
        }
    }

    /**
     * Resolves written-off bills in three hops. First, the other payable bill each one was written
     * off against. Second, that bill's verify records against purchase inbound bills. Third, the
     * cost records tied to those records with ischargeoff = true. Example: bill A is paired with
     * bill B in a payable-to-payable record. B has record R2 against purchase bill P, and cost
     * record C has writeoffid R2 and bizbillid P. This gives A->{B}, B->{R2}, R2->{C}, and for the
     * voucher holding A, {C}.
     */
    private Map<Long, Set<Long>> getChargeOffVouIdCostRecIdsMap(Set<Long> apBillIdSet) {
        Map<Long, Set<Long>> vouIdCostRecIdsMap = new HashMap<>(16);
        // Returning before this.recordAllIdSet is set leaves the field as the first route left it.
        // That is harmless because doWriteBack stops at once on an empty map.
        if (apBillIdSet.isEmpty()) {
            return vouIdCostRecIdsMap;
        }
        // 应付单id -> 用于核销的应付单id
        Map<Long, Set<Long>> chargeOffApBillIdsMap = getChargeOffApBillIds(apBillIdSet);
        // The counterpart bills of all written-off bills are merged, so the next query runs once
        // for the whole batch.
        Set<Long> allChargeOffedApIds = new HashSet<>(16);
        for (Set<Long> chargeOffedApIds : chargeOffApBillIdsMap.values()) {
            allChargeOffedApIds.addAll(chargeOffedApIds);
        }
        // 查询被核销的应付单被核销的记录id
        Set<Long> purBillIds = new HashSet<>(16);
        // purBillIds is an output parameter. The purchase bill ids collected here narrow the cost
        // record query by bizbillid.
        Map<Long, Set<Long>> chargeOffedApIdWfRecIds = getChargeOffedApIdWfRecIdsMap(allChargeOffedApIds, purBillIds);
        Set<Long> allChargeOffedRecIds = new HashSet<>(16);
        for (Set<Long> wfRecIds : chargeOffedApIdWfRecIds.values()) {
            allChargeOffedRecIds.addAll(wfRecIds);
        }
        // 被核销的成本记录id对应的反写成本记录idset
        Map<Long, Set<Long>> wfRecIdCostRecIdsMap = new HashMap<>(16);
        // The flag true restricts this route to charge-off cost records. The other route passes
        // false, so a record is never picked up by both.
        Set<Long> recordAllIdSet = getCostRecIdsAndWfRecMap(allChargeOffedRecIds, purBillIds, wfRecIdCostRecIdsMap, true);
        // doWriteBack, getVouAdjIdsMap and getVouIdCostRecInfoMap read the field, so it must hold
        // this route's ids before doWriteBack runs.
        this.recordAllIdSet = recordAllIdSet;
        // The map and the returned id set are filled from the same rows, so an empty map means no
        // cost record was found.
        if (wfRecIdCostRecIdsMap.isEmpty()) {
            return vouIdCostRecIdsMap;
        }
        // 应付单id -> 用于核销的成本记录id
        Map<Long, Set<Long>> apBillIdWfRecIdsMap = getChargeOffApIdRecIdsMap(chargeOffApBillIdsMap, chargeOffedApIdWfRecIds);

        // This regroups the cost record ids under each voucher id through its bills, using the
        // bill-to-record map built just above.
        vouIdCostRecIdsMap = getVouIdCostRecIdMap(apBillIdWfRecIdsMap, wfRecIdCostRecIdsMap);
        return vouIdCostRecIdsMap;
    }

    /**
     * 获取应付单id -> 用于核销的成本记录id
     */
    private Map<Long, Set<Long>> getChargeOffApIdRecIdsMap(Map<Long, Set<Long>> chargeOffApBillIdsMap,
                                                           Map<Long, Set<Long>> chargeOffedApIdWfRecIds) {
        // Chains two maps: written-off bill -> counterpart bills -> their verify record ids.
        // Example: {A->{B}} and {B->{R2,R3}} give {A->{R2,R3}}.
        Map<Long, Set<Long>> apBillIdWfRecIdsMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : chargeOffApBillIdsMap.entrySet()) {
            Long chargeOffApId = entry.getKey();
            Set<Long> chargeOffedApIds = entry.getValue();
            // Every written-off bill gets a key, even if its set stays empty; an empty set adds
            // nothing in getVouIdCostRecIdMap.
            Set<Long> wfRecIds = apBillIdWfRecIdsMap.computeIfAbsent(chargeOffApId, k -> new HashSet<>(16));
            for (Long chargeOffedApId : chargeOffedApIds) {
                Set<Long> chargeOffedWfRecIds = chargeOffedApIdWfRecIds.get(chargeOffedApId);
                // A counterpart bill with no written-off purchase verify record contributes
                // nothing.
                if (chargeOffedWfRecIds == null || chargeOffedWfRecIds.isEmpty()) {
                    continue;
                }
                wfRecIds.addAll(chargeOffedWfRecIds);
            }
        }
        return apBillIdWfRecIdsMap;
    }

    /**
     * Maps each counterpart payable bill to the verify record ids in which it was written off
     * against a purchase inbound bill. The main bills of those records are collected into
     * purBillIds.
     */
    private Map<Long, Set<Long>> getChargeOffedApIdWfRecIdsMap(Set<Long> allChargeOffedApIds, Set<Long> purBillIds) {
        Map<Long, Set<Long>> chargeOffedApIdWfRecIds = new HashMap<>(16);
        QFilter chargeOffAssBillIdF = new QFilter("entry.e_billid", "in", allChargeOffedApIds);
        QFilter mainBillTypeF = new QFilter("billtype", "=", "im_purinbill");
        QFilter chargeOffassBillTypeF = new QFilter("entry.e_billtype", "=", "ap_finapbill");
        QFilter chargeOffedF = new QFilter("entry.e_hadwrittenoff", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{chargeOffAssBillIdF, mainBillTypeF, chargeOffassBillTypeF, chargeOffedF};
        // The rows come per entry, so one verify record can appear several times; the sets absorb
        // the duplicates.
        DataSet chargeOffDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ap_verifyrecord", "id,billid,entry.e_billid as e_billid", filters, null);
        for (Row row : chargeOffDs) {
            Set<Long> chargeOffedWfRecIds = chargeOffedApIdWfRecIds.computeIfAbsent(row.getLong("e_billid"),
                    k -> new HashSet<>(16));
            chargeOffedWfRecIds.add(row.getLong("id"));
            // billid is the main bill of the record, which the filters restrict to im_purinbill.
            purBillIds.add(row.getLong("billid"));
        }
        return chargeOffedApIdWfRecIds;
    }

    /**
     * Finds payable-to-payable verify records where a caller's bill is on the entry side. It maps
     * that bill (e_billid) to the main payable bill (billid) it was written off against.
     */
    private Map<Long, Set<Long>> getChargeOffApBillIds(Set<Long> apBillIdSet) {
        Map<Long, Set<Long>> chargeOffApBillIdsMap = new HashMap<>(16);
        QFilter assBillIdF = new QFilter("entry.e_billid", "in", apBillIdSet);
        QFilter billTypeF = new QFilter("billtype", "=", "ap_finapbill");
        QFilter assBillTypeF = new QFilter("entry.e_billtype", "=", "ap_finapbill");
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ap_verifyrecord", "billid,entry.e_billid as e_billid",
                new QFilter[]{assBillIdF, billTypeF, assBillTypeF}, null);
        for (Row row : billDs) {
            Set<Long> chargeOffedApIds = chargeOffApBillIdsMap.computeIfAbsent(row.getLong("e_billid"),
                    k -> new HashSet<>(16));
            // One bill can be paired with several main bills, so the value is a set.
            chargeOffedApIds.add(row.getLong("billid"));
        }
        return chargeOffApBillIdsMap;
    }

    /**
     * Resolves un-written-off bills through every verify record that lists the bill on its entry
     * side, with no bill type filter. It then finds cost records whose entry writeoffid is one of
     * those records, whose bizbillid is one of their main bills and whose ischargeoff is false.
     */
    private Map<Long, Set<Long>> getNotChargeOffVouIdCostRecIdsMap(Set<Long> apBillIdSet) {
        Map<Long, Set<Long>> vouIdCostRecIdsMap = new HashMap<>(16);
        if (apBillIdSet.isEmpty()) {
            return vouIdCostRecIdsMap;
        }
        Map<Long, Set<Long>> apBillIdWfRecIdsMap = new HashMap<>(16);
        Set<Long> writeOffAllIdSet = new HashSet<>(16);
        Set<Long> mainBillIdSet = new HashSet<>(16);
        getWriteOffIdAndPurInIds(apBillIdSet, apBillIdWfRecIdsMap, writeOffAllIdSet, mainBillIdSet);
        // 核销单为空
        if (writeOffAllIdSet.isEmpty()) {
            return vouIdCostRecIdsMap;
        }
        // The write-off id count is only a capacity hint; the map may end up holding fewer keys.
        Map<Long, Set<Long>> wfRecIdCostRecIdsMap = new HashMap<>(writeOffAllIdSet.size());
        Set<Long> recordAllIdSet = getCostRecIdsAndWfRecMap(writeOffAllIdSet, mainBillIdSet, wfRecIdCostRecIdsMap, false);
        // This sets this.recordAllIdSet for the coming doWriteBack; the written-off route replaces
        // it afterwards.
        this.recordAllIdSet = recordAllIdSet;
        // 核销单反写成本核算记录不存在，直接返回
        if (wfRecIdCostRecIdsMap.isEmpty()) {
            return vouIdCostRecIdsMap;
        }
        // Each voucher gets the union of cost records reached through all its bills, and an empty
        // set when none match.
        vouIdCostRecIdsMap = getVouIdCostRecIdMap(apBillIdWfRecIdsMap, wfRecIdCostRecIdsMap);
        return vouIdCostRecIdsMap;
    }

    /**
     * Applies one route's result. It loads vouchers, maps cost records to adjustment bills,
     * gathers update rows, tracker rows and cal_voucher rows, writes the cost record changes, and
     * then writes the adjustment bill changes with trackers enabled.
     */
    private void doWriteBack(Map<Long, Set<Long>> vouIdCostRecIdsMap) {
        if (vouIdCostRecIdsMap.isEmpty()) {
            logger.info("fiApWriteBack-doWriteBack-数据为空");
            return;
        }
        // The elapsed time in the closing log covers only this route's write-back.
        Long startTime = TimeServiceHelper.now().getTime();
        logger.info("fiApWriteBack-doWriteBack- start");
        // For operation "2" this map is empty, so no branch below that runs for deletion reads a
        // voucher from it.
        Map<Long, DynamicObject> voucherIdVouInfoDycMap = getVouIdVouInfoMap();
        // 凭证id -> 成本调整单id
        Map<Long, Set<Long>> voucherAdjustBillIdsMap = getVouAdjIdsMap(vouIdCostRecIdsMap);
        // 存储需要添加的追踪单据数据
        Set<DynamicObject> needAddDapTrackSet = new HashSet<>(voucherBillMap.size());
        // 需要新增的成本核算凭证
        Set<DynamicObject> needAddCalVoucherSet = new HashSet<>(voucherBillMap.size());
        // 更新核算成本记录的参数
        List<Object[]> updateCostRecParamList = new ArrayList<>(recordAllIdSet.size());
        // The count covers every cost record this route found, not only the ones grouped under one
        // voucher.
        int costRecordSize = recordAllIdSet.size();
        // The returned label is empty for any operation other than "1" and "2", so such runs log a
        // blank operation name.
        String voucherOperation = getVoucherOperationName();
        // voucherNumMap must hold at least one entry, or next() throws. Only the first voucher's
        // id appears in the logs, even in a batch.
        Map.Entry<Long, String> firstVoucher = voucherNumMap.entrySet().iterator().next();
        logger.info("fiApWriteBack-开始" + voucherOperation + "反写，凭证id为" + firstVoucher.getKey() + "," + "核算成本记录单量为"
                + costRecordSize + "条：");
        // The three collections are filled in place. The returned set holds deletion targets and
        // is filled only for operation "2".
        Set<Long> needDelVouIds = collectUpdateData(vouIdCostRecIdsMap, voucherIdVouInfoDycMap, needAddDapTrackSet,
                needAddCalVoucherSet, updateCostRecParamList);

        // 更新核算成本记录数据
        updateCostRec2Db(needDelVouIds, needAddDapTrackSet, needAddCalVoucherSet, updateCostRecParamList);
        // isAddDap is true here, so in generate mode tracker rows for the adjustment bills are
        // saved too.
        batchCostAdjustWriteBack(voucherAdjustBillIdsMap, voucherIdVouInfoDycMap, true);
        logger.info("fiApWriteBack-结束" + voucherOperation + "反写，凭证id为" + firstVoucher.getKey() + "，单量为"
                + costRecordSize + "条，耗时：" + (TimeServiceHelper.now().getTime() - startTime) + "ms");
    }

    /**
     * Fills the given writeoffid -> cost record ids map and returns all matched record ids. The
     * rows come per entry, so one cost record with two entries (writeoffid R1 and R2) appears
     * under both keys, while the returned set holds it once.
     */
    private Set<Long> getCostRecIdsAndWfRecMap(Set<Long> writeOffAllIdSet, Set<Long> mainBillIdSet,
                                               Map<Long, Set<Long>> writeOffIdCostRecIdMap, boolean isChargeOffed) {
        Set<Long> recordAllIdSet = new HashSet<>(writeOffAllIdSet.size());
        QFilter q = new QFilter("entry.writeoffid", "in", writeOffAllIdSet);
        // The record must also belong to one of the verify records' main bills and carry the
        // requested charge-off flag.
        q.and("dischargetype", "in", new String[]{"A", "B"});
        q.and("bizbillid", "in", mainBillIdSet);
        q.and("ischargeoff", "=", Boolean.valueOf(isChargeOffed));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,entry.writeoffid", new QFilter[]{q}, null)) {
            for (Row row : dataSet) {
                recordAllIdSet.add(row.getLong("id"));
                Set<Long> records = writeOffIdCostRecIdMap.get(row.getLong("entry.writeoffid"));
                // A new set is created for the first cost record seen under each writeoffid.
                if (records == null) {
                    records = new HashSet<>(16);
                    writeOffIdCostRecIdMap.put(row.getLong("entry.writeoffid"), records);
                }
                records.add(row.getLong("id"));
            }
        }
        return recordAllIdSet;
    }

    /**
     * Writes the collected changes for the current operation. Each chunk from CommonUtils runs in
     * its own requiresNew transaction, so chunks are written independently of one another.
     */
    private void updateCostRec2Db(Set<Long> delVouchers,
                                  Set<DynamicObject> dapTrackSet,
                                  Set<DynamicObject> calVoucherSet,
                                  List<Object[]> paramList) {
        if ("1".equals(voucherOperationValue)) {
            // 生成凭证，保存追踪单据、成本核算凭证，更新核算成本记录关联信息
            if (!paramList.isEmpty()) {
                List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
                for (List<Object[]> list : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        // The bind order (voucher number, voucher id, record id) matches the
                        // arrays built in collectUpdateData.
                        String updateSql = "update t_cal_calcostrecord set fisfivoucher = '1',ffivouchernum = ?,ffivoucherid = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
            // The tracker rows were already checked against hasDapVouTypeIdStrs, so only pairs
            // missing at batch start are saved.
            if (!dapTrackSet.isEmpty()) {
                List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(dapTrackSet);
                for (Set<DynamicObject> set : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
                    }
                }
            }
            // The cal_voucher rows were already checked against existing voucherid_costrecordid
            // keys in getCalVouchers.
            if (!calVoucherSet.isEmpty()) {
                List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(calVoucherSet);
                for (Set<DynamicObject> set : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
                    }
                }
            }
            // In generate mode the whole route's record set is passed, and
            // writeBackIsVoucherSelect may redirect each id to its ancestor record.
            if (!recordAllIdSet.isEmpty()) {
                // 更新核算成本记录是否被生成凭证挑选过
                List<Set<Long>> splitList = CommonUtils.getSplitList(recordAllIdSet);
                for (Set<Long> set : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        writeBackIsVoucherSelect(set);
                    }
                }
            }
        } else if ("2".equals(voucherOperationValue)) {
            // 删除凭证，删除成本核算凭证，并更新核算成本记录是否生成凭证=否
            if (!delVouchers.isEmpty()) {
                // Deletion is done per voucher id. It removes every cal_voucher row of those
                // vouchers, not only the rows of this route's records.
                List<Set<Long>> splitList = CommonUtils.getSplitList(delVouchers);
                for (Set<Long> set : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        delCalVouchers(set);
                    }
                }
            }
            // The ids are joined straight into an IN list. They come from Long sets, so the list
            // holds only numbers.
            if (!recordAllIdSet.isEmpty()) {
                List<Set<Long>> splitList = CommonUtils.getSplitList(recordAllIdSet);
                for (Set<Long> set : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        // 更新核算成本记录是否生成凭证
                        DB.execute(DBRoute.of("cal"),
                                "update t_cal_calcostrecord set fisfivoucher = '0',ffivouchernum = ' ',ffivoucherid = 0 where fid in ("
                                        + StringUtils.join(set.toArray(), ',') + ")");
                        // This must follow the update above in the same chunk, because it reads
                        // isfivoucher and must see these records as already cleared.
                        writeBackIsVoucherUncheck(set);
                    }
                }
            }
        } else {
            // 其他操作，更新核算成本记录的凭证号
            if (!paramList.isEmpty()) {
                // Other operations change only the voucher number. The arrays are (number, record
                // id), built in collectUpdateData from voucherNumMap.
                List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
                for (List<Object[]> list : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        String updateSql = "update t_cal_calcostrecord set ffivouchernum = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
        }
    }

    /**
     * Walks voucherBillMap rather than the route map, so a voucher without cost records in this
     * route is skipped and adds nothing. Generate mode adds update rows, trackers and cal_voucher
     * rows; delete mode only collects voucher ids; any other mode adds number updates.
     */
    private Set<Long> collectUpdateData(Map<Long, Set<Long>> voucherRecordIdsMap,
                                        Map<Long, DynamicObject> voucherMap,
                                        Set<DynamicObject> dapTrackSet,
                                        Set<DynamicObject> calVoucherSet,
                                        List<Object[]> paramList) {
        Set<Long> delVouchers = new HashSet<>(voucherBillMap.size());
        Map<Long, Set<DynamicObject>> voucherRecordInfosMap = getVouIdCostRecInfoMap(voucherRecordIdsMap);
        // These keys stop a second cal_voucher row from being created for a voucher and cost
        // record pair that already exists.
        Set<String> hasVoucherSet = getDbVouRecIdStrSet();
        for (Map.Entry<Long, Set<Long>> entry : voucherBillMap.entrySet()) {
            Long voucherid = entry.getKey();
            String voucherNumber = voucherNumMap.get(voucherid);
            Set<Long> recordIdSet = voucherRecordIdsMap.get(voucherid);
            Set<DynamicObject> costRecords = voucherRecordInfosMap.get(voucherid);
            if (recordIdSet == null || recordIdSet.isEmpty()) {
                continue;
            }
            // Only "1" needs the loaded voucher, because the rows take their number and id from it
            // and not from voucherNumMap.
            if ("1".equals(voucherOperationValue)) {
                DynamicObject voucher = voucherMap.get(voucherid);
                for (Long recordId : recordIdSet) {
                    paramList.add(new Object[]{voucher.get("billno"), voucher.getPkValue(), recordId});
                }
                // The trackers for cost records use billType cal_costrecord_subentity, which is
                // one of the four types queried in getDbDapVouTypeIdStrSet.
                dapTrackSet.addAll(getDapTracks("cal_costrecord_subentity", voucher, recordIdSet));
                // getCalVouchers uses the two literals as vouchersource and vouchertype of each
                // new row.
                calVoucherSet.addAll(getCalVouchers(costRecords, hasVoucherSet, voucher, "C", "A"));
            } else if ("2".equals(voucherOperationValue)) {
                // 删除凭证
                delVouchers.add(voucherid);
            } else {
                for (Long recordId : recordIdSet) {
                    paramList.add(new Object[]{voucherNumber, recordId});
                }
            }
        }
        return delVouchers;
    }

    /**
     * Keys are the voucher id, bill type and source bill id joined with no separator. Example:
     * voucher 10, type cal_costrecord_subentity, bill 5 give "10cal_costrecord_subentity5".
     * Deletion creates no trackers, so it skips the query.
     */
    private Set<String> getDbDapVouTypeIdStrSet() {
        Set<String> hasDapVouTypeIdStrs = new HashSet<>(16);
        if ("2".equals(voucherOperationValue)) {
            return hasDapVouTypeIdStrs;
        }
        QFilter vouIdF = new QFilter("voucherid", "in", voucherBillMap.keySet());
        QFilter billTypeF = new QFilter("billType", "in",
                new String[]{"cal_costrecord_subentity", "cal_costrecord",
                        "cal_costadjust_subentity", "cal_costadjustbill"});
        // This runs once per batch, before either route, so trackers saved by the first route are
        // not in this set when the second route runs.
        DataSet hasDapDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ai_daptracker", "voucherid,billType,sourcebillid",
                new QFilter[]{vouIdF, billTypeF}, null);
        for (Row row : hasDapDs) {
            Long vouId = row.getLong("voucherid");
            String billType = row.getString("billType");
            Long billId = row.getLong("sourcebillid");
            String VouTypeIdStr = vouId + billType + billId;
            hasDapVouTypeIdStrs.add(VouTypeIdStr);
        }
        return hasDapVouTypeIdStrs;
    }

    /**
     * Returns a localized label for "1" or "2" and an empty string for anything else. It is used
     * only in log text.
     */
    private String getVoucherOperationName() {
        String voucherOperation = "";
        if ("1".equals(voucherOperationValue)) {
            voucherOperation = ResManager.loadKDString("生成凭证", "VoucherWriteBackServiceImpl_1", "fi-cal-mservice", new Object[0]);
        } else if ("2".equals(voucherOperationValue)) {
            voucherOperation = ResManager.loadKDString("删除凭证", "VoucherWriteBackServiceImpl_2", "fi-cal-mservice", new Object[0]);
        }
        return voucherOperation;
    }

    /**
     * Every voucher key gets a set of adjustment bill ids, possibly empty. A cost record maps to a
     * single adjustment bill id here: when several rows name the same invbillid, the last one read
     * wins.
     */
    private Map<Long, Set<Long>> getVouAdjIdsMap(Map<Long, Set<Long>> voucherRecordIdsMap) {
        Map<Long, Set<Long>> voucherAdjustBillIdsMap = new HashMap<>(voucherRecordIdsMap.size());
        Map<Long, Long> recordAdjustIdMap = new HashMap<>(recordAllIdSet.size());
        // The lookup uses the route's full record set once, and the ids are then regrouped per
        // voucher below.
        QFilter q = new QFilter("entryentity.invbillid", "in", recordAllIdSet);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                "id,entryentity.invbillid", new QFilter[]{q}, null)) {
            for (Row row : dataSet) {
                recordAdjustIdMap.put(row.getLong("entryentity.invbillid"), row.getLong("id"));
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : voucherRecordIdsMap.entrySet()) {
            Set<Long> costRecordIds = entry.getValue();
            Set<Long> costAdjustIds = new HashSet<>(costRecordIds.size());
            for (Long costRecordId : costRecordIds) {
                Long costAdjustId = recordAdjustIdMap.get(costRecordId);
                if (costAdjustId != null) {
                    costAdjustIds.add(costAdjustId);
                }
            }
            // Empty sets are kept, so batchCostAdjustWriteBack sees every voucher and skips the
            // empty ones itself.
            voucherAdjustBillIdsMap.put(entry.getKey(), costAdjustIds);
        }
        return voucherAdjustBillIdsMap;
    }

    /**
     * Keys are the voucher id and cost record id joined by an underscore, for example "10_5".
     * getCalVouchers builds its keys the same way.
     */
    private Set<String> getDbVouRecIdStrSet() {
        Set<String> hasVoucherSet = new HashSet<>(16);
        QFilter q = new QFilter("voucherid", "in", voucherBillMap.keySet());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher",
                "voucherid,vouchertype,id,costrecordid", new QFilter[]{q}, null)) {
            for (Row row : dataSet) {
                String key = String.valueOf(row.getLong("voucherid")) + "_" + String.valueOf(row.getLong("costrecordid"));
                hasVoucherSet.add(key);
            }
        }
        return hasVoucherSet;
    }

    /**
     * Loads the voucher fields that later steps use: billno, org, booktype, createtime and the
     * period year and number. An id missing from gl_voucher simply has no entry in the map.
     */
    private Map<Long, DynamicObject> getVouIdVouInfoMap() {
        Map<Long, DynamicObject> voucherMap = new HashMap<>(voucherBillMap.size());
        // 删除凭证不需要
        if (!"2".equals(voucherOperationValue)) {
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher",
                    "id,billno,org,booktype,bizdate,bookeddate,createtime,vouchertype,period.periodyear,period.periodnumber",
                    new QFilter("id", "in", voucherBillMap.keySet()).toArray());
            for (DynamicObject voucher : vouchers) {
                voucherMap.put(voucher.getLong("id"), voucher);
            }
        }
        return voucherMap;
    }

    /**
     * Regroups the loaded cost record rows per voucher. An id that the query does not return is
     * dropped from the voucher's set without error.
     */
    private Map<Long, Set<DynamicObject>> getVouIdCostRecInfoMap(Map<Long, Set<Long>> voucherRecordIdsMap) {
        Map<Long, Set<DynamicObject>> voucherRecordInfosMap = new HashMap<>(16);
        Map<Long, DynamicObject> costRecordMap = new HashMap<>(32);
        DynamicObjectCollection allCostRecords = QueryServiceHelper.query("cal_costrecord", "id,vouchertype,bizentityobject,calorg,costaccount,dischargetype",
                new QFilter[]{new QFilter("id", "in", recordAllIdSet)});
        for (DynamicObject info : allCostRecords) {
            costRecordMap.put(info.getLong("id"), info);
        }
        for (Map.Entry<Long, Set<Long>> entry : voucherRecordIdsMap.entrySet()) {
            Long voucherId = entry.getKey();
            Set<Long> billIds = entry.getValue();
            Set<DynamicObject> billSet = new HashSet<>(billIds.size());
            for (Long id : billIds) {
                DynamicObject billInfo = costRecordMap.get(id);
                if (billInfo != null) {
                    billSet.add(billInfo);
                }
            }
            voucherRecordInfosMap.put(voucherId, billSet);
        }
        return voucherRecordInfosMap;
    }

    /**
     * 该方法是传进来所要反写的应付单id及其对应的核销单id，核销单对应的对象包含多个结算核算成本记录
     * 去查出所有的核算成本记录，然后根据原始的应付单id和对应核销单id写进每个凭证单对应的核算成本记录
     */
    private Map<Long, Set<Long>> getVouIdCostRecIdMap(Map<Long, Set<Long>> apBillWriteRecordMap, Map<Long, Set<Long>> writeOffRecordMap) {
        // Every voucher from voucherBillMap gets a set, empty when none of its bills lead to a
        // cost record; collectUpdateData skips empty sets.
        Map<Long, Set<Long>> voucherRecordIdsMap = new HashMap<>(voucherBillMap.size());
        for (Map.Entry<Long, Set<Long>> entry : voucherBillMap.entrySet()) {
            Set<Long> apBillIds = entry.getValue();
            Set<Long> recordIds = new HashSet<>(16);
            for (Long apBillId : apBillIds) {
                Set<Long> writeOffIds = apBillWriteRecordMap.get(apBillId);
                if (writeOffIds == null) {
                    continue;
                }
                for (Long writeOffId : writeOffIds) {
                    Set<Long> recordIdSet = writeOffRecordMap.get(writeOffId);
                    if (recordIdSet != null) {
                        recordIds.addAll(recordIdSet);
                    }
                }
            }
            voucherRecordIdsMap.put(entry.getKey(), recordIds);
        }
        return voucherRecordIdsMap;
    }

    /**
     * 未被核销过的应付单根据核销记录查出 应付单id -> 核销记录id
     *
     * @param writeOffAllIdSet 收集所有核销记录id
     * @param mainBillIdSet    收集核销记录的主单据id
     */
    private void getWriteOffIdAndPurInIds(Set<Long> apBillIdSet, Map<Long, Set<Long>> apBillIdWfRecIdsMap,
                                          Set<Long> writeOffAllIdSet, Set<Long> mainBillIdSet) {
        // Only the entry bill id is filtered, so verify records of any main bill type count here,
        // unlike the written-off route.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
                "id,billid,entry.e_billid", new QFilter[]{new QFilter("entry.e_billid", "in", apBillIdSet)},
                null)) {
            for (Row row : dataSet) {
                Set<Long> writeOffIdSet = apBillIdWfRecIdsMap.get(row.getLong("entry.e_billid"));
                if (writeOffIdSet == null) {
                    writeOffIdSet = new HashSet<>(16);
                    apBillIdWfRecIdsMap.put(row.getLong("entry.e_billid"), writeOffIdSet);
                }
                writeOffIdSet.add(row.getLong("id"));
                writeOffAllIdSet.add(row.getLong("id"));
                mainBillIdSet.add(row.getLong("billid"));
            }
        }
    }

    /**
     * 获取需要写入的追踪单据
     *
     * @param billType        追踪单据类型
     * @param voucher         凭证信息
     * @param recordIdAllSet  源单id集合
     * @return 待保存的动态对象集合
     */
    private Set<DynamicObject> getDapTracks(String billType, DynamicObject voucher, Set recordIdAllSet) {
        // Builds unsaved ai_daptracker rows, one for each source id whose key was not found when
        // the batch started.
        Set<DynamicObject> trackersToSave = new HashSet<>(recordIdAllSet.size());
        for (Object id : recordIdAllSet) {
            // 如果已存在则跳过
            Object vouId = voucher.getPkValue();
            // 合并凭证id,billType,id字符串
            String vouTypeIdStr = vouId + billType + id;
            if (hasDapVouTypeIdStrs.contains(vouTypeIdStr)) {
                continue;
            }
            // The tracker takes its org and booktype from the voucher, so the voucher must have
            // been loaded with those fields.
            DynamicObject daptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
            daptracker.set("billtype", billType);
            daptracker.set("sourcebillid", id);
            // createdate comes from the local clock, while the start time above comes from
            // TimeServiceHelper.
            daptracker.set("createdate", new Date());
            daptracker.set("voucherid", voucher.getPkValue());
            daptracker.set("org", voucher.get("org"));
            daptracker.set("booktype", voucher.get("booktype"));
            trackersToSave.add(daptracker);
        }
        return trackersToSave;
    }

    /**
     * 反写成本调整单的凭证信息
     *
     * @param voucherAdjustBillIdsMap 凭证id -> 成本调整单id
     */
    public void batchCostAdjustWriteBack(Map<Long, Set<Long>> voucherAdjustBillIdsMap) {
        // This public entry reads voucherBillMap and voucherOperationValue from the fields, so it
        // needs an earlier batch call to have set them. It runs with isAddDap false, so it saves
        // no trackers.
        Map<Long, DynamicObject> voucherMap = getVouIdVouInfoMap();
        batchCostAdjustWriteBack(voucherAdjustBillIdsMap, voucherMap, false);
    }

    /**
     * Updates adjustment bills the same way updateCostRec2Db updates cost records. Operation "1"
     * sets the voucher flag, number and id; operation "2" clears them for every listed bill; any
     * other operation updates only the number. Each chunk runs in its own transaction.
     */
    private void batchCostAdjustWriteBack(Map<Long, Set<Long>> voucherAdjustBillIdsMap,
                                          Map<Long, DynamicObject> voucherMap, boolean isAddDap) {
        List<Object[]> paramList = new ArrayList<>(voucherAdjustBillIdsMap.size());
        Set<DynamicObject> dapTracks = new HashSet<>(voucherAdjustBillIdsMap.size());
        // This union is used only by the delete branch, which clears all listed bills without
        // needing a voucher.
        Set<Long> allAdjustIds = new HashSet<>(voucherAdjustBillIdsMap.size());
        for (Set<Long> set : voucherAdjustBillIdsMap.values()) {
            allAdjustIds.addAll(set);
        }
        for (Map.Entry<Long, Set<Long>> entry : voucherAdjustBillIdsMap.entrySet()) {
            Long voucherId = entry.getKey();
            Set<Long> costAdjustSet = entry.getValue();
            if (costAdjustSet.isEmpty()) {
                continue;
            }
            // In delete mode voucherMap is empty and this is null, which is why the "2" branch
            // does not read it.
            DynamicObject voucher = voucherMap.get(voucherId);
            if ("1".equals(voucherOperationValue)) {
                // 写入凭证与成本调整单的参数
                for (Long costAdjustId : costAdjustSet) {
                    paramList.add(new Object[]{voucher.getString("billno"), voucher.getPkValue(), costAdjustId});
                }
                // 仅在需要时生成追踪单据（当isAddDap=true时）
                if (isAddDap) {
                    dapTracks.addAll(getDapTracks("cal_costadjust_subentity", voucher, costAdjustSet));
                }
            } else if ("2".equals(voucherOperationValue)) {
                // 删除凭证逻辑在批量处理中统一执行
            } else {
                // The number passed in by the caller wins. The gl_voucher billno is used only when
                // that entry is null or empty.
                String voucherNum = voucherNumMap.get(voucherId);
                if (StringUtils.isEmpty(voucherNum)) {
                    voucherNum = voucher.getString("billno");
                }
                for (Long costAdjustId : costAdjustSet) {
                    paramList.add(new Object[]{voucherNum, costAdjustId});
                }
            }
        }
        // 根据操作类型分别执行数据库操作
        if ("1".equals(voucherOperationValue)) {
            if (!paramList.isEmpty()) {
                List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
                for (List<Object[]> list : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        // 更新成本调整单信息
                        String updateSql = "update t_cal_costadjustbill set fisvoucher = '1',"
                                + "fvouchernum = ?,fvoucherid = ? where fid = ?";
                        // The bind order (number, voucher id, adjust id) matches the arrays built
                        // above for operation "1".
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
            // 批量保存追踪单据（仅当isAddDap=true时）
            if (!dapTracks.isEmpty()) {
                // This is non-empty only when isAddDap was true in generate mode.
                List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(dapTracks);
                for (Set<DynamicObject> set : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
                    }
                }
            }
        } else if ("2".equals(voucherOperationValue)) {
            // 批量删除凭证情况下，统一清理所有调整单信息
            if (!allAdjustIds.isEmpty()) {
                // Clearing sets fisvoucher to '0', the number to a single space and the voucher id
                // to 0, as is done for cost records.
                List<Set<Long>> splitList = CommonUtils.getSplitList(allAdjustIds);
                for (Set<Long> set : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        // 将成本调整单的关联信息全部置为无
                        DB.execute(DBRoute.of("cal"), "update t_cal_costadjustbill set fisvoucher = '0',"
                                + "fvouchernum = ' ',fvoucherid = 0 "
                                + "where fid in (" + StringUtils.join(set.toArray(), ',') + ")");
                    }
                }
            }
        } else {
            if (!paramList.isEmpty()) {
                List<List<Object[]>> splitList = CommonUtils.getSplitList(paramList);
                for (List<Object[]> list : splitList) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        String updateSql = "update t_cal_costadjustbill set fvouchernum = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
            }
        }
    }

    /**
     * Removes all cal_voucher rows of the given vouchers in one delete, whatever cost record they
     * point to.
     */
    private void delCalVouchers(Set<Long> voucherIds) {
        // 删除成本核算凭证
        DeleteServiceHelper.delete("cal_voucher",
                new QFilter[]{new QFilter("voucherid", "in", voucherIds)});
    }

    /**
     * Builds one unsaved cal_voucher row per cost record not already linked to this voucher. Year
     * and period come from the voucher's period, while the org, cost account and discharge type
     * come from the cost record. A null voucherType falls back to "A".
     */
    private Set<DynamicObject> getCalVouchers(Set<DynamicObject> costRecords, Set<String> hasVoucherSet,
                                              DynamicObject voucher, String vouchersource, String voucherType) {
        Set<DynamicObject> set = new HashSet<>(costRecords.size());
        for (DynamicObject costRecord : costRecords) {
            Long costRecordId = costRecord.getLong("id");
            String voucherid = String.valueOf(voucher.getPkValue());
            // Here the char '_' joins two strings, so the key takes the same form as in
            // getDbVouRecIdStrSet.
            String hasKey = voucherid + '_' + String.valueOf(costRecordId);
            if (hasVoucherSet.contains(hasKey)) {
                continue;
            }
            DynamicObject calVoucher = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
            // The voucher must have been loaded with its period; getVouIdVouInfoMap includes
            // periodyear and periodnumber for this reason.
            DynamicObject period = voucher.getDynamicObject("period");
            calVoucher.set("year", period.get("periodyear"));
            calVoucher.set("period", period.get("periodnumber"));
            calVoucher.set("periodid", period);
            calVoucher.set("costaccount_id", costRecord.getLong("costaccount"));
            calVoucher.set("calorg_id", costRecord.getLong("calorg"));
            calVoucher.set("costrecordid", costRecord.getLong("id"));
            calVoucher.set("voucherid", voucher.getPkValue());
            calVoucher.set("vouchernum", voucher.get("billno"));
            if (voucherType != null) {
                calVoucher.set("vouchertype", voucherType);
            } else {
                calVoucher.set("vouchertype", "A");
            }
            calVoucher.set("createtime", voucher.get("createtime"));
            calVoucher.set("dischargetype", costRecord.getString("dischargetype"));
            calVoucher.set("createmode", 0);
            calVoucher.set("vouchersource", vouchersource);
            set.add(calVoucher);
        }
        return set;
    }

    /**
     * Marks fisvoucher = '1' on the record that carries the flag. A split-created record uses the
     * ancestorbillid of its first entry, and any other record uses itself. Example: split record 9
     * with ancestor 3, and plain record 4, update fids 3 and 4.
     */
    private void writeBackIsVoucherSelect(Set<Long> ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] ancestorRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,issplitcreate,entry.ancestorbillid", new QFilter[]{idFilter});
        Set<Long> ancestorAndSelfIds = new HashSet<>();
        for (DynamicObject record : ancestorRecords) {
            Long selfId = record.getLong("id");
            if (record.getBoolean("issplitcreate")) {
                DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
                // A split record with no entries adds nothing.
                if (recordEntry.size() > 0) {
                    ancestorAndSelfIds.add(recordEntry.get(0).getLong("ancestorbillid"));
                }
            } else {
                ancestorAndSelfIds.add(selfId);
            }
        }
        // Only rows still at '0' are changed, so rows already marked are left alone.
        if (ancestorAndSelfIds.size() > 0) {
            DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fisvoucher = '1' where fid "
                    + "in (" + StringUtils.join(ancestorAndSelfIds.toArray(), ',') + ") and fisvoucher = '0'");
        }
    }

    /**
     * 删除凭证后，若核算成本记录（拆分生成的取其原始记录）及其拆分记录都不再有凭证标记，
     * 则把核算成本记录的是否生成凭证(fisvoucher)置为否
     */
    private void writeBackIsVoucherUncheck(Set<Long> ids) {
        // 按fid设置分表提示
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]
                {new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)})) {
            // The hint restricts sharded access to these fids and is active for the queries in
            // this block; closing the context ends it.
            ctx.set();
            QFilter idFilter = new QFilter("id", "in", ids);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
                    new QFilter[]{idFilter}, null);
            // 收集没有凭证标记的记录的原始记录id
            Set<Long> ancestorIds = new HashSet<>(ids.size());
            Set<Long> writebackIds = new HashSet<>(ids.size());
            for (Row row : dataSet) {
                // A record counts as free of vouchers when none of the five voucher flags is set.
                boolean isNotVoucher = !(row.getBoolean("isfivoucher") || row.getBoolean("istempvoucher")
                        || row.getBoolean("isdischargevoucher") || row.getBoolean("iscostcarryover") || row.getBoolean("isfeevoucher"));
                // For an initial bill with the BILLCOMECLEAR discharge type, istempvoucher is not
                // checked, so only the other four flags decide.
                if (row.getBoolean("isinitbill") && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(row.getString("dischargetype"))) {
                    isNotVoucher = !(row.getBoolean("isfivoucher") || row.getBoolean("isdischargevoucher")
                            || row.getBoolean("iscostcarryover") || row.getBoolean("isfeevoucher"));
                }
                // Free records nominate their ancestor, or themselves when they are not
                // split-created, as candidates to reset.
                if (isNotVoucher) {
                    if (row.getBoolean("issplitcreate")) {
                        ancestorIds.add(row.getLong("entry.ancestorbillid"));
                    } else {
                        ancestorIds.add(row.getLong("id"));
                    }
                }
            }
            // 查询由这些原始记录拆分出的记录
            QFilter ancFilter = new QFilter("entry.ancestorbillid", "in", ancestorIds);
            // This loads every split record of the candidates, so a sibling that still has a
            // voucher can block the reset.
            DataSet ancNoVouchDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
                    new QFilter[]{ancFilter}, null);
            // 查询原始记录本身
            QFilter filter = new QFilter("id", "in", ancestorIds);
            DataSet noVoucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
                    new QFilter[]{filter}, null);
            // 仍有凭证标记的记录，其原始记录不回写
            noVoucherDataSet = noVoucherDataSet.union(ancNoVouchDataSet);
            // Any candidate, or split record of one, that still carries a voucher flag removes its
            // ancestor. Example: candidate 3 has split records 7 (flags off) and 8 (isfeevoucher
            // on), so 3 is dropped and stays '1'.
            for (Row row : noVoucherDataSet) {
                boolean isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("istempvoucher")
                        || row.getBoolean("isdischargevoucher") || row.getBoolean("iscostcarryover") || row.getBoolean("isfeevoucher");
                // The same initial-bill rule as above applies, so both checks judge the flags
                // alike.
                if (row.getBoolean("isinitbill") && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(row.getString("dischargetype"))) {
                    isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("isdischargevoucher")
                            || row.getBoolean("iscostcarryover") || row.getBoolean("isfeevoucher");
                }
                if (isVoucher) {
                    if (row.getBoolean("issplitcreate")) {
                        ancestorIds.remove(row.getLong("entry.ancestorbillid"));
                    } else {
                        ancestorIds.remove(row.getLong("id"));
                    }
                }
            }
            // Only candidates that survived the sibling check are written back.
            writebackIds.addAll(ancestorIds);
            // Only rows still at '1' are reset to '0'.
            if (writebackIds.size() > 0) {
                DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fisvoucher = '0' "
                        + "where fid in (" + StringUtils.join(writebackIds.toArray(), ',') + ") and fisvoucher = '1'");
            }
        }
    }

}
