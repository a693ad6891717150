/*
 * Checks which business bills may be re-synchronised into cost accounting and returns, for each
 * bill id that fails, the message giving the reason; bills missing from the result pass. check
 * hands the ids to doCheck, which reads cost records of enabled cost accounts and applies the
 * rules in a fixed order: split, voucher generated, period earlier than the account's current
 * period, real-time costing method (this one can be skipped), fee estimate or fee share, and
 * revaluation price adjustment. Between stages, ids that have already failed are removed from the
 * incoming collection, so later queries cover only bills that still pass. Every stage writes into
 * one shared id-to-message map, and the caller's collection is changed in place.
 */
package kd.fi.cal.mservice;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.mservice.api.IReSyncService;

/**
 * Description: 核算单据重新同步单据校验服务
 *
 */

public class ReSyncServiceImpl implements IReSyncService {

    /**
     * Returns an empty map without querying when the ids are null or empty; formId is not read in
     * this method.
     */
    @Override
    public Map<Long, String> check(String formId, Collection<Long> bizBillIds, Map params) {
        Map<Long, String> checkBillIdMsgMap = new HashMap<>(16);
        // bizBillIds为空不进行校验
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return checkBillIdMsgMap;
        }

        // 业务单据的校验
        checkBillIdMsgMap = doCheck(bizBillIds, params);

        return checkBillIdMsgMap;
    }

    /**
     * 核算产生“移动加权平均法”、“先进先出计价法”、“标准成本法”单据
     * @param bizBillIds 业务单据id
     * @return Map 业务单据id-成本账簿名称
     */
    private Map<Long, String> checkAcctType(Collection<Long> bizBillIds) {
        // Returns one entry per bill that has a qualifying cost record, with the value listing the
        // names of the accounts involved.
        Map<Long, String> realTimeBizBillIdAcctNameMap = new HashMap<>(16);
        if (bizBillIds.isEmpty()) {
            return realTimeBizBillIdAcctNameMap;
        }
        // Matches cost records with status C from enabled accounts that have an entry using moving
        // weighted average, FIFO or standard cost; a record with several such entries can return
        // several rows for one bill.
        QFilter bizBillIdF = new QFilter("bizbillid", QCP.in, bizBillIds);
        QFilter billStatusF = new QFilter("billstatus", QCP.equals, "C");
        QFilter acctF = new QFilter("entry.accounttype", QCP.in, new String[]{AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),
                AccountTypeEnum.FIN_FOUT.getValue(), AccountTypeEnum.STANDARDCOST.getValue()});
        QFilter acctEnableF = new QFilter("costaccount.enable", QCP.equals, "1");
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "bizbillid,costaccount.name", new QFilter[]{bizBillIdF, billStatusF, acctF, acctEnableF}, null)) {
            for (Row row : costRecordDs) {
                // Builds one name string per bill, joining names with 、 and skipping a name whose
                // text already appears in the joined string, so accounts X, Y, X give X、Y.
                String acctName = realTimeBizBillIdAcctNameMap.get(row.getLong("bizbillid"));
                if (acctName == null) {
                    acctName = row.getString("costaccount.name");
                } else {
                    if (!acctName.contains(row.getString("costaccount.name"))) {
                        acctName = acctName + "、" + row.getString("costaccount.name");
                    }
                }
                realTimeBizBillIdAcctNameMap.put(row.getLong("bizbillid"), acctName);
            }
        }

        return realTimeBizBillIdAcctNameMap;
    }


    /**
     * @param bizBillIds 业务单据id
     * @param params     校验参数
     * @return Map 业务单据id-校验失败提示信息
     */
    private Map<Long, String> doCheck(Collection<Long> bizBillIds, Map params) {
        // Holds the final message per bill; when a later rule writes to the same bill, it replaces
        // the earlier message.
        Map<Long, String> checkBillIdMsgMap = new HashMap<>(16);
        // 成本记录id-期间
        Map<Long, Integer> costRecordIdPeriodMap = new HashMap<>(16);
        // 成本记录id-成本账簿id
        Map<Long, Long> costRecordIdAcctIdMap = new HashMap<>(16);
        // 成本记录id-业务单据id
        Map<Long, Long> costRecordIdBizBillIdMap = new HashMap<>(16);
        // 成本记录id-账簿名称
        Map<Long, String> costRecordIdAcctNameMap = new HashMap<>(16);


        // 已拆单，不允许重新同步
        String splitBillMsg = ResManager.loadKDString("核算成本记录已被拆单，不允许重新同步", "ReSyncServiceImpl_0", "fi-cal-mservice", new Object[]{});
        // 已生成凭证，不允许重新同步
        String voucherMsg = ResManager.loadKDString("核算成本记录已生成凭证，不允许重新同步", "ReSyncServiceImpl_1", "fi-cal-mservice", new Object[]{});
        // 往期单据，不允许重新同步
        String beforePeriodMsg = ResManager.loadKDString("往期单据，不允许重新同步", "ReSyncServiceImpl_2", "fi-cal-mservice", new Object[]{});
        // 存在实时移动加权平均法、先进先出计价法、标准成本法核算的物料，不允许重新同步
        String realMatMsg = ResManager.loadKDString("存在实时移动加权平均法、先进先出计价法、标准成本法核算的物料，不允许重新同步", "ReSyncServiceImpl_3", "fi-cal-mservice", new Object[]{});
        // 成本账簿：【%1$s】已结账，
        String acctMsg = ResManager.loadKDString("成本账簿：【%1$s】已结账，", "ReSyncServiceImpl_10", "fi-cal-mservice", new Object[]{});
        // Prefix that names the cost accounts; it is placed before the voucher message and the
        // real-time costing message.
        String acctNameMsg = ResManager.loadKDString("成本账簿：【%1$s】，", "ReSyncServiceImpl_11", "fi-cal-mservice", new Object[]{});

        QFilter idF = new QFilter("bizbillid", QCP.in, bizBillIds);
        // Records created by splitting are excluded, so only original records are examined for the
        // split flag.
        QFilter isSpritCreateF = new QFilter("issplitcreate", QCP.equals, false);
        QFilter acctEnableF = new QFilter("costaccount.enable", QCP.equals, "1");
        Map<Long, String> isVoucherBizBillIdAcctNameMap = new HashMap<>(16);
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,bizbillid,issplit,isvoucher,costaccount,period,"
                        + "period.periodyear periodyear, period.periodnumber periodnumber,costaccount.name",
                new QFilter[]{idF, isSpritCreateF, acctEnableF}, null)) {
            for (Row row : costRecordDs) {
                // Within a row, split takes precedence over voucher, and only rows that are
                // neither go on to the period check; because messages are keyed by bill, the last
                // row read for a bill decides which message stays.
                if (row.getBoolean("issplit")) {
                    checkBillIdMsgMap.put(row.getLong("bizbillid"), splitBillMsg);
                } else if (row.getBoolean("isvoucher")) {
                    Long bizBillId = row.getLong("bizbillid");
                    String acctName = isVoucherBizBillIdAcctNameMap.get(bizBillId);
                    if (acctName == null) {
                        acctName = row.getString("costaccount.name");
                    } else {
                        // Voucher account names are appended without removing duplicates, unlike
                        // checkAcctType.
                        acctName = acctName + "、" + row.getString("costaccount.name");
                    }
                    isVoucherBizBillIdAcctNameMap.put(bizBillId, acctName);
                    checkBillIdMsgMap.put(bizBillId, String.format(acctNameMsg, acctName) + voucherMsg);
                } else {
                    // The period is encoded as year*100+number so periods compare as integers,
                    // e.g. year 5 period 12 gives 512, which is below 601 for year 6 period 1.
                    costRecordIdPeriodMap.put(row.getLong("id"), row.getInteger("periodyear") * 100 + row.getInteger("periodnumber"));
                    costRecordIdAcctIdMap.put(row.getLong("id"), row.getLong("costaccount"));
                    costRecordIdBizBillIdMap.put(row.getLong("id"), row.getLong("bizbillid"));
                    costRecordIdAcctNameMap.put(row.getLong("id"), row.getString("costaccount.name"));
                }
            }
        }

        // Current period per cost account, keyed by account id; accounts without an entry are
        // skipped below, so their records never fail the period check.
        Map<Long, DynamicObject> acctPeriods = PeriodHelper.getSysPeriods(new HashSet<>(costRecordIdAcctIdMap.values()));
        // 往期数据校验
        Map<Long, String> befordBizBillIdAcctNameMap = new HashMap<>(16);
        for (Entry<Long, Long> costRecordIdAcctId : costRecordIdAcctIdMap.entrySet()) {
            Integer billPeriod = costRecordIdPeriodMap.get(costRecordIdAcctId.getKey());
            DynamicObject acctPeriodDyc = acctPeriods.get(costRecordIdAcctId.getValue());
            if (acctPeriodDyc == null) {
                continue;
            }
            int acctPeriod = acctPeriodDyc.getInt("periodyear") * 100 + acctPeriodDyc.getInt("periodnumber");
            // A record in a period before its account's current period fails; the message names
            // every such account found for the same bill.
            if (billPeriod < acctPeriod) {
                Long bizBillId = costRecordIdBizBillIdMap.get(costRecordIdAcctId.getKey());
                String acctName = befordBizBillIdAcctNameMap.get(bizBillId);
                if (acctName == null) {
                    acctName = costRecordIdAcctNameMap.get(costRecordIdAcctId.getKey());
                } else {
                    acctName = acctName + "、" + costRecordIdAcctNameMap.get(costRecordIdAcctId.getKey());
                }
                befordBizBillIdAcctNameMap.put(bizBillId, acctName);
                checkBillIdMsgMap.put(bizBillId, String.format(acctMsg, acctName) + beforePeriodMsg);
            }
        }

        // 核算产生“移动加权平均法”、“先进先出计价法”、“标准成本法”单据
        // 参数nocheckacct为TRUE时不做此项校验
        boolean checkAcctType = true;
        // Only the exact string TRUE turns the check off; Boolean.TRUE or "true" leave it on.
        if (params != null && "TRUE".equals(params.get("nocheckacct"))) {
            checkAcctType = false;
        }
        if (checkAcctType) {
            // 过滤未通过前面校验的单据
            bizBillIds.removeAll(checkBillIdMsgMap.keySet());
            // Runs only on ids that have not failed yet, so an earlier message is never replaced
            // here; the removeAll on the line above changes the caller's collection.
            Map<Long, String> realTimeBizBillIdAcctNameMap = checkAcctType(bizBillIds);
            for (Entry<Long, String> bizBillIdAcctName : realTimeBizBillIdAcctNameMap.entrySet()) {
                checkBillIdMsgMap.put(bizBillIdAcctName.getKey(), String.format(acctNameMsg, bizBillIdAcctName.getValue()) + realMatMsg);
            }
        }

        /** 存在成本操作校验 */

        // 过滤未通过前面校验的单据
        bizBillIds.removeAll(checkBillIdMsgMap.keySet());
        // 校验费用暂估、费用分摊
        checkFeeOrShare(bizBillIds, checkBillIdMsgMap);

        // 过滤未通过前面校验的单据
        bizBillIds.removeAll(checkBillIdMsgMap.keySet());
        // 存在重估调价的成本调整单
        checkCostestimatebill(bizBillIds, checkBillIdMsgMap);

        return checkBillIdMsgMap;
    }

    /**
     * 校验费用暂估，费用分摊
     *
     * @param bizBillIds        业务单据id
     * @param checkBillIdMsgMap 业务单据id-校验失败提示信息
     */
    private void checkFeeOrShare(Collection<Long> bizBillIds, Map<Long, String> checkBillIdMsgMap) {
        // Also returns when every bill has already failed an earlier stage.
        if (bizBillIds.isEmpty()) {
            return;
        }

        // 单据已费用暂估，不允许重新同步
        String hasEsMsg = ResManager.loadKDString("单据已费用暂估，不允许重新同步", "ReSyncServiceImpl_4", "fi-cal-mservice", new Object[]{});
        // 单据已费用分摊，不允许重新同步
        String hasShareMsg = ResManager.loadKDString("单据已费用分摊，不允许重新同步", "ReSyncServiceImpl_5", "fi-cal-mservice", new Object[]{});

        QFilter acctEnableF = new QFilter("costaccount.enable", QCP.equals, "1");

        // 加载业务单据对应的成本记录
        DynamicObject[] costrecords = BusinessDataServiceHelper.load("cal_costrecord", "billno,bizbillid,subentryentity.id,subentryentityest.id", new QFilter("bizbillid", QCP.in, bizBillIds).and(acctEnableF).toArray());
        // Primary keys of the loaded records, used to find adjustment bills whose entries point at
        // them.
        Set<Object> costRecordIdSet = new HashSet<>(costrecords.length);
        for (DynamicObject costrecord : costrecords) {
            costRecordIdSet.add(costrecord.getPkValue());
        }

        // Cost record ids that have a fee-estimate (or fee-share) adjustment bill, so only the
        // bills they belong to are flagged.
        Set<Long> esCostRecordIds = new HashSet<>(16);
        // Each adjustment entry that references a record adds that record's id; duplicates fall
        // together in the set.
        for (DynamicObject adjust : QueryServiceHelper.query("cal_costadjustbill", "entryentity.invbillid",
                new QFilter("entryentity.invbillid", QCP.in, costRecordIdSet).and("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue()).and(acctEnableF).toArray())) {
            esCostRecordIds.add(adjust.getLong("entryentity.invbillid"));
        }
        Set<Long> shareCostRecordIds = new HashSet<>(16);
        for (DynamicObject adjust : QueryServiceHelper.query("cal_costadjustbill", "entryentity.invbillid",
                new QFilter("entryentity.invbillid", QCP.in, costRecordIdSet).and("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue()).and(acctEnableF).toArray())) {
            shareCostRecordIds.add(adjust.getLong("entryentity.invbillid"));
        }

        // A bill fails if any entry of its record has estimate or allocation sub-rows, or if an
        // adjustment bill references the record. The share message is written after the estimate
        // message, so when both apply the share message stays. Flags are set only inside the entry
        // loop, so a record with no entry rows sets nothing.
        for (DynamicObject costrecord : costrecords) {
            boolean hasEs = esCostRecordIds.contains(costrecord.getLong("id"));
            boolean hasShare = shareCostRecordIds.contains(costrecord.getLong("id"));
            DynamicObjectCollection entrys = costrecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection estimateEntry = entry.getDynamicObjectCollection("subentryentityest");
                DynamicObjectCollection divideEntry = entry.getDynamicObjectCollection("subentryentity");
                if ((estimateEntry != null && !estimateEntry.isEmpty()) || hasEs) {
                    checkBillIdMsgMap.put(costrecord.getLong("bizbillid"), hasEsMsg);
                }
                if ((divideEntry != null && !divideEntry.isEmpty()) || hasShare) {
                    checkBillIdMsgMap.put(costrecord.getLong("bizbillid"), hasShareMsg);
                }
            }

        }
    }

    // 校验存在重估调价的成本调整单
    private void checkCostestimatebill(Collection<Long> bizBillIds, Map<Long, String> checkBillIdMsgMap) {
        // Bills that failed earlier stages were removed before this call, so an empty collection
        // means nothing is left to check.
        if (bizBillIds.isEmpty()) return;

        // 存在重估调价的成本调整单，不允许重新同步
        String costestimateBillMsg = ResManager.loadKDString("存在重估调价的成本调整单，不允许重新同步", "ReSyncServiceImpl_9", "fi-cal-mservice", new Object[]{});


        QFilter acctEnableF = new QFilter("costaccount.enable", QCP.equals, "1");
        // 加载业务单据查询出成本记录id
        DynamicObject[] costrecords = BusinessDataServiceHelper.load("cal_costrecord", "id,bizbillid", new QFilter("bizbillid", QCP.in, bizBillIds).and(acctEnableF).toArray());
        // No enabled cost records means no adjustment bill can reference these bills.
        if (costrecords == null || costrecords.length <= 0) return;

        Set<Object> costRecordIdSet = new HashSet<>(costrecords.length);
        for (DynamicObject costrecord : costrecords) {
            costRecordIdSet.add(costrecord.getPkValue());
        }

        Set<Long> costestimateBillIds = new HashSet<>(16);
        // 查询成本记录关联的重估调价成本调整单
        if (costRecordIdSet.size() > 0) {
            // Looks for adjustment bills created with type PUR_ADJUSTESTIMATE whose entries
            // reference the records.
            DynamicObject[] costadjustbills = BusinessDataServiceHelper.load("cal_costadjustbill", "entryentity.invbillid", new QFilter("entryentity.invbillid", QCP.in, costRecordIdSet).and("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue()).and(acctEnableF).toArray());
            // Without matching adjustment bills, every remaining bill passes this stage.
            if (costadjustbills == null || costadjustbills.length <= 0) return;

            for (DynamicObject costadjustbill : costadjustbills) {
                Long costRecordId = costadjustbill.getLong("entryentity.invbillid");
                costestimateBillIds.add(costRecordId);
            }
        }

        if (costestimateBillIds.size() > 0) {
            // Maps matched record ids back to their business bills; any matching record makes the
            // whole bill fail.
            for (DynamicObject costrecord : costrecords) {
                Long id = costrecord.getLong("id");
                Long bizbillid = costrecord.getLong("bizbillid");
                if (costestimateBillIds.contains(id)) {
                    checkBillIdMsgMap.put(bizbillid, costestimateBillMsg);
                }
            }
        }
    }
}
