/*
 * Turns fee share or fee estimate amounts into audited cost adjust bills. createBill collects the
 * distinct cost record entry ids from the params and queries those entries with their record
 * headers. It groups the params by cost record, so each record gets one new bill. Each param then
 * becomes one bill entry that copies the entry's dimensions, adds the source fields and the
 * amount. All bills are saved in one call and then audited together.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;

/**
 * Creates audited cost adjust bills (cal_costadjust_subentity) for shared or estimated fees. Each param row
 * gives, under the adjust bill's own entry field names: invbillentryid (the cost record entry adjusted),
 * adjustamt, and optionally feeprojectid, srcbillid, srcbillentryid, srcbizentityobject. One bill is made
 * per cost record, its entries carrying the cost record entry's dimensions.
 */
public class FeeShareCostAdjustBillHelper {

    /**
     * Header fields copied unchanged from the cost record to the new bill.
     */
    private static final String ENTITY = "cal_costadjust_subentity";
    private static final String[] HEAD_FIELDS = {"calorg", "costaccount", "period", "bizdate", "bookdate", "adminorg"};
    /**
     * Entry dimensions copied from the cost record entry to each adjust entry.
     */
    private static final String[] ENTRY_FIELDS = {"material", "assist", "lot", "baseunit", "warehouse", "location", "invtype",
            "invstatus", "ownertype", "owner", "project", "calrange", "caldimension", "accounttype", "tracknumber",
            "configuredcode", "mversion"};
    /**
     * Copied from the param as is; a missing key sets null.
     */
    private static final String[] SRC_FIELDS = {"feeprojectid", "srcbillid", "srcbillentryid", "srcbizentityobject"};

    private final Set<Map<String, Object>> params;
    /** Fee share (true) or fee estimate (false). */
    private final boolean isFeeShare;

    /**
     * Defaults to fee share.
     */
    public FeeShareCostAdjustBillHelper(Set<Map<String, Object>> params) {
        this(params, true);
    }

    public FeeShareCostAdjustBillHelper(Set<Map<String, Object>> params, boolean isFeeShare) {
        this.params = params;
        this.isFeeShare = isFeeShare;
    }

    public void createBill() {
        // Null or empty params create nothing.
        if (params == null || params.isEmpty()) {
            return;
        }
        // Several params may adjust the same entry, so the query asks for each entry once.
        Set<Object> entryIds = new HashSet<>(params.size());
        params.forEach(p -> entryIds.add(p.get("invbillentryid")));
        StringBuilder select = new StringBuilder("id,billno,billtype,storageorgunit,localcurrency,bizentityobject,entry.id,entry.seq");
        for (String field : HEAD_FIELDS) {
            select.append(',').append(field);
        }
        for (String field : ENTRY_FIELDS) {
            select.append(",entry.").append(field);
        }
        Map<Long, DynamicObject> recordEntries = new HashMap<>(entryIds.size());
        // The query gives one row per entry, with the header fields repeated on each row.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", select.toString(),
                new QFilter("entry.id", QCP.in, entryIds).toArray())) {
            recordEntries.put(row.getLong("entry.id"), row);
        }
        String createType = (isFeeShare ? CostAdjustBilCreateTypeEnum.FEE_SHARE : CostAdjustBilCreateTypeEnum.FEE_ESTIMATE).getValue();
        // Insertion order keeps the bills in the order their first param appears.
        Map<Long, DynamicObject> bills = new LinkedHashMap<>(16);
        for (Map<String, Object> param : params) {
            // Going through text accepts an id given as a Long or as another number type or text.
            DynamicObject record = recordEntries.get(Long.valueOf(String.valueOf(param.get("invbillentryid"))));
            // Params whose entry is not found create no entry and are skipped without notice.
            if (record == null) {
                continue;
            }
            // Bills are grouped by cost record id; the first entry of a record sets the bill's
            // header.
            DynamicObject bill = bills.computeIfAbsent(record.getLong("id"), id -> newBill(record, createType));
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            // The new entry is already in the collection, so its size is its 1-based sequence.
            entry.set("seq", bill.getDynamicObjectCollection("entryentity").size());
            for (String field : ENTRY_FIELDS) {
                entry.set(field, record.get("entry." + field));
            }
            entry.set("storageorgunit", record.get("storageorgunit"));
            entry.set("invbillid", record.get("id"));
            entry.set("invbillentryid", record.get("entry.id"));
            entry.set("invbillnum", record.get("billno"));
            entry.set("inventryseq", record.get("entry.seq"));
            entry.set("invbilltype", record.get("billtype"));
            entry.set("invbizentityobject", record.get("bizentityobject"));
            // The amount goes through its text form, so a missing adjustamt fails here.
            entry.set("adjustamt", new BigDecimal(String.valueOf(param.get("adjustamt"))));
            for (String field : SRC_FIELDS) {
                entry.set(field, param.get(field));
            }
        }
        if (bills.isEmpty()) {
            return;
        }
        // The saved copies carry the assigned primary keys used for the audit.
        DynamicObject[] saved = SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        List<Object> ids = new ArrayList<>(saved.length);
        for (DynamicObject bill : saved) {
            ids.add(bill.getPkValue());
        }
        OperationResult result = OperationServiceHelper.executeOperate("audit", ENTITY, ids.toArray(), OperateOption.create());
        if (!result.isSuccess()) {
            // A failed audit throws with the operation's message; the bills were already saved
            // before it.
            throw new KDBizException(result.getMessage());
        }
    }

    private static DynamicObject newBill(DynamicObject record, String createType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String field : HEAD_FIELDS) {
            bill.set(field, record.get(field));
        }
        bill.set("currency", record.get("localcurrency"));
        bill.set("createtype", createType);
        // Bills are created as "B" and reach the audited state only through the audit operation.
        bill.set("billstatus", "B");
        bill.set("createtime", TimeServiceHelper.now());
        // The bill number is generated from the filled-in bill and the text of the calorg value.
        bill.set("billno", BillNoHelper.getBillNo(ENTITY, bill, String.valueOf(record.get("calorg"))));
        return bill;
    }
}
