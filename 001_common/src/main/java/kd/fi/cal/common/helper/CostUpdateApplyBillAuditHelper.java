/*
 * Turns the cost differences of apply bills into difference bills, saves them, then audits them
 * all in one call. exeAudit walks each apply entry with a nonzero costdiff and calls
 * createBillHead once per apply bill, on its first such entry. Entries with equal dimension values
 * are merged into one difference entry, while each apply entry also yields its own element detail.
 * The details point to their entry only by ids drawn from IDGenerator before saving, so the save
 * must come before the audit, which runs on the saved primary keys.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * Books audited cost update apply bills (cal_costupdateapplybill): each bill's cost differences of the
 * balances become a standard cost change difference bill (cal_stdcostdiffbill, createtype C1), one entry
 * per balance dimension with one detail line per element/sub-element, which is then audited.
 */
public class CostUpdateApplyBillAuditHelper {
    private static final String DIFF_BILL = "cal_stdcostdiffbill";
    /**
     * Dimension fields that are copied onto a difference entry and also joined into the merge key;
     * a field added here splits entries that differ in it.
     */
    private static final String[] ENTRY_FIELDS = {"material", "storageorgunit", "mversion", "assist", "lot",
            "warehouse", "location", "baseunit", "invtype", "invstatus", "ownertype", "owner", "project", "tracknumber",
            "configuredcode"};

    /** Throws KDBizException when a difference bill cannot be audited. */
    public void exeAudit(DynamicObject[] applyBills) {
        // Entry ids are drawn before saving so that each detail param can name its entry.
        IDGenerator idGenerator = new IDGenerator("t_cal_stdcostdiffentry");
        List<DynamicObject> diffBills = new ArrayList<>(applyBills.length);
        List<CostAdjustDetailParams> detailParams = new ArrayList<>(16);
        for (DynamicObject applyBill : applyBills) {
            DynamicObject diffBill = null;
            Map<String, DynamicObject> diffEntries = new HashMap<>(16);
            for (DynamicObject applyEntry : applyBill.getDynamicObjectCollection("entryentity")) {
                BigDecimal costDiff = applyEntry.getBigDecimal("costdiff");
                // Null or zero differences add nothing, and an apply bill that has only such
                // entries gets no difference bill.
                if (costDiff == null || costDiff.signum() == 0) {
                    continue;
                }
                // The head and its bill number are created only once a bill shows a nonzero
                // difference.
                if (diffBill == null) {
                    diffBill = createBillHead(applyBill);
                    diffBills.add(diffBill);
                }
                // Base data values add their primary key and other values add themselves, each
                // followed by '_'; for example, material 101, storageorgunit 7 and a null mversion
                // start the key "101_7_null_".
                StringBuilder key = new StringBuilder();
                for (String field : ENTRY_FIELDS) {
                    Object value = applyEntry.get(field);
                    key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('_');
                }
                // The key map is rebuilt for each apply bill, so entries never merge across bills.
                DynamicObject diffEntry = diffEntries.get(key.toString());
                if (diffEntry == null) {
                    DynamicObjectCollection entries = diffBill.getDynamicObjectCollection("entryentity");
                    diffEntry = entries.addNew();
                    for (String field : ENTRY_FIELDS) {
                        diffEntry.set(field, applyEntry.get(field));
                    }
                    diffEntry.set("id", idGenerator.getId());
                    // Read right after addNew, so seq is the new entry's 1-based position; the
                    // third entry added gets 3.
                    diffEntry.set("seq", entries.size());
                    // The source ids are those of the first apply entry merged into this
                    // difference entry.
                    diffEntry.set("srcbillid", applyBill.getPkValue());
                    diffEntry.set("srcbillentryid", applyEntry.getPkValue());
                    diffEntry.set("srcbillnum", applyBill.getString("billno"));
                    diffEntry.set("srcbizentityobject", applyBill.getDataEntityType().getName());
                    // Zero starting values let the additions below accumulate.
                    diffEntry.set("adjustamt", BigDecimal.ZERO);
                    diffEntry.set("diff_m", BigDecimal.ZERO);
                    diffEntries.put(key.toString(), diffEntry);
                }
                // Merged entries sum their differences: 5 and -2 give 3. The detail lines stay one
                // per apply entry.
                diffEntry.set("adjustamt", diffEntry.getBigDecimal("adjustamt").add(costDiff));
                diffEntry.set("diff_m", diffEntry.getBigDecimal("diff_m").add(costDiff));
                CostAdjustDetailParams param = new CostAdjustDetailParams();
                param.setEntryid(diffEntry.getLong("id"));
                param.setCostElementId(applyEntry.getLong("costelement_id"));
                param.setCostSubElementId(applyEntry.getLong("costsubelement_id"));
                param.setAdjustAmt(costDiff);
                // Each element detail carries its difference under type M, the same column that
                // diff_m sums on the entry.
                CalStdcostdiffbillHelper.setParamSubDdiffAmt("M", costDiff, param);
                detailParams.add(param);
            }
        }
        // Without any nonzero difference nothing is saved or audited.
        if (diffBills.isEmpty()) {
            return;
        }
        Set<Object> ids = new HashSet<>(diffBills.size());
        // The audit runs on the primary keys returned by the save.
        for (DynamicObject saved : SaveServiceHelper.save(diffBills.toArray(new DynamicObject[0]))) {
            ids.add(saved.getPkValue());
        }
        OperateOption op = OperateOption.create();
        // The audit skips the permission check and validation.
        op.setVariableValue("ishasright", "true");
        op.setVariableValue("ignoreValidation", "true");
        // The element amounts reach the audit as a JSON variable keyed by entry id.
        op.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(detailParams));
        OperationResult result = OperationServiceHelper.executeOperate("audit", DIFF_BILL, ids.toArray(), op);
        // The error text joins every error or validation message, followed by the result's own
        // message.
        if (!result.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                errorMsg.append(error.getMessage());
            }
            throw new KDBizException(String.format(ResManager.loadKDString("标准成本变更差异单审核失败：%1$s",
                    "CostUpdateApplyBillAuditHelper_0", "fi-cal-common"), errorMsg + result.getMessage()));
        }
    }

    private DynamicObject createBillHead(DynamicObject applyBill) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(DIFF_BILL);
        DynamicObject calorg = applyBill.getDynamicObject("calorg");
        bill.set("calorg", calorg);
        bill.set("costaccount", applyBill.get("costaccount"));
        bill.set("currency", applyBill.get("currency"));
        bill.set("createtype", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue());
        // Both bizdate and bookdate take the apply bill's bookdate.
        bill.set("bizdate", applyBill.getDate("bookdate"));
        bill.set("bookdate", applyBill.getDate("bookdate"));
        bill.set("biztype", "A");
        bill.set("billstatus", "B");
        String userId = RequestContext.get().getUserId();
        bill.set("creator", userId);
        bill.set("createtime", TimeServiceHelper.now());
        bill.set("modifier", userId);
        bill.set("modifytime", TimeServiceHelper.now());
        // The bill number is generated for the calc org's primary key, so the apply bill must have
        // a calorg.
        bill.set("billno", BillNoHelper.getBillNo(DIFF_BILL, bill, String.valueOf(calorg.getPkValue())));
        bill.set("remark", ResManager.loadKDString("成本更新申请单生成的标准成本变更差异", "CostUpdateApplyBillAuditHelper_1", "fi-cal-common"));
        return bill;
    }
}
