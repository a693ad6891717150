/*
 * Turns a set of cost-difference rows, each a map of field values, into saved, submitted and
 * audited standard cost difference bills (cal_stdcostdiffbill). buildDiffBill normalizes dates,
 * groups rows into bills by a header key and into entry rows by header key plus entry key, merges
 * rows that share both keys, and adds one detail row per input map. The instance maps and the id
 * counter carry this grouping state through the loop, and buildDiffBill never clears them. Bills
 * are saved in a transaction, then submitted and audited with the collected detail parameters
 * passed as JSON. Ids and bill numbers come back keyed by source bill id.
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
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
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
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

public class CalStandardCostDiffBillServiceHelper {
    private static final Log logger = LogFactory.getLog(CalStandardCostDiffBillServiceHelper.class);
    /**
     * The thirteen difference codes. Each code c maps to input key "ddiff_c" and to entry field
     * "diff_c", and every adjust amount in this class is the sum over these codes.
     */
    private static final String[] DIFFALLOC_CREATETYPE = new String[]{"g", "h", "k", "m", "p", "q", "r", "s", "t", "c", "w", "x", "y"};
    /**
     * Header key to the bills built for it. Only the last bill in each list receives new entries;
     * a new bill is appended when that one reaches the entry limit.
     */
    private Map<String, List<DynamicObject>> billHeaderKey2BillMap = new HashMap(16);
    /**
     * Header key plus entry key to the entry row already created. A later input with the same
     * combined key is merged into this row instead of creating a new one.
     */
    private Map<String, DynamicObject> entryKey2IdMap = new HashMap(16);
    /**
     * Entry id to entry row, filled by createBillEntry.
     */
    private Map<Long, DynamicObject> entryKey2EntryInfoMap = new HashMap(16);
    /**
     * Ids generated up front, one per input map, and consumed through index only when a new entry
     * row is created, so there are never more entries than ids.
     */
    private long[] entryIds = null;
    private int index = 0;
    /**
     * Values of these fields, plus source entity, source bill id and material, form the header
     * key, and they are copied onto each new bill header.
     */
    private String[] headerFields = new String[]{"calorg", "costaccount", "billtype", "biztype", "createtype", "bizdate", "bookdate", "currency", "cstype", "billsrctype", "isupdatecost", "custsupplier", "adminorg", "srcsys", "period"};
    /**
     * Values of these fields form the entry key and are copied onto each new entry row.
     */
    private String[] entryFields = new String[]{"material", "storageorgunit", "mversion", "assist", "lot", "baseunit", "warehouse", "location", "invtype", "invstatus", "ownertype", "owner", "project", "invbillnum", "inventryseq", "invbillentryid", "invbilltype", "invbillid", "invbizentityobject", "invbiztype", "srcbillnum", "srcentryseq", "srcbillid", "srcbillentryid", "srcbilltype", "srcbizentityobject", "tracknumber","configuredcode", "ecostcenter","noupdatecalfields"};
    /**
     * Each name is written to the detail row with an "_id" suffix, for example costelement becomes
     * costelement_id.
     */
    private String[] detailFields = new String[]{"costelement", "costsubelement", "sub_material", "sub_currency"};
    private Map<Long, Integer> calorg2MaxSizeMap = new HashMap(16);
    /**
     * Extension fields from the common setting that exist as entry-level fields of
     * cal_stdcostdiffbill; filled at the start of buildDiffBill and copied onto each new entry.
     */
    private Set<String> exFields = new HashSet(16);


    /**
     * Returns null when params is null or empty. Otherwise it returns a map from source bill id
     * (as a string) to {id, billno} of the saved bill holding that source. Submit and audit
     * failures are only logged, so a returned map does not mean the bills were audited.
     */
    protected Map<String, Map<String, Object>> buildDiffBill(Set<Map<String, Object>> params) throws KDBizException {
        logger.info("CalStandardCostDiffBillServiceHelper 成本传入参数：" + params);
        if (params != null && !params.isEmpty()) {
            Set<String> exAllFields = CommonSettingHelper.getExFieldSet();
            MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");

            // Only extension fields whose parent is an entry type are kept, because
            // createBillEntry writes them onto entry rows.
            for (String exField : exAllFields) {
                IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
                if (costadjustField != null && costadjustField.getParent() instanceof EntryType) {
                    this.exFields.add(exField);
                }
            }

            // Caches, per cost account, whether costs are split by cost element, so ParamsHelper
            // is queried once per account.
            Map<Long, Boolean> calByCostElementMap = new HashMap(16);
            Long[] materialDefualtElements = CostElementHelper.getDefaultMaterialElements();
            List<CostAdjustDetailParams> detailParamsList = new ArrayList(params.size());
            this.entryIds = DBServiceHelper.genLongIds("cal_stdcostdiffbill", params.size());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (Map<String, Object> map : params) {
                logger.info("成本传入参数map：" + map);
                // Both dates are reduced to the start of their day. When bizdate is not a Date,
                // both values are read as "yyyy-MM-dd HH:mm:ss" strings, and a parse error is
                // rethrown as KDBizException.
                if (map.get("bizdate") instanceof Date) {
                    map.put("bizdate", DateUtils.getDayStartTime((Date) map.get("bizdate")));
                    map.put("bookdate", DateUtils.getDayStartTime((Date) map.get("bookdate")));
                } else {
                    try {
                        map.put("bizdate", DateUtils.getDayStartTime(sdf.parse((String) map.get("bizdate"))));
                        map.put("bookdate", DateUtils.getDayStartTime(sdf.parse((String) map.get("bookdate"))));
                    } catch (ParseException e) {
                        logger.error("CalStandardCostDiffBillServiceHelper buildDiffBill", e);
                        throw new KDBizException(e.getMessage());
                    }
                }

                // The header key also contains source entity, source bill id and material, so two
                // rows from different source bills never share a bill, even when every header
                // field matches.
                String headerKey = this.getHeaderKey(map);
                String entryKey = this.getEntryKey(map);
                String allKey = headerKey + entryKey;
                Object costElementId = map.get("costelement");
                Object costSubElementId = map.get("costsubelement");
                Long costAccountId = (Long) map.get("costaccount");
                if (!calByCostElementMap.containsKey(costAccountId)) {
                    Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
                    calByCostElementMap.put(costAccountId, calByCostElement);
                }

                boolean isCalByCostElement = calByCostElementMap.get(costAccountId);
                // For accounts not split by cost element, the default material elements replace
                // the input: index 0 becomes the sub-element and index 1 the element.
                if (!isCalByCostElement) {
                    costSubElementId = materialDefualtElements[0];
                    costElementId = materialDefualtElements[1];
                }

                DynamicObject entry = this.entryKey2IdMap.get(allKey);
                // Merge path: the row adds its differences to the existing entry and appends
                // another detail row to it.
                if (entry != null && entry.getLong("id") != 0L) {
                    // The ddiff arguments are passed in the order g,h,k,p,q,r,m,s,t,c,x,w,y, not
                    // in the order of DIFFALLOC_CREATETYPE; keep any change in step with the
                    // CostAdjustDetailParams constructor.
                    CostAdjustDetailParams parms = new CostAdjustDetailParams(entry.getLong("id"), costElementId, costSubElementId, this.getBigDecimalVal(map, "adjustamt"), this.getBigDecimalVal(map, "ddiff_g"), this.getBigDecimalVal(map, "ddiff_h"), this.getBigDecimalVal(map, "ddiff_k"), this.getBigDecimalVal(map, "ddiff_p"), this.getBigDecimalVal(map, "ddiff_q"), this.getBigDecimalVal(map, "ddiff_r"), this.getBigDecimalVal(map, "ddiff_m"), this.getBigDecimalVal(map, "ddiff_s"), this.getBigDecimalVal(map, "ddiff_t"), this.getBigDecimalVal(map, "ddiff_c"), this.getBigDecimalVal(map, "ddiff_x"), this.getBigDecimalVal(map, "ddiff_w"), this.getBigDecimalVal(map, "ddiff_y"));
                    detailParamsList.add(parms);
                    BigDecimal currAdjustAmt = entry.getBigDecimal("adjustamt");
                    BigDecimal entryAdjustAmt = currAdjustAmt == null ? BigDecimal.ZERO : currAdjustAmt;

                    // Example: an entry with adjustamt 10 and diff_g 4 that receives ddiff_g 3 and
                    // ddiff_h 2 ends with diff_g 7 and adjustamt 15. The map's own "adjustamt" is
                    // not used for the entry total.
                    for (String diffType : DIFFALLOC_CREATETYPE) {
                        entry.set("diff_" + diffType, entry.getBigDecimal("diff_" + diffType).add(this.getBigDecimalVal(map, "ddiff_" + diffType)));
                        entryAdjustAmt = entryAdjustAmt.add(this.getBigDecimalVal(map, "ddiff_" + diffType));
                    }

                    entry.set("adjustamt", entryAdjustAmt);
                    this.addDetail(entry, map);
                } else {
                    // New-entry path: the entry limit is read per calculation org, and the next
                    // pre-generated id is taken.
                    int entryMaxSize = this.getEntryMaxSize((Long) map.get("calorg"));
                    List<DynamicObject> bills = this.billHeaderKey2BillMap.get(headerKey);
                    long entryid = this.entryIds[this.index++];
                    DynamicObject bill;
                    if (bills == null) {
                        bills = new ArrayList(16);
                        this.billHeaderKey2BillMap.put(headerKey, bills);
                        bill = this.createBillHeader(map);
                        bills.add(bill);
                    } else {
                        bill = bills.get(bills.size() - 1);
                        // A full last bill triggers a new header with the same header key. For
                        // example, with a limit of 500, the 501st distinct entry opens a second
                        // bill.
                        if (bill.getDynamicObjectCollection("entryentity").size() >= entryMaxSize) {
                            bill = this.createBillHeader(map);
                            bills.add(bill);
                        }
                    }

                    entry = this.createBillEntry(bill, map, entryid);
                    this.entryKey2IdMap.put(allKey, entry);
                    CostAdjustDetailParams parms = new CostAdjustDetailParams(entryid, costElementId, costSubElementId, this.getBigDecimalVal(map, "adjustamt"), this.getBigDecimalVal(map, "ddiff_g"), this.getBigDecimalVal(map, "ddiff_h"), this.getBigDecimalVal(map, "ddiff_k"), this.getBigDecimalVal(map, "ddiff_p"), this.getBigDecimalVal(map, "ddiff_q"), this.getBigDecimalVal(map, "ddiff_r"), this.getBigDecimalVal(map, "ddiff_m"), this.getBigDecimalVal(map, "ddiff_s"), this.getBigDecimalVal(map, "ddiff_t"), this.getBigDecimalVal(map, "ddiff_c"), this.getBigDecimalVal(map, "ddiff_x"), this.getBigDecimalVal(map, "ddiff_w"), this.getBigDecimalVal(map, "ddiff_y"));
                    detailParamsList.add(parms);
                    this.addDetail(entry, map);
                }
            }

            // Flattens all bill lists into one array so they are saved in a single call.
            List<DynamicObject> bills = new ArrayList(16);

            for (List<DynamicObject> billList : this.billHeaderKey2BillMap.values()) {
                for (DynamicObject dynamicObject : billList) {
                    bills.add(dynamicObject);
                }
            }

            if (!bills.isEmpty()) {
                // The save runs inside a required transaction. The finally block closes the
                // handle, and when the save threw, a close error is attached as suppressed so the
                // original error is still the one rethrown.
                TXHandle h = TX.required();
                Throwable txError = null;

                DynamicObject[] infos;
                try {
                    infos = (DynamicObject[]) SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    txError = e;
                    throw e;
                } finally {
                    if (h != null) {
                        if (txError != null) {
                            try {
                                h.close();
                            } catch (Throwable closeError) {
                                txError.addSuppressed(closeError);
                            }
                        } else {
                            h.close();
                        }
                    }

                }

                Set<Long> ids = new HashSet(16);

                for (DynamicObject info : infos) {
                    ids.add(info.getLong("id"));
                }

                // Rights and validation checks are skipped through operation variables. The same
                // option object is reused for audit, with the detail parameters added.
                OperateOption op = OperateOption.create();
                op.setVariableValue("ishasright", "true");
                op.setVariableValue("ignoreValidation", "true");
                OperationResult result = OperationServiceHelper.executeOperate("submit", "cal_stdcostdiffbill", ids.toArray(), op);
                if (!result.isSuccess()) {
                    List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                    StringBuilder errorMsg = new StringBuilder();
                    if (!errors.isEmpty()) {
                        for (IOperateInfo error : errors) {
                            OperateInfo operror = (OperateInfo) error;
                            errorMsg.append(operror.getMessage());
                        }
                    }

                    errorMsg.append("\n");
                    errorMsg.append(result.getMessage());
                    logger.error("---------------------标准成本差异单提交失败-------------\n" + errorMsg);
                }

                // Every input row's detail parameters, serialized as JSON, go to the audit
                // operation under CostAdjustDetailParms.
                String detailParams = SerializationUtils.toJsonString(detailParamsList);
                op.setVariableValue("CostAdjustDetailParms", detailParams);
                result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", ids.toArray(), op);
                if (!result.isSuccess()) {
                    List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                    StringBuilder errorMsg = new StringBuilder();
                    if (!errors.isEmpty()) {
                        for (IOperateInfo error : errors) {
                            OperateInfo operror = (OperateInfo) error;
                            errorMsg.append(operror.getMessage());
                        }
                    }

                    errorMsg.append("\n");
                    errorMsg.append(result.getMessage());
                    logger.error("---------------------标准成本差异单审核失败-------------\n" + errorMsg);
                }

                Map<String, Map<String, Object>> resultMap = new HashMap(16);

                // All entries of one bill share the same result map. If one source bill id appears
                // on several bills, the bill processed last wins.
                for (DynamicObject info : infos) {
                    Long id = info.getLong("id");
                    String billNo = info.getString("billno");
                    Map<String, Object> map = new HashMap(4);
                    map.put("id", id);
                    map.put("billno", billNo);
                    DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");

                    for (DynamicObject row : entrys) {
                        Long srcbillid = row.getLong("srcbillid");
                        String key = srcbillid + "";
                        resultMap.put(key, map);
                    }
                }

                return resultMap;
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Each parameter array must be {amount, entry id, cost sub-element id, cost element id} to
     * match the placeholders. The amount is added to the existing detail adjust amount.
     */
    private void updateCostElement(List<Object[]> paramList) {
        String updateSql = "update t_cal_costadjust_detail set fadjustamt = fadjustamt+? where fentryid = ? and fcostsubelementid = ? and fcostelementid = ?";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
    }

    /**
     * Reads the entry id from position 1 of each array (the same layout as updateCostElement),
     * removes duplicates, and recalculates adjust cost for those entries.
     */
    private void updateBillEntryAdjustAmt(List<Object[]> paramList) {
        Set<Long> entryIds = new HashSet(16);

        for (Object[] params : paramList) {
            entryIds.add((Long) params[1]);
        }

        if (!entryIds.isEmpty()) {
            CostElementHelper.calCostAdjustCost(entryIds.toArray(new Long[0]));
        }

    }

    /**
     * Builds a new entry row on the bill with a 1-based seq. invbilltype is overwritten with the
     * header billtype after the entry fields are copied. Example: ddiff_g 5 and ddiff_m -2, with
     * all other codes absent, give diff_g 5, diff_m -2, every other diff 0, and adjustamt 3.
     */
    private DynamicObject createBillEntry(DynamicObject bill, Map<String, Object> map, long entryId) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
        int size = entry.size();
        DynamicObject entryRow = entry.addNew();

        for (String field : this.entryFields) {
            entryRow.set(field, map.get(field));
        }

        entryRow.set("id", entryId);
        entryRow.set("seq", size + 1);
        entryRow.set("invbilltype", map.get("billtype"));

        for (String exField : this.exFields) {
            entryRow.set(exField, map.get(exField));
        }

        this.entryKey2EntryInfoMap.put(entryId, entryRow);
        BigDecimal entryAdjustAmt = BigDecimal.ZERO;

        for (String diffType : DIFFALLOC_CREATETYPE) {
            entryRow.set("diff_" + diffType, this.getBigDecimalVal(map, "ddiff_" + diffType));
            entryAdjustAmt = entryAdjustAmt.add(this.getBigDecimalVal(map, "ddiff_" + diffType));
        }

        entryRow.set("adjustamt", entryAdjustAmt);
        return entryRow;
    }

    /**
     * Creates an unsaved header in status 'A' stamped with the current user and time. The bill
     * number is "CBTZ" plus an id generated for t_cal_costadjustbill, so it does not depend on any
     * numbering rule.
     */
    private DynamicObject createBillHeader(Map<String, Object> map) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");

        for (String field : this.headerFields) {
            bill.set(field, map.get(field));
        }

        bill.set("billstatus", 'A');
        bill.set("remark", ResManager.loadKDString("成本领域生成转出单", "CalStandardCostDiffBillServiceHelper_1", "fi-cal-mservice", new Object[0]));
        String userId = RequestContext.get().getUserId();
        Date date = TimeServiceHelper.now();
        bill.set("creator", userId);
        bill.set("createtime", date);
        bill.set("modifier", userId);
        bill.set("modifytime", date);
        long costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];
        String billno = "CBTZ" + costAdjustId;
        bill.set("billno", billno);
        return bill;
    }

    /**
     * Looks up the per-org map first; when it has no value, it reads "maxnumberentries" from the
     * application parameter of that org in the accounting view.
     */
    private int getEntryMaxSize(Long calorg) {
        Integer size = this.calorg2MaxSizeMap.get(calorg);
        if (size == null) {
            AppParam appParam = new AppParam("/KIUHEXROK3D", calorg);
            appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            size = (Integer) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "maxnumberentries");
        }

        return size;
    }

    /**
     * Joins the entry field values, each followed by '_'. Absent values appear as the text "null",
     * so a missing field and a field holding the string "null" give the same key.
     */
    private String getEntryKey(Map<String, Object> map) {
        StringBuilder sBuilder = new StringBuilder();

        for (String field : this.entryFields) {
            sBuilder.append(map.get(field));
            sBuilder.append('_');
        }

        return sBuilder.toString();
    }

    /**
     * Header field values are each followed by '_', then source entity, source bill id and
     * material are appended, separated by '_'.
     */
    private String getHeaderKey(Map<String, Object> map) {
        StringBuilder sBuilder = new StringBuilder();

        for (String field : this.headerFields) {
            sBuilder.append(map.get(field));
            sBuilder.append('_');
        }

        sBuilder.append(map.get("srcbizentityobject"));
        sBuilder.append("_");
        sBuilder.append(map.get("srcbillid"));
        sBuilder.append("_");
        sBuilder.append(map.get("material"));
        return sBuilder.toString();
    }

    /**
     * Loads full objects for the given bills' primary keys, using the cal_costadjust_subentity
     * entity type.
     */
    private DynamicObject[] getLoadDynamicObject(DynamicObject[] infos) {
        Set<Object> infoIds = new HashSet(32);

        for (DynamicObject object : infos) {
            infoIds.add(object.getPkValue());
        }

        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
        return BusinessDataServiceHelper.load(infoIds.toArray(), costAdjustEntityType);
    }

    /**
     * Null gives zero and BigDecimal is returned as is. A Double goes through BigDecimal.valueOf,
     * so 0.1 stays 0.1. Any other type, such as Integer or String, gives zero.
     */
    private BigDecimal getBigDecimalVal(Map<String, Object> valuesMap, String key) {
        Object val = valuesMap.get(key);
        if (val == null) {
            return BigDecimal.ZERO;
        } else if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        } else {
            return val instanceof Double ? BigDecimal.valueOf((Double) val) : BigDecimal.ZERO;
        }
    }

    /**
     * Copies every ddiff value onto the detail row and stores their sum as sub_adjustamt. Absent
     * codes count as zero.
     */
    private void setDetailParamAmt(DynamicObject detail, Map<String, Object> valuesMap) {
        BigDecimal totalAdjAmt = BigDecimal.ZERO;

        for (String diffType : DIFFALLOC_CREATETYPE) {
            BigDecimal currAmt = this.getBigDecimalVal(valuesMap, "ddiff_" + diffType);
            detail.set("ddiff_" + diffType, currAmt);
            totalAdjAmt = totalAdjAmt.add(currAmt);
        }

        detail.set("sub_adjustamt", totalAdjAmt);
    }

    /**
     * Does nothing for a null entry. Cost element and sub-element are taken from the map as passed
     * in, not from the default substitution made in buildDiffBill. Detail seq is 1-based within
     * the entry.
     */
    private void addDetail(DynamicObject entry, Map<String, Object> valuesMap) {
        if (entry != null) {
            DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
            int size = details.size();
            DynamicObject detailRow = details.addNew();

            for (String field : this.detailFields) {
                detailRow.set(field + "_id", valuesMap.get(field));
            }

            detailRow.set("seq", size + 1);
            this.setDetailParamAmt(detailRow, valuesMap);
        }
    }
}
