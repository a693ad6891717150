/*
 * Turns a set of cost rows, each a map of field values, into saved, submitted and audited cost
 * adjust bills, and returns for each source bill id the id and number of its bill.
 * buildCostAdjustBill first cuts each row's dates to the day and settles its cost element pair. It
 * then keys the row twice: billHeaderKey2BillMap picks or starts its bill, and entryKey2EntryMap
 * picks or starts its entry, through createBillHeader and createBillEntry. addDetail adds the
 * row's amount to the detail line of its element pair. These maps, exFields and calorg2MaxSizeMap
 * are instance state that the method fills and never resets.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.DateUtils;

/**
 * Builds cost adjust bills (cal_costadjust_subentity) from cost rows, the cost adjust counterpart of
 * CalStandardCostDiffBillServiceHelper: rows with equal header fields (difftype included), source bill and
 * material share a bill, rows with equal entry fields share an entry, and each element/sub-element pair of an
 * entry has one detail line. The bills are saved, submitted and audited.
 */
public class CostAdjustBillServiceHelper {
    private static final Log logger = LogFactory.getLog(CostAdjustBillServiceHelper.class);
    private static final String ENTITY = "cal_costadjust_subentity";
    /**
     * Copied onto each new bill and, followed by source form, source bill id and material, they
     * form the header key, so rows that differ in any of them never share a bill.
     */
    private final String[] headerFields = {"calorg", "costaccount", "billtype", "biztype", "createtype", "difftype", "bizdate", "bookdate", "currency", "cstype", "billsrctype", "custsupplier", "adminorg", "period"};
    /**
     * Copied onto each new entry and appended to the header key to form the entry key, so rows
     * that agree on all of them merge into one entry with a summed adjustamt.
     */
    private final String[] entryFields = {"material", "storageorgunit", "assist", "lot", "baseunit", "warehouse", "location", "invtype", "invstatus", "ownertype", "owner", "project", "calrange", "caldimension", "accounttype", "invbillnum", "inventryseq", "invbillentryid", "invbilltype", "invbillid", "invbizentityobject", "invbiztype", "transtype", "srcbillid", "srcbillentryid", "srcbilltype", "srcbizentityobject", "tracknumber", "configuredcode", "noupdatecalfields"};
    /**
     * Header key to the bills created for it; only the last bill still takes entries, and a key
     * gets more than one bill only when the entry limit is reached.
     */
    private final Map<String, List<DynamicObject>> billHeaderKey2BillMap = new HashMap<>(16);
    /**
     * Full key, meaning header key plus entry fields, to its entry, so a later row with the same
     * key adds to that entry instead of creating one.
     */
    private final Map<String, DynamicObject> entryKey2EntryMap = new HashMap<>(16);
    private final Map<Long, Integer> calorg2MaxSizeMap = new HashMap<>(16);
    /**
     * Extension fields of the entity that sit under an entry type, gathered at the start of
     * buildCostAdjustBill and copied by createBillEntry.
     */
    private final Set<String> exFields = new HashSet<>(16);

    /**
     * Returns null for null or empty input. A date string that fails to parse throws
     * KDBizException before anything is saved, while failures of submit or audit are only logged
     * by logError.
     */
    protected Map<String, Map<String, Object>> buildCostAdjustBill(Set<Map<String, Object>> params) throws KDBizException {
        logger.info("CostAdjustBillServiceHelper 成本传入参数：" + params);
        if (params == null || params.isEmpty()) {
            return null;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(ENTITY);
        for (String exField : CommonSettingHelper.getExFieldSet()) {
            IDataEntityProperty property = entityType.findProperty(exField);
            // Header-level extension fields are left out; only properties whose parent is an entry
            // type are kept.
            if (property != null && property.getParent() instanceof EntryType) {
                exFields.add(exField);
            }
        }
        Map<Long, Boolean> calByCostElementMap = new HashMap<>(16);
        Long[] materialDefaultElements = CostElementHelper.getDefaultMaterialElements();
        List<CostAdjustDetailParams> detailParamsList = new ArrayList<>(params.size());
        // One entry id is reserved per input row; rows merged into an existing entry consume none,
        // so index stays below params.size().
        long[] entryIds = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", params.size());
        int index = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Map<String, Object> map : params) {
            // Dates are cut to the day so rows differing only by time share a header.
            for (String dateField : new String[]{"bizdate", "bookdate"}) {
                Object date = map.get(dateField);
                try {
                    // A Date is used directly and any other value is cast to String and parsed
                    // with sdf, whose pattern needs both date and time parts.
                    map.put(dateField, DateUtils.getDayStartTime(date instanceof Date ? (Date) date : sdf.parse((String) date)));
                } catch (ParseException e) {
                    logger.error("CostAdjustBillServiceHelper buildCostAdjustBill", e);
                    throw new KDBizException(e.getMessage());
                }
            }
            Object costElementId = map.get("costelement");
            Object costSubElementId = map.get("costsubelement");
            Long costAccountId = (Long) map.get("costaccount");
            // Whether an account is calculated by cost element is looked up once per account and
            // cached in calByCostElementMap.
            if (!calByCostElementMap.computeIfAbsent(costAccountId, ParamsHelper::getCostElementByCostAccount)) {
                // Accounts not calculated by cost element book everything to the default material elements.
                costSubElementId = materialDefaultElements[0];
                // Index 0 of the default elements becomes the sub-element and index 1 becomes the
                // element.
                costElementId = materialDefaultElements[1];
            }
            // getKey leaves a trailing '_', so the three extra parts follow it directly; with
            // srcbizentityobject X, srcbillid 5 and material 7 the key ends in '_X_5_7', and a
            // missing value reads as 'null'.
            String headerKey = getKey(map, headerFields) + map.get("srcbizentityobject") + "_" + map.get("srcbillid") + "_" + map.get("material");
            String allKey = headerKey + getKey(map, entryFields);
            BigDecimal adjustAmt = getBigDecimalVal(map, "adjustamt");
            DynamicObject entry = entryKey2EntryMap.get(allKey);
            if (entry == null) {
                List<DynamicObject> bills = billHeaderKey2BillMap.computeIfAbsent(headerKey, k -> new ArrayList<>(16));
                DynamicObject bill = bills.isEmpty() ? null : bills.get(bills.size() - 1);
                // With a limit of 2 and three rows that have different entry keys under one header
                // key, the first bill gets two entries and a second bill gets the third.
                if (bill == null || bill.getDynamicObjectCollection("entryentity").size() >= getEntryMaxSize((Long) map.get("calorg"))) {
                    bill = createBillHeader(map);
                    bills.add(bill);
                }
                entry = createBillEntry(bill, map, entryIds[index++]);
                entryKey2EntryMap.put(allKey, entry);
            } else {
                // On a merged row only the entry total grows here; the split by element is kept by
                // addDetail below.
                entry.set("adjustamt", entry.getBigDecimal("adjustamt").add(adjustAmt));
            }
            // Runs for new and merged entries alike, so each detail line sums every row of its
            // element pair within the entry.
            addDetail(entry, costElementId, costSubElementId, map.get("sub_currency"), adjustAmt);
            // One param per input row rather than per detail line, so two rows that land on one
            // detail line give two params with the same entry id.
            CostAdjustDetailParams param = new CostAdjustDetailParams();
            param.setEntryid(entry.getLong("id"));
            param.setCostElementId((Long) costElementId);
            param.setCostSubElementId((Long) costSubElementId);
            param.setAdjustAmt(adjustAmt);
            detailParamsList.add(param);
        }
        List<DynamicObject> bills = new ArrayList<>(16);
        billHeaderKey2BillMap.values().forEach(bills::addAll);
        DynamicObject[] infos;
        // Only the save runs inside this transaction handle; submit and audit run after it is
        // closed.
        try (TXHandle h = TX.required()) {
            infos = SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject info : infos) {
            // Submit and audit act on the primary keys of the objects returned by the save.
            ids.add(info.getPkValue());
        }
        OperateOption op = OperateOption.create();
        op.setVariableValue("ishasright", "true");
        op.setVariableValue("ignoreValidation", "true");
        // The same option object is reused for the audit, which therefore carries these two flags
        // as well as the detail JSON.
        logError("submit", OperationServiceHelper.executeOperate("submit", ENTITY, ids.toArray(), op));
        // The detail lines reach the audit as a JSON variable, each carrying its entry id.
        op.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(detailParamsList));
        logError("audit", OperationServiceHelper.executeOperate("audit", ENTITY, ids.toArray(), op));
        // Source bill id -> the bill built for it.
        Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
        for (DynamicObject info : infos) {
            // One map instance is shared by all source bill ids of the bill. When one source
            // bill's rows are spread over several bills, the bill that comes later in infos
            // overwrites the earlier one.
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", info.getLong("id"));
            map.put("billno", info.getString("billno"));
            for (DynamicObject row : info.getDynamicObjectCollection("entryentity")) {
                resultMap.put(String.valueOf(row.getLong("srcbillid")), map);
            }
        }
        return resultMap;
    }

    /**
     * Returns quietly on success. Otherwise it logs every error or validation message run
     * together, then the result message, and throws nothing.
     */
    private void logError(String operation, OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        StringBuilder errorMsg = new StringBuilder();
        for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
            errorMsg.append(error.getMessage());
        }
        errorMsg.append('\n').append(result.getMessage());
        logger.error("成本调整单" + operation + " failed:\n" + errorMsg);
    }

    private DynamicObject createBillHeader(Map<String, Object> map) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String field : headerFields) {
            bill.set(field, map.get(field));
        }
        bill.set("billstatus", "A");
        bill.set("remark", ResManager.loadKDString("成本领域生成调整单", "CostAdjustBillServiceHelper_1", "fi-cal-mservice"));
        // Creator and modifier are the current user, and both times are the same now value.
        String userId = RequestContext.get().getUserId();
        Date date = TimeServiceHelper.now();
        bill.set("creator", userId);
        bill.set("createtime", date);
        bill.set("modifier", userId);
        bill.set("modifytime", date);
        // Each bill draws its own id from the generator for t_cal_costadjustbill and prefixes it
        // with 'CBTZ'.
        bill.set("billno", "CBTZ" + DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0]);
        return bill;
    }

    /**
     * The entry's seq is its 1-based position in the bill, so a third entry gets seq 3. adjustamt
     * starts at this row's amount, and later rows with the same key add to it in
     * buildCostAdjustBill.
     */
    private DynamicObject createBillEntry(DynamicObject bill, Map<String, Object> map, long entryId) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entries.addNew();
        for (String field : entryFields) {
            entry.set(field, map.get(field));
        }
        // Extension fields come only from the first row of the entry; later merged rows do not
        // change them.
        for (String exField : exFields) {
            entry.set(exField, map.get(exField));
        }
        entry.set("id", entryId);
        entry.set("seq", entries.size());
        entry.set("adjustamt", getBigDecimalVal(map, "adjustamt"));
        return entry;
    }

    /** Adds the amount to the entry's detail line of the element pair, creating the line if needed. */
    private void addDetail(DynamicObject entry, Object costElementId, Object costSubElementId, Object currencyId, BigDecimal amount) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
        for (DynamicObject detail : details) {
            // Ids are compared as strings, so equal numbers of different boxed types match, and a
            // null id matches a stored null through 'null'.
            if (String.valueOf(costElementId).equals(String.valueOf(detail.get("costelement_id")))
                    && String.valueOf(costSubElementId).equals(String.valueOf(detail.get("costsubelement_id")))) {
                detail.set("sub_adjustamt", detail.getBigDecimal("sub_adjustamt").add(amount));
                return;
            }
        }
        DynamicObject detail = details.addNew();
        detail.set("costelement_id", costElementId);
        detail.set("costsubelement_id", costSubElementId);
        detail.set("sub_currency_id", currencyId);
        // seq is 1-based: the first detail line gets 1.
        detail.set("seq", details.size());
        detail.set("sub_adjustamt", amount);
    }

    /** The organisation's maximum entries per bill (app parameter), unlimited when not set. */
    private int getEntryMaxSize(Long calorg) {
        // Looked up once per calorg and cached, from the maxnumberentries app parameter under the
        // accounting org view. When it is unset, MAX_VALUE means a header key only ever gets one
        // bill.
        return calorg2MaxSizeMap.computeIfAbsent(calorg, org -> {
            AppParam appParam = new AppParam("/KIUHEXROK3D", org);
            appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            Integer size = (Integer) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "maxnumberentries");
            return size == null ? Integer.MAX_VALUE : size;
        });
    }

    private static String getKey(Map<String, Object> map, String[] fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            // Each value is followed by '_', null reads as 'null': fields [a, b] over {a=1} give
            // '1_null_'.
            key.append(map.get(field)).append('_');
        }
        return key.toString();
    }

    /** BigDecimal and Double values are read, anything else counts as zero. */
    private static BigDecimal getBigDecimalVal(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        // BigDecimal.valueOf uses the double's string form, so 0.1 stays 0.1. Integer, Long or
        // String amounts count as zero.
        return val instanceof Double ? BigDecimal.valueOf((Double) val) : BigDecimal.ZERO;
    }
}
