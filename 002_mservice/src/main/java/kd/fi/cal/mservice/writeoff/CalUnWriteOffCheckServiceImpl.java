/*
 * Validates a batch of payable or receivable write-off records before they are reversed, throwing
 * KDBizException on the first blocking condition and returning true otherwise. doCheck takes a
 * non-retrying sync lock and gathers write-off and business bill ids. It then asks checkMoreReocrd
 * and hasMoreRecord whether inventory accounting produced split cost records and whether its
 * service is still running. The loaded split cost records feed checkUnWriteOff, which fills
 * childIds and extends bizbillIds in place; those collections then drive checkWriteBackRecordB
 * and, for purchase reversals, checkDeleteCostAdjustBill.
 */
package kd.fi.cal.mservice.writeoff;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.mservice.api.writeoff.CalUnWriteOffCheckService;

/**
 * 核算反核销校验接口实现
 */
public class CalUnWriteOffCheckServiceImpl implements CalUnWriteOffCheckService {


    private static final Log logger = LogFactory.getLog(CalUnWriteOffCheckServiceImpl.class);

    /**
     * Returns true for a null or empty array without taking any lock. Every failed check surfaces
     * as KDBizException, which the catch logs and rethrows; the try-with-resources closes the lock
     * helper on every exit path, normal or exceptional.
     */
    @Override
    public boolean doCheck(DynamicObject[] writeoffRecords, String action) {
        logger.info("执行反核销校验开始:" + action);
        if (writeoffRecords == null || writeoffRecords.length < 1) {
            return true;
        }
        // Only the purchase unwrite-off action selects ap_verifyrecord, the purchase red-blue
        // relations and the cost adjustment bill checks; every other action is handled as the
        // receivable side with ar_verifyrecord.
        boolean isPurUnWriteOff = ActionEnum.PUR_UN_WRITEOFF.getValue().equals(action);

        try(SyncLockHelper syncLockHelper = new SyncLockHelper(action, writeoffRecords)) {
            // With retry turned off, records already held by another operation come back as errors
            // from lock() at once instead of being waited on.
            syncLockHelper.setNoRetry(true);

            List<ErrorMsg> mutErrors = syncLockHelper.lock();

            StringBuilder sb = new StringBuilder();
            // Lock errors pass through a set, so a message repeated for many records appears once
            // in the exception; the distinct messages are concatenated with no separator.
            Set<String> errMsgs = new HashSet<>(16);
            for (ErrorMsg err : mutErrors) {
                errMsgs.add(err.getErrorMsg());
            }
            for (String errMsg : errMsgs) {
                sb.append(errMsg);
            }
            if (sb.length() > 0) {
                throw new KDBizException(sb.toString());
            }
            int cSize = writeoffRecords.length;
            // writeOffIDSet holds the write-off record ids, while bizbillIds takes the header
            // billid plus each entry's e_billid, so one record with two entries contributes up to
            // three bill ids.
            Set<Long> writeOffIDSet = new HashSet<>(cSize);
            Set<Long> bizbillIds = new HashSet<>(16);
            for (DynamicObject info : writeoffRecords) {
                writeOffIDSet.add(info.getLong("id"));

                bizbillIds.add(info.getLong("billid"));
                DynamicObjectCollection writeEntryColl = info.getDynamicObjectCollection("entry");
                for (DynamicObject writeOffEntry : writeEntryColl) {
                    bizbillIds.add(writeOffEntry.getLong("e_billid"));
                }
            }
            // 1.判断是否运行中,下游是否已经核销
            // 2.其它状态需要判断期间与凭证
            DynamicObject[] costRecords = checkMoreReocrd(writeOffIDSet, bizbillIds, isPurUnWriteOff);

            // An empty array means no split cost record needs checking, so the reversal is allowed
            // without any voucher, period or adjustment bill check.
            if (costRecords.length == 0) {
                return true;
            }
            ArrayList<Long> childIds = new ArrayList<>(8);
            ArrayList<Long> childEntryIds = new ArrayList<>(1024);
            // checkUnWriteOff fills childIds and childEntryIds and adds each cost record's
            // bizbillid to bizbillIds, so it must run before checkWriteBackRecordB and
            // checkDeleteCostAdjustBill, which read those collections.
            checkUnWriteOff(costRecords, childIds, childEntryIds, bizbillIds);
            // 检查回写记录是否已生成凭证，已生成则不允许反核销
            checkWriteBackRecordB(childIds, bizbillIds);
            logger.info("反核销调用核算接口：成本记录子单id:" + (childIds.isEmpty() ? "" : childIds.get(0)));
            if (isPurUnWriteOff) {
                // 检查核销拆单是否生成了成本调整单,生成了成本调整单 不允许反核销
                checkDeleteCostAdjustBill(childIds, CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue());
                // 检查委外核销拆单是否生成了成本调整单,生成了成本调整单 不允许反核销
                checkDeleteCostAdjustBill(childIds, CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue());
            }
            return true;
        } catch (Exception e) {
            logger.error("调用反核销校验失败：", e);
            throw e;
        }
    }

    /**
     * 检查核销拆单是否生成了成本调整单,生成了成本调整单 不允许反核销
     */
    private void checkDeleteCostAdjustBill(ArrayList<Long> childIds, String createType) {
        // With no split cost record ids there is nothing that could have produced an adjustment
        // bill, so the method returns before querying.
        if (childIds.isEmpty()) {
            return;
        }
        // 查询由核销拆单生成的成本调整单
        QFilter q = new QFilter("entryentity.invbillid", QCP.in, childIds)
                .and("createtype", QCP.equals, createType);
        Set<Long> costaccountids = new HashSet<>(16);
        Set<Long> billIds = new HashSet<>(16);
        DynamicObjectCollection bills = QueryServiceHelper.query("cal_costadjustbill",
                "id,costaccount,billno,period",
                q.toArray());
        if (bills.isEmpty()) {
            return;
        }
        for (DynamicObject bill : bills) {
            Long id = bill.getLong("id");
            costaccountids.add(bill.getLong("costaccount"));
            billIds.add(id);
        }
        // 查询下游期间调整单
        if (CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createType)) {
            QFilter outQ = new QFilter("entryentity.srcbillid", QCP.in, billIds)
                    .and("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue());
            DynamicObjectCollection prebills = QueryServiceHelper.query("cal_costadjustbill",
                    "id,costaccount,billno,period",
                    outQ.toArray());
            bills.addAll(prebills);
        }
        Map<Long, DynamicObject> costaccountPeriodMap = PeriodHelper.getCurrentPeriods(costaccountids);
        Set<String> errBillno = new HashSet<>(16);
        // 调整单id与单据编号
        Map<Long, String> id2BillnoMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Long id = bill.getLong("id");
            // Adding each id again here brings the appended downstream bills into billIds, which
            // the voucher query below filters on.
            billIds.add(id);
            Long costaccountid = bill.getLong("costaccount");
            String billno = bill.getString("billno");
            Long period = bill.getLong("period");
            Long currentPeriod = costaccountPeriodMap.get(costaccountid).getLong("id");
            // Period ids are compared as numbers: a bill in period id 5 while its cost account's
            // current period id is 6 counts as past, and its bill number is collected for the
            // message under key CalUnWriteOffCheckServiceImpl_0.
            if (period.compareTo(currentPeriod) < 0) {
                errBillno.add(billno);
            }
            id2BillnoMap.put(id, billno);
        }
        if (!errBillno.isEmpty()) {
            String content = String.format(ResManager.loadKDString("\u6210\u672c\u8c03\u6574\u5355\u4e3a\u5f80\u671f\u6570\u636e\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002\u5355\u636e\u7f16\u53f7\u4e3a\uff1a%1$s", "CalUnWriteOffCheckServiceImpl_0", "fi-cal-mservice", new Object[0]), String.join(",", errBillno));
            String msg = content;
            throw new KDBizException(msg);
        }

        // 是否已生成凭证
        QFilter filter = new QFilter("sourcebillid", QCP.in, billIds);
        DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[]{filter});
        Set<String> voucherBillnoSet = new HashSet<>(16);
        if (daptrackers != null && daptrackers.size() > 0) {
            for (DynamicObject info : daptrackers) {
                Long id = info.getLong("sourcebillid");
                voucherBillnoSet.add(id2BillnoMap.get(id));
            }
        }
        if (!voucherBillnoSet.isEmpty()) {
            String content = String.format(ResManager.loadKDString("\u6210\u672c\u8c03\u6574\u5355\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\uff0c\u8bf7\u5148\u5220\u9664\u6210\u672c\u8c03\u6574\u5355\u7684\u51ed\u8bc1\u3002\u5355\u636e\u7f16\u53f7\u4e3a\uff1a%1$s", "CalUnWriteOffCheckServiceImpl_1", "fi-cal-mservice", new Object[0]), String.join(",", voucherBillnoSet));
            String msg = content;
            throw new KDBizException(msg);
        }

    }

    /**
     * 检查回写状态为B的成本记录是否已生成凭证，已生成则不允许反核销
     *
     * @param childIds   核销拆单生成的成本记录id
     * @param bizbillIds 业务单据id
     */
    private void checkWriteBackRecordB(ArrayList<Long> childIds, Set<Long> bizbillIds) {
        // 回写记录id与单据编号
        Map<Long, String> updateIdsMap = new HashMap<>(16);
        // qa selects the split cost records themselves and is reused below as the filter for
        // dataSetA.
        QFilter qa = new QFilter("id", QCP.in, childIds);
        Set<Long> ancestorIds = new HashSet<>();
        // Collects the ancestor bill id of every entry of the split cost records, so that other
        // cost records descended from the same source bills can be found.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "cal_costrecord",
                "entry.ancestorbillid",
                qa.toArray(), null)) {
            for (Row row : dataSet) {
                ancestorIds.add(row.getLong("entry.ancestorbillid"));
            }
        }
        // qb finds other cost records with writeoffstatus B that share one of those ancestor bills
        // and belong to one of the business bills gathered so far.
        QFilter qb = new QFilter("entry.ancestorbillid", QCP.in, ancestorIds);
        qb.and("writeoffstatus", QCP.equals, "B");
        qb.and("bizbillid", QCP.in, bizbillIds);
        try (
                DataSet dataSetA = QueryServiceHelper.queryDataSet(
                        this.getClass().getName(),
                        "cal_costrecord",
                        "id,entry.id,entry.ancestorentryid,writeoffperiod",
                        qa.toArray(), null);
                DataSet dataSetB = QueryServiceHelper.queryDataSet(
                        this.getClass().getName(),
                        "cal_costrecord",
                        "id,billno,entry.id,entry.ancestorentryid,writeoffperiod",
                        qb.toArray(), null);
        ) {
            // 反核销单据核销期间晚于回写单据时无需检查
            try (DataSet joinSet = dataSetB
                    .join(dataSetA).on("entry.ancestorentryid", "entry.ancestorentryid")
                    .select(new String[]{"id as bid", "billno", "entry.id as bentryid", "writeoffperiod as bwriteoffperiod"},
                            new String[]{"id as aid", "entry.id as aentryid", "writeoffperiod as awriteoffperiod"}).finish();
            ) {
                for (Row row : joinSet) {
                    Long aWriteoffperiod = row.getLong("awriteoffperiod");
                    Long bWriteoffperiod = row.getLong("bwriteoffperiod");
                    // A pair is skipped when the split record's write-off period id is greater
                    // than the B record's: with a at 7 and b at 6 it is skipped, while with both
                    // at 6 the B record's id and bill number are kept.
                    if (aWriteoffperiod > bWriteoffperiod) {
                        continue;
                    }
                    updateIdsMap.put(row.getLong("bid"), row.getString("billno"));
                }
            }
        }

        if (!updateIdsMap.isEmpty()) {
            checkVoucher(updateIdsMap);
        }
    }


    /**
     * 核销拆单生成的子单，是否生成凭证
     *
     * @param updateIdsMap 后期id：后期单据编号
     */
    private void checkVoucher(Map<Long, String> updateIdsMap) {
        // One voucher query covers all collected ids; the first record found with an A or B
        // voucher source aborts with its bill number under key PurUnWriteOffServiceProcess_8, so a
        // single bill number is reported.
        Map<Long, List<String>> vouSourceMap = getVouSourceMap(updateIdsMap.keySet());
        for (Map.Entry<Long, String> entry : updateIdsMap.entrySet()) {
            Long recordID = entry.getKey();
            String billNo = entry.getValue();
            if (hasVoucher(recordID, vouSourceMap)) {
                String content = String.format(ResManager.loadKDString("\u6838\u9500\u62c6\u5355\u751f\u6210\u7684\u6210\u672c\u8bb0\u5f55\u5df2\u751f\u6210\u51ed\u8bc1\u3002\u5355\u636e\u7f16\u53f7\u4e3a\uff1a%1$s", "PurUnWriteOffServiceProcess_8", "fi-cal-business", new Object[0]), billNo);
                String msg = content;
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * 判断核销拆单生成的成本记录是否已生成凭证或属于往期
     */
    protected void checkUnWriteOff(DynamicObject[] costRecords
            , ArrayList<Long> childIds
            , ArrayList<Long> childEntryIds
            , Set<Long> bizbillIds) {

        // Each flag is only evaluated while it is still false; once set it stays set for the
        // remaining records, and each later record's bill number joins the matching set.
        boolean hasVoucher = false;
        boolean lessCurrentPeriod = false;
        // A null array returns at once and leaves childIds, childEntryIds and bizbillIds
        // unchanged.
        if (costRecords == null) {
            return;
        }
        int cSize = costRecords.length;
        Set<String> voucherbillNumber = new HashSet<>(cSize);
        Set<String> periodbillNumber = new HashSet<>(cSize);
        Set<Long> idSet = new HashSet<>(cSize);
        // 1.批量查询凭证
        // 2.保存单据编号，提示
        // 3.检查期间
        Set<Long> costAccountIdSet = new HashSet<>(16);
        // A first pass gathers ids and cost accounts so that vouchers and current periods are each
        // fetched with one query instead of one per record.
        for (DynamicObject record : costRecords) {
            idSet.add(record.getLong("id"));
            costAccountIdSet.add(record.getLong("costaccount.id"));
        }
        Map<Long, DynamicObject> curPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIdSet);

        Map<Long, List<String>> vouSourceMap = getVouSourceMap(idSet);
        for (DynamicObject record : costRecords) {
            childIds.add(record.getLong("id"));
            bizbillIds.add(record.getLong("bizbillid"));

            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                childEntryIds.add(entry.getLong("id"));
            }
            if (!hasVoucher) {
                hasVoucher = hasVoucher(record, vouSourceMap);
            }
            if (!lessCurrentPeriod) {
                lessCurrentPeriod = lessCurrentPeriod(record, curPeriodMap);
            }

            if (hasVoucher) {
                voucherbillNumber.add(record.getString("billno"));
            }
            if (lessCurrentPeriod) {
                periodbillNumber.add(record.getString("billno"));
            }
        }
        // The voucher error is checked before the period error, so when both apply only the
        // voucher message under key PurUnWriteOffServiceProcess_1 is thrown, followed by the bill
        // number set in its toString form.
        if (hasVoucher) {
            StringBuffer msg = new StringBuffer();
            msg.append(ResManager.loadKDString("\u6838\u9500\u62c6\u5355\u751f\u6210\u7684\u6210\u672c\u8bb0\u5f55\u5df2\u751f\u6210\u51ed\u8bc1\u3002\u5355\u636e\u7f16\u53f7\u4e3a\uff1a", "PurUnWriteOffServiceProcess_1", "fi-cal-business", new Object[0])).append(voucherbillNumber);
            throw new KDBizException(msg.toString());
        }
        if (lessCurrentPeriod) {
            StringBuffer msg = new StringBuffer();
            msg.append(ResManager.loadKDString("\u53cd\u6838\u9500\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0\u4e3a\uff1a\u6838\u9500\u62c6\u5355\u751f\u6210\u7684\u6210\u672c\u8bb0\u5f55\u7684\u671f\u95f4\u6216\u6838\u9500\u65e5\u671f\u4e3a\u5f80\u671f\u3002\u5355\u636e\u7f16\u53f7", "PurUnWriteOffServiceProcess_2", "fi-cal-business", new Object[0])).append(periodbillNumber);
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * 核销拆单生成的子单是否已生成来源为A或B的凭证
     */
    protected boolean hasVoucher(DynamicObject record, Map<Long, List<String>> vouSourceMap) {
        long recordID = record.getLong("id");
        return hasVoucher(recordID, vouSourceMap);
    }

    protected boolean hasVoucher(Long recordID, Map<Long, List<String>> vouSourceMap) {
        // A record with no cal_voucher row returns false; otherwise any A or B source returns
        // true, so sources C and B give true while C alone gives false.
        List<String> voucherSources = vouSourceMap.get(recordID);
        if (voucherSources == null) {
            return false;
        }

        for (String vouchersource : voucherSources) {
            if ("A".equals(vouchersource)
                    || "B".equals(vouchersource)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断核销日期是否早于当前期间的开始日期
     */
    protected boolean lessCurrentPeriod(DynamicObject record,
                                        Map<Long, DynamicObject> curPeriodMap) {

        long costAccountID = record.getLong("costaccount.id");
        Date witeOffDate = record.getDate("writeoffdate");

        // A cost account with no current period is not treated as past.
        DynamicObject curPeriod = curPeriodMap.get(costAccountID);
        if (curPeriod == null) {

            return false;
        }
        Date currentPeriodDate = curPeriod.getDate("begindate");
        // A write-off dated on the period's begin date or later passes; only a date strictly
        // before begindate counts as past.
        if (witeOffDate.compareTo(currentPeriodDate) >= 0) {
            return false;
        }

        return true;
    }

    protected Map<Long, List<String>> getVouSourceMap(Set<Long> idSet) {

        // Groups each cal_voucher row's vouchersource under its costrecordid, so a record with two
        // voucher rows maps to a two-element list and ids without rows are absent from the map.
        Map<Long, List<String>> vouSourceMap = new HashMap<>(idSet.size());

        QFilter filter = new QFilter("costrecordid", QCP.in, idSet);

        DynamicObjectCollection coll = QueryServiceHelper.query("cal_voucher",
                "costrecordid,vouchersource",
                new QFilter[]{filter});
        for (DynamicObject info : coll) {
            List<String> list = vouSourceMap.get(info.getLong("costrecordid"));
            if (list == null) {
                list = new ArrayList<String>(16);
                vouSourceMap.put(info.getLong("costrecordid"), list);
            }
            list.add(info.getString("vouchersource"));
        }
        return vouSourceMap;
    }

    private DynamicObject[] checkMoreReocrd(Set<Long> writeOffIDSet, Set<Long> bizbillIds, boolean isPurUnWriteOff) {
        int cSize = writeOffIDSet.size();
        Set<Long> costRecordAidSet = new HashSet<>(cSize);
        // Cost records are loaded when hasMoreRecord returns false or when any cost record id was
        // collected; only a true result with costRecordAidSet empty yields an empty array. The
        // entity loaded is cal_costrecord_subentity, while the field list comes from
        // getCostReorcdField with the purchase flag.
        if (!hasMoreRecord(writeOffIDSet, costRecordAidSet, bizbillIds, isPurUnWriteOff) || !costRecordAidSet.isEmpty()) {
            QFilter q = new QFilter("id", QCP.in, costRecordAidSet);
            String field = getCostReorcdField(isPurUnWriteOff);

            DynamicObject[] costRecords =
                    BusinessDataServiceHelper.load("cal_costrecord_subentity", field, q.toArray());
            return costRecords;
        }
        return new DynamicObject[0];
    }

    /**
     * Fills costRecordAidSet with ids of cost records whose entries reference a write-off id and
     * returns false when every write-off id is referenced that way. Otherwise it returns true,
     * after throwing for any unreferenced write-off whose accounting run is still recorded as
     * running.
     */
    private boolean hasMoreRecord(Set<Long> writeOffIDSet, Set<Long> costRecordAidSet, Set<Long> bizbillIds, boolean isPurUnWriteOff) {

        Set<Long> copySet = new HashSet<>(writeOffIDSet);
        Set<Long> runningSet = new HashSet<>();
        // 1.判断是否运行中
        QFilter q = new QFilter("bizbillid", QCP.in, writeOffIDSet);
        q.and("success", QCP.equals, Character.valueOf('2'));
        try(DataSet rs = QueryServiceHelper.queryDataSet(getClass() + "hasMoreRecord", "cal_businesslog", "success,bizbillid", q.toArray(), null)){
            for (Row row : rs) {
                runningSet.add(row.getLong("bizbillid"));
            }
        }
        // Each matching cost record entry removes its writeoffid from copySet: with write-offs 10
        // and 11 and only 10 referenced, copySet ends as just 11.
        q = new QFilter("entry.writeoffid", QCP.in, writeOffIDSet);
        q.and("bizbillid",QCP.in,bizbillIds);
        try(DataSet rs = QueryServiceHelper.queryDataSet(getClass() + "hasMoreRecord", "cal_costrecord", "id,billno,costaccount,entry.id,entry.fatherentryid,entry.writeoffid", q.toArray(), null);){

            while (rs.hasNext()) {
                Row row = rs.next();
                costRecordAidSet.add(row.getLong("id"));
                copySet.remove(row.getLong("entry.writeoffid"));

            }
        }
        //如果copySet中还有数据，则核销的时候拆单了
        if(copySet.isEmpty()) {
            return false;
        }
        Set<Long> hasBillWriteOffSet = new HashSet<>(128);
        Set<Long> hasRedBillWriteOffSet = new HashSet<>(128);
        // 查询核销记录
        q = new QFilter("id",QCP.in,writeOffIDSet);
        boolean isRedBlueWrite = false;
        String verifyRecordEntity;
        if(isPurUnWriteOff){
            verifyRecordEntity = "ap_verifyrecord";
        }else{
            verifyRecordEntity = "ar_verifyrecord";
        }
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),verifyRecordEntity,
                        "id,billid,verifyrelation,entry.e_billid",
                        q.toArray(), null);){
            Set<Long> billIdSet = new HashSet<>(writeOffIDSet.size());
            Set<Long> redBillIdSet = new HashSet<>(writeOffIDSet.size());
            // Iterating and joining on copies leaves dataSet itself available for the red-blue
            // join later in this block. A purself or apfinself relation on the purchase side, or
            // salself or arfinself on the receivable side, adds the entry's e_billid.
            for (Row row : dataSet.copy()) {
                billIdSet.add(row.getLong("billid"));

                String verifyRelation = row.getString("verifyrelation");
				/* 当核销记录是红冲时，需额外判断发票情况 */
                if(isPurUnWriteOff && ("purself".equals(verifyRelation) || "apfinself".equals(verifyRelation))){
                    isRedBlueWrite = true;
                    redBillIdSet.add(row.getLong("entry.e_billid"));
                }else if(!isPurUnWriteOff && ("salself".equals(verifyRelation) || "arfinself".equals(verifyRelation))){
                    isRedBlueWrite = true;
                    redBillIdSet.add(row.getLong("entry.e_billid"));
                }
            }
            // hasBillWriteOffSet gets each write-off whose header billid already has a cost
            // record, found by joining the verify rows to cal_costrecord on billid equal to
            // bizbillid.
            q = new QFilter("bizbillid",QCP.in,billIdSet);
            try(DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "cal_costrecord",
                            "id,bizbillid",q.toArray(),null)){

                try(DataSet joinSet = dataSet.copy()
                        .join(dataSet1).on("billid","bizbillid")
                        .select(new String[]{"id as writeoffid"}, new String[]{"id as billid"}).
                                finish();){
                    for(Row row : joinSet){
                        hasBillWriteOffSet.add(row.getLong("writeoffid"));
                    }
                }
            }

            // isRedBlueWrite is set when any row in the batch has a red-blue relation, and it then
            // governs every id in the loop below; hasRedBillWriteOffSet gets write-offs whose
            // entry e_billid already has a cost record.
            if(isRedBlueWrite){
                q = new QFilter("bizbillid",QCP.in,redBillIdSet);
                try(DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_costrecord",
                        "id,bizbillid",q.toArray(),null)){

                    try(DataSet joinSet = dataSet
                            .join(dataSet1).on("entry.e_billid","bizbillid")
                            .select(new String[]{"id as writeoffid"}, new String[]{"id as billid"}).
                                    finish();){
                        for(Row row : joinSet){
                            hasRedBillWriteOffSet.add(row.getLong("writeoffid"));
                        }
                    }
                }
            }
        }
        // Throws for the first unreferenced write-off that is in runningSet and whose bills
        // already have cost records: only the header bill normally, both header and entry bill
        // when the batch is red-blue. Any other id is skipped.
        for (long id : copySet) {
            if (!runningSet.contains(id)) {
                continue;
            }
			/* 当核销记录是红冲时，需额外判断发票情况 */
            if(isRedBlueWrite){
                if(!hasBillWriteOffSet.contains(id) || !hasRedBillWriteOffSet.contains(id)){
                    continue;
                }
            }else{
                if(!hasBillWriteOffSet.contains(id)) {
                    continue;
                }
            }
            throw new KDBizException(ResManager.loadKDString("\u6838\u9500\u540e\u7684\u5b58\u8d27\u6838\u7b97\u670d\u52a1\u672a\u6267\u884c\u5b8c\u6210\u6216\u8005\u6267\u884c\u5931\u8d25\uff0c\u8bf7\u8fdb\u5165\u3010\u5b58\u8d27\u6838\u7b97-\u6838\u7b97\u5355\u636e-\u670d\u52a1\u6267\u884c\u65e5\u5fd7\u3011\u786e\u8ba4\uff0c\u5982\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u6267\u884c", "PurUnWriteOffServiceProcess_7", "fi-cal-business", new Object[0]));
        }
        return true;
    }

    /**
     * 两个实体[cal_costrecord]与[cal_costrecord_subentity]字段一样，
     * 返回要查询的字段
     *
     * @param hasCostDetail 含有成本明细
     */
    protected String getCostReorcdField(boolean hasCostDetail) {
        // Reads every field key from the chosen entity's metadata, each followed by a comma, then
        // appends four extra property paths, the last with no trailing comma. A true argument
        // selects cal_costrecord_subentity instead of cal_costrecord.
        String costRecordEntity = "cal_costrecord";
        if (hasCostDetail) {
            costRecordEntity = "cal_costrecord_subentity";
        }
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(costRecordEntity);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        fields.append("costaccount.calpolicy.convertmode,");
        fields.append("entry.seq,");
        fields.append("costaccount.calpolicy.exratetable,");
        fields.append("entry.subentryentity.id,entry.subentryentityest.id");

        return fields.toString();
    }


}
