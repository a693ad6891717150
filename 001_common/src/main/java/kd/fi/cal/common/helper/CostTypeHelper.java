/*
 * Resolves which cost type applies to stock in/out bills by matching each bill's cost account and
 * organisations against the cost types valid at a resolved date. Every public resolver first calls
 * getBillOrgs to collect the accounting and storage org ids of the whole batch, then fetches the
 * candidate cost types for them in one ParamsHelper.getCostTypeByOrg call, keyed as
 * "costAccountId@orgId". For each bill or entry the storage-org key is tried first and the
 * accounting-org key second, taking the first cost type whose effect and invalid dates strictly
 * bracket the date. The Org variants collect distinct cost type ids and can record an error per
 * bill, while the Bill variants map each bill id to a cost type id, defaulting to 0. The BookDate
 * variants first turn the bill's dates into one comparison time through getStandardCostDate or the
 * book date's day end.
 */
package kd.fi.cal.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DateUtils;

public class CostTypeHelper {

    /**
     * Written to only by getStandardCostDate, which logs its inputs and its adjusted result at
     * info level.
     */
    private static final Log logger = LogFactory.getLog(CostTypeHelper.class);

    /**
     * 获取出入库单据的成本类型
     * @param bills 出入库单据数组
     * @param fields 出入库字段数组[核算日期、成本账簿、核算组织、仓库组织、成本核算类型[分录]]
     * @param errMap 未找到成本类型的错误信息
     * @return 成本类型id集合
     */
    public static Set<Long> getCostTypeByOrg(DynamicObject[] bills, String[] fields , Map<Long, SynBillErrInfo> errMap) {
        // 单据成本类型
        Set<Long> costTypeIdSet = new HashSet<>(16);
        // A null or empty array returns the empty set before any metadata or parameter lookup,
        // which also keeps the bills[0] reads below from failing.
        if(bills == null || bills.length < 1){
            return costTypeIdSet;
        }
        // 出入库单据日期范围内的成本类型
        Set<Long> orgSet = getBillOrgs(bills, fields);
        // The returned map is read with keys of the form "costAccountId@orgId", and each value is
        // a set of rows carrying effectdate, invaliddate and costtype.id. Fetching it once for the
        // whole batch means the per-bill loops below query the database only when they have to
        // report an error.
        Map<String, Set<DynamicObject>> orgCostTypeMap = ParamsHelper.getCostTypeByOrg(orgSet);
        // The metadata of the first bill is applied to every bill, so the array is expected to
        // hold bills of a single entity type.
        String entityName = bills[0].getDataEntityType().getName();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        //仓库组织 字段
        IDataEntityProperty property = entityType.findProperty(fields[3]);
        // If the storage org field is not on the entity, no key can be built, and the empty set is
        // returned with nothing recorded in errMap.
        if (property == null) {
            return costTypeIdSet;
        }
        IDataEntityType parentProp = property.getParent();
        // When the storage org field sits on an entry type, the storage org is resolved for each
        // entry row; otherwise it is read once from the bill header.
        boolean isEntryProp = parentProp instanceof EntryType;
        // The template takes the cost account number as its first argument and the name as its
        // second. It is only formatted when a bill has no matching cost type.
        String errorMsg = ResManager.loadKDString("该单据的成本账簿【%1$s（%2$s）】未找到对应的成本类型,请检查“存货核算—>成本类型与组织对应表”数据是否正确。", "CostTypeHelper_1", "fi-cal-common");
        for (DynamicObject bill : bills) {
            String entityNameBill = bills[0].getDataEntityType().getName();
            //获取日期
            Date bizDate = bill.getDate(fields[0]) == null ? new Date() : bill.getDate(fields[0]);
            //成本账簿
            DynamicObject costAccount = bill.getDynamicObject(fields[1]);
            // The loaded reference's id is used when present, otherwise the raw "<field>_id"
            // value; either way the id becomes the string prefix of the lookup keys.
            String costAccountId = costAccount == null ? bill.getString(fields[1] + "_id") : costAccount.getString("id");
            //核算组织
            String calOrgKey = "";
            // For cal_initbill the accounting org may be held as a plain number instead of a
            // reference. When fields[2]_id reads 0, the value of fields[2] itself is taken: with
            // fields[2]_id = 0 and fields[2] = 42, the key ends in "@42".
            if ("cal_initbill".equals(entityNameBill)) {
                Long calorgid = bill.getLong(fields[2] + "_id") == 0 ? bill.getLong(fields[2]) : bill.getLong(fields[2] + "_id");
                calOrgKey = bill.getLong(fields[1] + "_id") + "@" + calorgid;
            } else {
                DynamicObject calOrg = bill.getDynamicObject(fields[2]);
                String calOrgId = calOrg == null ? bill.getString(fields[2] + "_id") : calOrg.getString("id");
                // 成本账簿@组织
                calOrgKey = costAccountId + "@" + calOrgId;
            }

            // 成本类型
            DynamicObject costTypeInfo;
            // Entry mode: each entry gets its own storage-org key, but all entries share the
            // bill's accounting-org key and date.
            if (isEntryProp) {
                //获取分录
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(parentProp.getName());
                for (DynamicObject entry : entrys) {
                    DynamicObject storageOrg = entry.getDynamicObject(fields[3]);
                    // Same fallback as for the cost account: the loaded reference's id, or the
                    // entry's raw "_id" value.
                    String storageOrgId = storageOrg == null ? entry.getString(fields[3] + "_id") : storageOrg.getString("id");
                    String storageOrgKey = "";
                    if ("cal_initbill".equals(entityNameBill)) {
                        Long storageId = entry.getLong(fields[3] + "_id") == 0 ? entry.getLong(fields[3]) : entry.getLong(fields[3] + "_id");
                        storageOrgKey = bill.getString(fields[1] + "_id") + "@" + storageId;
                    } else {
                        // 成本账簿@组织
                        storageOrgKey = costAccountId + "@" + storageOrgId;
                    }
                    // Only entries whose cost accounting type in fields[4] equals "D" are
                    // resolved; other entries add nothing and raise no error.
                    String costAccountType = entry.getString(fields[4]);
                    // 如果不是标准，跳过该分录
                    if (!"D".equals(costAccountType)) {
                        continue;
                    }
                    // Reset for each entry so a match found for an earlier entry cannot carry
                    // over.
                    costTypeInfo = null;
                    //仓库成本类型
                    Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
                    if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                        for (DynamicObject costType : storageOrgCostTypeSet) {
                            //生效日期 < 业务日期 < 失效日期
                            if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                costTypeInfo = costType;
                                break;
                            }
                        }
                    }
                    // 仓库组织未找到匹配的
                    if (costTypeInfo == null) {
                        // 核算组织成本类型
                        Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                        // Same date test as for the storage org, applied to the accounting org's
                        // candidates.
                        if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                            for (DynamicObject costType : calOrgCostTypeSet) {
                                if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                    costTypeInfo = costType;
                                    break;
                                }
                            }
                        }
                    }
                    // 仓库组织、核算组织都没找到对应成本类型，报错
                    if(costTypeInfo == null){
                        // With a null errMap a failure is skipped silently. Otherwise the cost
                        // account's number and name are queried for the message, and the error is
                        // stored under the bill's bizbillid with code "3", so a later failing
                        // entry of the same bill replaces an earlier one.
                        if(errMap != null){
                            QFilter q = new QFilter("id", "=", Long.valueOf(costAccountId));
                            DynamicObject accountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "name,number", q.toArray());
                            errMap.put(bill.getLong("bizbillid"),new SynBillErrInfo("3",String.format(errorMsg, accountInfo.getString("number"), accountInfo.getString("name"))));
                        }
                        continue;
                    }
                    // 添加到set
                    costTypeIdSet.add(costTypeInfo.getLong("costtype.id"));
                }
            } else {// 不是分录
                //仓库组织
                DynamicObject storageOrg = bill.getDynamicObject(fields[3]);
                // Header mode: the storage org comes from the bill itself, so at most one cost
                // type is resolved per bill.
                String storageOrgId = storageOrg == null ? bill.getString(fields[3] + "_id") : storageOrg.getString("id");

                //成本核算类型 字段
                property = entityType.findProperty(fields[4]);
                if (property == null) {
                    // Returns mid-loop, keeping whatever ids earlier bills already added.
                    return costTypeIdSet;
                }
                parentProp = property.getParent();
                //获取分录
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(parentProp.getName());
                // Set when any entry is "D"; a bill with no entries or no "D" entries is skipped
                // with no error.
                boolean isHasStdAccountType = false; //是否有标准成本类型分录
                for (DynamicObject entry : entrys) {
                    String costAccountType = entry.getString(fields[4]);
                    // 是标准则标记
                    if ("D".equals(costAccountType)) {
                        isHasStdAccountType = true;
                    }
                }
                // 包含"标准"的成本类型
                if (isHasStdAccountType) {
                    // Built from the header storage org and the bill's cost account, in the same
                    // "account@org" form as calOrgKey.
                    String storageOrgKey = costAccountId + "@" + storageOrgId;
                    //仓库成本类型
                    costTypeInfo = null;
                    Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
                    if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                        for (DynamicObject costType : storageOrgCostTypeSet) {
                            //生效日期 < 业务日期 < 失效日期
                            if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                costTypeInfo = costType;
                                break;
                            }
                        }
                    }
                    // 仓库组织未找到匹配的
                    if (costTypeInfo == null) {
                        // 核算组织成本类型
                        Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                        if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                            for (DynamicObject costType : calOrgCostTypeSet) {
                                if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                    costTypeInfo = costType;
                                    break;
                                }
                            }
                        }
                    }
                    // At most one error per bill in header mode, since the lookup runs once for
                    // the bill.
                    if(costTypeInfo == null){
                        if(errMap != null){
                            QFilter q = new QFilter("id", "=", Long.valueOf(costAccountId));
                            DynamicObject accountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "name,number", q.toArray());
                            errMap.put(bill.getLong("bizbillid"),new SynBillErrInfo("3",String.format(errorMsg, accountInfo.getString("number"), accountInfo.getString("name"))));
                        }
                    }else{
                        costTypeIdSet.add(costTypeInfo.getLong("costtype.id"));
                    }
                }
            }

        }
        // The set holds distinct cost type ids for the whole batch, so it does not say which bill
        // produced which id.
        return costTypeIdSet;
    }

    /**
     * 获取出入库单据对应的成本类型
     * @param bills 出入库单据数组
     * @param fields 出入库字段数组[核算日期、成本账簿、核算组织、仓库组织]
     * @return key: 单据内码, value: 成本类型Id
     */
    public static Map<Long, Long> getCostTypeByBill(DynamicObject[] bills, String[] fields) {
        // 单据-成本类型
        Map<Long, Long> costTypeIdMap = new HashMap<>(16);
        // A null or empty array gives an empty map without any lookups.
        if(bills == null || bills.length < 1){
            return costTypeIdMap;
        }
        // 默认成本类型为0
        for (DynamicObject bill : bills) {
            // Every bill id is preset to 0, so the result has a key for each bill, and 0 means no
            // valid cost type was found.
            costTypeIdMap.put(bill.getLong("id"), 0L);
        }
        // 出入库单据日期范围内的成本类型
        Set<Long> orgSet = getBillOrgs(bills, fields);
        String entityName = bills[0].getDataEntityType().getName();
        Map<String, Set<DynamicObject>> orgCostTypeMap = ParamsHelper.getCostTypeByOrg(orgSet);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        //仓库组织 字段
        IDataEntityProperty property = entityType.findProperty(fields[3]);
        // A missing storage org field leaves every bill at its default 0.
        if (property == null) {
            return costTypeIdMap;
        }
        IDataEntityType parentProp = property.getParent();
        boolean isEntryProp = parentProp instanceof EntryType;
        for (DynamicObject bill : bills) {
            //获取日期
            Date bizDate = bill.getDate(fields[0]) == null ? new Date() : bill.getDate(fields[0]);
            //核算组织
            String calOrgKey = "";
            // Unlike the other entities, the cal_initbill key uses the raw fields[1]_id string and
            // the numeric accounting org id, with the same fallback to fields[2] when the _id
            // value reads 0.
            if ("cal_initbill".equals(entityName)) {
                Long calorgid = bill.getLong(fields[2] + "_id") == 0 ? bill.getLong(fields[2]) : bill.getLong(fields[2] + "_id");
                calOrgKey = bill.getString(fields[1] + "_id") + "@" + calorgid;
            } else {
                //成本账簿
                DynamicObject costAccount = bill.getDynamicObject(fields[1]);
                String costAccountId = costAccount == null ? bill.getString(fields[1] + "_id") : costAccount.getString("id");
                DynamicObject calOrg = bill.getDynamicObject(fields[2]);
                String calOrgId = calOrg == null ? bill.getString(fields[2] + "_id") : calOrg.getString("id");
                // 成本账簿@组织
                calOrgKey = costAccountId + "@" + calOrgId;
            }

            // 成本类型
            DynamicObject costTypeInfo;
            if (isEntryProp) {
                //获取分录
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(parentProp.getName());
                // No "D" filter applies here: every entry is matched, whatever its cost accounting
                // type.
                for (DynamicObject entry : entrys) {
                    String storageOrgKey = "";
                    if ("cal_initbill".equals(entityName)) {
                        // For cal_initbill a storage org _id of 0 falls back to the plain
                        // fields[3] value, as for the accounting org.
                        Long storageId = entry.getLong(fields[3] + "_id") == 0 ? entry.getLong(fields[3]) : entry.getLong(fields[3] + "_id");
                        storageOrgKey = bill.getString(fields[1] + "_id") + "@" + storageId;
                    } else {
                        //成本账簿
                        DynamicObject costAccount = bill.getDynamicObject(fields[1]);
                        String costAccountId = costAccount == null ? bill.getString(fields[1] + "_id") : costAccount.getString("id");
                        DynamicObject storageOrg = entry.getDynamicObject(fields[3]);
                        String storageOrgId = storageOrg == null ? entry.getString(fields[3] + "_id") : storageOrg.getString("id");
                        storageOrgKey = costAccountId + "@" + storageOrgId;
                    }
                    // Cleared for each entry so that only a match for this entry can be written
                    // below.
                    costTypeInfo = null;
                    //仓库成本类型
                    Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
                    if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                        for (DynamicObject costType : storageOrgCostTypeSet) {
                            //生效日期 < 业务日期 < 失效日期
                            if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                costTypeInfo = costType;
                                break;
                            }
                        }
                    }
                    // 仓库组织未找到匹配的
                    if (costTypeInfo == null) {
                        // 核算组织成本类型
                        Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                        if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                            for (DynamicObject costType : calOrgCostTypeSet) {
                                if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                    costTypeInfo = costType;
                                    break;
                                }
                            }
                        }
                    }
                    // An unmatched entry leaves the bill's value as it was, and each match
                    // overwrites it. If entry A matches type 100 and entry B matches type 200, the
                    // bill ends up mapped to 200.
                    if(costTypeInfo == null){
                        continue;
                    }
                    else{
                        // 如果有对应的成本类型，保存下来，否则，默认为0
                        costTypeIdMap.put(bill.getLong("id"), costTypeInfo.getLong("costtype.id"));
                    }
                }
            } else {// 不是分录
                // 仓库组织
                DynamicObject storageOrg = bill.getDynamicObject(fields[3]);
                // Header mode takes both the storage org and the cost account from the bill, so a
                // single lookup decides the bill's cost type.
                String storageOrgId = storageOrg == null ? bill.getString(fields[3] + "_id") : storageOrg.getString("id");
                //成本账簿
                DynamicObject costAccount = bill.getDynamicObject(fields[1]);
                String costAccountId = costAccount == null ? bill.getString(fields[1] + "_id") : costAccount.getString("id");
                String storageOrgKey = costAccountId + "@" + storageOrgId;
                costTypeInfo = null;
                //仓库成本类型
                Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
                if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                    for (DynamicObject costType : storageOrgCostTypeSet) {
                        //生效日期 < 业务日期 < 失效日期
                        if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                            costTypeInfo = costType;
                            break;
                        }
                    }
                }
                // 仓库组织未找到匹配的
                if (costTypeInfo == null) {
                    // 核算组织成本类型
                    Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                    if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                        for (DynamicObject costType : calOrgCostTypeSet) {
                            if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                costTypeInfo = costType;
                                break;
                            }
                        }
                    }
                }
                // 如果有对应的成本类型，保存下来，否则，默认为0
                if (costTypeInfo != null) {
                    costTypeIdMap.put(bill.getLong("id"), costTypeInfo.getLong("costtype.id"));
                }
            }

        }
        // Keys are the bills' "id" values, not bizbillid as in the error maps of the Org variants.
        return costTypeIdMap;
    }

    /**
     * 获取出入库单据的涉及组织
     * @param bills 出入库单据数组
     * @param fields 出入库字段数组[核算日期、成本账簿、核算组织、仓库组织]
     * @return 核算组织与仓库组织id集合
     */
    private static Set<Long> getBillOrgs(DynamicObject[] bills, String[] fields) {
        // 单据涉及的组织
        Set<Long> orgIdSet = new HashSet<>(16);
        // The empty case mirrors the callers, which have already returned before reaching here.
        if(bills == null || bills.length < 1){
            return orgIdSet;
        }
        String entityName = bills[0].getDataEntityType().getName();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        //仓库组织 字段
        IDataEntityProperty property = entityType.findProperty(fields[3]);
        // Without the storage org field no org ids are collected, and the empty set is passed on
        // to ParamsHelper.
        if (property == null) {
            return orgIdSet;
        }
        IDataEntityType parentProp = property.getParent();
        boolean isEntryProp = parentProp instanceof EntryType;
        for (DynamicObject bill : bills) {
            //核算组织
            if ("cal_initbill".equals(entityName) && !(bill.get(fields[2]) instanceof DynamicObject)) {
                orgIdSet.add(bill.getLong(fields[2]));
            } else {
                DynamicObject calOrg = bill.getDynamicObject(fields[2]);
                // A missing reference falls back to the raw "_id" value. A bill with neither gives
                // whatever getLong returns for that field, which then joins the set like any other
                // id.
                if(calOrg == null){
                    orgIdSet.add(bill.getLong(fields[2] + "_id"));
                }else{
                    orgIdSet.add(calOrg.getLong("id"));
                }
            }
            // The entry-or-header decision uses the same rule as the callers, so the collected ids
            // match the keys they will build.
            if (isEntryProp) {
                //获取分录
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(parentProp.getName());
                for (DynamicObject entry : entrys) {
                    DynamicObject storageOrg = entry.getDynamicObject(fields[3]);
                    if(storageOrg == null){
                        orgIdSet.add(entry.getLong(fields[3] + "_id"));
                    }else{
                        orgIdSet.add(storageOrg.getLong("id"));
                    }
                }
            } else {
                //仓库组织
                DynamicObject storageOrg = bill.getDynamicObject(fields[3]);
                if(storageOrg == null){
                    orgIdSet.add(bill.getLong(fields[3] + "_id"));
                }else{
                    orgIdSet.add(storageOrg.getLong("id"));
                }
            }
        }
        // Holds accounting and storage org ids only; the cost account ids used in the lookup keys
        // are not part of it.
        return orgIdSet;
    }

    /**
     * 获取成本类型
     * @param ids 成本类型内码/id集合
     * @return key: 成本类型id, value: 成本类型
     */
    public static Map<Long, DynamicObject>  getCostTypeInfos(Set<Long> ids) {
        // Filters cad_costtype rows by an "in" condition over the given ids.
        QFilter filter = new QFilter("id", "in", ids);
        // Only id, name and number are loaded, so the returned objects carry just those fields.
        DynamicObject[] costTypeInfos = BusinessDataServiceHelper.load("cad_costtype", "id,name,number", filter.toArray());
        Map<Long, DynamicObject> costTypeInfoMap = new HashMap<>(16);
        // Ids with no matching row are simply absent from the map, so callers should expect get to
        // return null for them.
        for (DynamicObject costTypeInfo : costTypeInfos) {
            costTypeInfoMap.put(costTypeInfo.getLong("id"), costTypeInfo);
        }
        return costTypeInfoMap;
    }


    /**
     * 获取出入库单据对应的成本类型
     * @param bills 出入库单据数组
     * @param fields 出入库字段数组
     * @return key: 单据内码, value: 成本类型Id
     */
    public static Map<Long, Long> getCostTypeByBillAndBookDate(DynamicObject[] bills, String[] fields, int type) {
        // 单据-成本类型
        Map<Long, Long> costTypeIdMap = new HashMap<>(16);
        if(bills == null || bills.length < 1){
            return costTypeIdMap;
        }
        // 默认成本类型为0
        for (DynamicObject bill : bills) {
            // As in getCostTypeByBill, every bill starts at 0, meaning no cost type found.
            costTypeIdMap.put(bill.getLong("id"), 0L);
        }
        // 出入库单据日期范围内的成本类型
        Set<Long> orgSet = getBillOrgs(bills, fields);
        String entityName = bills[0].getDataEntityType().getName();
        Map<String, Set<DynamicObject>> orgCostTypeMap = ParamsHelper.getCostTypeByOrg(orgSet);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        //仓库组织 字段
        IDataEntityProperty property = entityType.findProperty(fields[3]);
        if (property == null) {
            return costTypeIdMap;
        }
        IDataEntityType parentProp = property.getParent();
        boolean isEntryProp = parentProp instanceof EntryType;
        for (DynamicObject bill : bills) {
            //获取日期
            Date bizDate = bill.getDate(fields[0]) == null ? new Date() : bill.getDate(fields[0]);
            // Here fields[4] is the book date, not the cost accounting type it is in the Org
            // variants; a missing value falls back to the current time.
            Date bookDate = bill.getDate(fields[4]) == null ? new Date() : bill.getDate(fields[4]);
            // With type 0 the fields[0] value is passed as the audit time, and the comparison time
            // becomes the book date's day at the audit's clock time, or the book date's day end
            // when the days differ. Any other type compares against the book date's day end,
            // whatever fields[0] holds.
            if (type == 0) {
                bizDate = getStandardCostDate(bizDate, bookDate);
            }else{
                bizDate = DateUtils.getDayEndTime(bookDate);
            }
            //核算组织
            String calOrgKey = "";
            // Same cal_initbill key rule as getCostTypeByBill: raw fields[1]_id joined with the
            // numeric accounting org id.
            if ("cal_initbill".equals(entityName)) {
                Long calorgid = bill.getLong(fields[2] + "_id") == 0 ? bill.getLong(fields[2]) : bill.getLong(fields[2] + "_id");
                calOrgKey = bill.getString(fields[1] + "_id") + "@" + calorgid;
            } else {
                //成本账簿
                DynamicObject costAccount = bill.getDynamicObject(fields[1]);
                String costAccountId = costAccount == null ? bill.getString(fields[1] + "_id") : costAccount.getString("id");
                DynamicObject calOrg = bill.getDynamicObject(fields[2]);
                String calOrgId = calOrg == null ? bill.getString(fields[2] + "_id") : calOrg.getString("id");
                // 成本账簿@组织
                calOrgKey = costAccountId + "@" + calOrgId;
            }

            // 成本类型
            DynamicObject costTypeInfo;
            // The resolution below is the same as in getCostTypeByBill; only the comparison time
            // differs.
            if (isEntryProp) {
                //获取分录
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(parentProp.getName());
                for (DynamicObject entry : entrys) {
                    String storageOrgKey = "";
                    if ("cal_initbill".equals(entityName)) {
                        Long storageId = entry.getLong(fields[3] + "_id") == 0 ? entry.getLong(fields[3]) : entry.getLong(fields[3] + "_id");
                        storageOrgKey = bill.getString(fields[1] + "_id") + "@" + storageId;
                    } else {
                        //成本账簿
                        DynamicObject costAccount = bill.getDynamicObject(fields[1]);
                        String costAccountId = costAccount == null ? bill.getString(fields[1] + "_id") : costAccount.getString("id");
                        DynamicObject storageOrg = entry.getDynamicObject(fields[3]);
                        String storageOrgId = storageOrg == null ? entry.getString(fields[3] + "_id") : storageOrg.getString("id");
                        storageOrgKey = costAccountId + "@" + storageOrgId;
                    }
                    // Reset for each entry so that an unmatched entry cannot rewrite the bill with
                    // an earlier entry's match.
                    costTypeInfo = null;
                    //仓库成本类型
                    Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
                    if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                        for (DynamicObject costType : storageOrgCostTypeSet) {
                            //生效日期 < 业务日期 < 失效日期
                            if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                costTypeInfo = costType;
                                break;
                            }
                        }
                    }
                    // 仓库组织未找到匹配的
                    if (costTypeInfo == null) {
                        // 核算组织成本类型
                        Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                        if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                            for (DynamicObject costType : calOrgCostTypeSet) {
                                if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                    costTypeInfo = costType;
                                    break;
                                }
                            }
                        }
                    }
                    // Unmatched entries leave the value alone, and the last matching entry of a
                    // bill decides its cost type.
                    if(costTypeInfo == null){
                        continue;
                    }
                    else{
                        // 如果有对应的成本类型，保存下来，否则，默认为0
                        costTypeIdMap.put(bill.getLong("id"), costTypeInfo.getLong("costtype.id"));
                    }
                }
            } else {// 不是分录
                // 仓库组织
                DynamicObject storageOrg = bill.getDynamicObject(fields[3]);
                // Header mode: storage org and cost account both come from the bill, giving one
                // storage-org key per bill.
                String storageOrgId = storageOrg == null ? bill.getString(fields[3] + "_id") : storageOrg.getString("id");
                //成本账簿
                DynamicObject costAccount = bill.getDynamicObject(fields[1]);
                String costAccountId = costAccount == null ? bill.getString(fields[1] + "_id") : costAccount.getString("id");
                String storageOrgKey = costAccountId + "@" + storageOrgId;
                costTypeInfo = null;
                //仓库成本类型
                Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
                if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                    for (DynamicObject costType : storageOrgCostTypeSet) {
                        //生效日期 < 业务日期 < 失效日期
                        if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                            costTypeInfo = costType;
                            break;
                        }
                    }
                }
                // 仓库组织未找到匹配的
                if (costTypeInfo == null) {
                    // 核算组织成本类型
                    Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                    if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                        for (DynamicObject costType : calOrgCostTypeSet) {
                            if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                costTypeInfo = costType;
                                break;
                            }
                        }
                    }
                }
                // 如果有对应的成本类型，保存下来，否则，默认为0
                if (costTypeInfo != null) {
                    costTypeIdMap.put(bill.getLong("id"), costTypeInfo.getLong("costtype.id"));
                }
            }

        }
        // Callers can read a value for every bill id passed in, since every bill was preset.
        return costTypeIdMap;
    }

    /**
     * 获取出入库单据的成本类型
     * @param bills 出入库单据数组
     * @param fields 出入库字段数组[核算日期、成本账簿、核算组织、仓库组织、成本核算类型[分录]、单据日期]
     * @param errMap 未找到成本类型的错误信息
     * @return 成本类型id集合
     */
    public static Set<Long> getCostTypeByOrgAndBookDate(DynamicObject[] bills, String[] fields , Map<Long, SynBillErrInfo> errMap, int type) {
        // 单据成本类型
        Set<Long> costTypeIdSet = new HashSet<>(16);
        // Same early return as getCostTypeByOrg for a null or empty array.
        if(bills == null || bills.length < 1){
            return costTypeIdSet;
        }
        // 出入库单据日期范围内的成本类型
        Set<Long> orgSet = getBillOrgs(bills, fields);
        Map<String, Set<DynamicObject>> orgCostTypeMap = ParamsHelper.getCostTypeByOrg(orgSet);
        String entityName = bills[0].getDataEntityType().getName();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        //仓库组织 字段
        IDataEntityProperty property = entityType.findProperty(fields[3]);
        if (property == null) {
            return costTypeIdSet;
        }
        IDataEntityType parentProp = property.getParent();
        boolean isEntryProp = parentProp instanceof EntryType;
        String errorMsg = ResManager.loadKDString("该单据的成本账簿【%1$s（%2$s）】未找到对应的成本类型,请检查“存货核算—>成本类型与组织对应表”数据是否正确。", "CostTypeHelper_1", "fi-cal-common");
        for (DynamicObject bill : bills) {
            // 核算组织是否取标准成本
            Boolean isgetstdcost = (Boolean)ParamsHelper.getAppParam(bill.getLong("calorg_id"), "isgetstdcost");
            String entityNameBill = bills[0].getDataEntityType().getName();
            //获取日期
            Date bizDate = bill.getDate(fields[0]) == null ? new Date() : bill.getDate(fields[0]);
            // fields[5] holds the book date here; fields[4] keeps its meaning as the cost
            // accounting type.
            Date bookDate = bill.getDate(fields[5]) == null ? new Date() : bill.getDate(fields[5]);
            // Same date rule as getCostTypeByBillAndBookDate: type 0 combines the audit time in
            // fields[0] with the book date through getStandardCostDate, and any other type uses
            // the book date's day end.
            if (type == 0) {
                bizDate = getStandardCostDate(bizDate, bookDate);
            }else{
                bizDate = DateUtils.getDayEndTime(bookDate);
            }
            //成本账簿
            DynamicObject costAccount = bill.getDynamicObject(fields[1]);
            String costAccountId = costAccount == null ? bill.getString(fields[1] + "_id") : costAccount.getString("id");
            //核算组织
            String calOrgKey = "";
            if ("cal_initbill".equals(entityNameBill)) {
                Long calorgid = bill.getLong(fields[2] + "_id") == 0 ? bill.getLong(fields[2]) : bill.getLong(fields[2] + "_id");
                // The cal_initbill key is built from the numeric cost account id, while
                // non-initbill keys use the id string read at 599.
                calOrgKey = bill.getLong(fields[1] + "_id") + "@" + calorgid;
            } else {
                DynamicObject calOrg = bill.getDynamicObject(fields[2]);
                String calOrgId = calOrg == null ? bill.getString(fields[2] + "_id") : calOrg.getString("id");
                // 成本账簿@组织
                calOrgKey = costAccountId + "@" + calOrgId;
            }
            // 成本类型
            DynamicObject costTypeInfo;
            if (isEntryProp) {
                //获取分录
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(parentProp.getName());
                for (DynamicObject entry : entrys) {
                    DynamicObject storageOrg = entry.getDynamicObject(fields[3]);
                    String storageOrgId = storageOrg == null ? entry.getString(fields[3] + "_id") : storageOrg.getString("id");
                    String storageOrgKey = "";
                    if ("cal_initbill".equals(entityNameBill)) {
                        // For cal_initbill the storage org falls back to the plain fields[3] value
                        // when its _id reads 0.
                        Long storageId = entry.getLong(fields[3] + "_id") == 0 ? entry.getLong(fields[3]) : entry.getLong(fields[3] + "_id");
                        storageOrgKey = bill.getString(fields[1] + "_id") + "@" + storageId;
                    } else {
                        // 成本账簿@组织
                        storageOrgKey = costAccountId + "@" + storageOrgId;
                    }
                    String costAccountType = entry.getString(fields[4]);
                    // 如果不是标准且不取标准成本，跳过该分录
                    if (!"D".equals(costAccountType) && !isgetstdcost) {
                        continue;
                    }
                    // Cleared for each entry before the storage org and then the accounting org
                    // candidates are tried.
                    costTypeInfo = null;
                    //仓库成本类型
                    Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
                    if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                        for (DynamicObject costType : storageOrgCostTypeSet) {
                            //生效日期 < 业务日期 < 失效日期
                            if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                costTypeInfo = costType;
                                break;
                            }
                        }
                    }
                    // 仓库组织未找到匹配的
                    if (costTypeInfo == null) {
                        // 核算组织成本类型
                        Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                        if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                            for (DynamicObject costType : calOrgCostTypeSet) {
                                if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                    costTypeInfo = costType;
                                    break;
                                }
                            }
                        }
                    }
                    // 仓库组织、核算组织都没找到对应成本类型，报错
                    if(costTypeInfo == null){
                        // The error is stored under bizbillid with code "3". Several failing
                        // entries of one bill leave only the last message in the map.
                        if(errMap != null){
                            QFilter q = new QFilter("id", "=", Long.valueOf(costAccountId));
                            DynamicObject accountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "name,number", q.toArray());
                            errMap.put(bill.getLong("bizbillid"),new SynBillErrInfo("3",String.format(errorMsg, accountInfo.getString("number"), accountInfo.getString("name"))));
                        }
                        continue;
                    }
                    // 添加到set
                    costTypeIdSet.add(costTypeInfo.getLong("costtype.id"));
                }
            } else {// 不是分录
                //仓库组织
                DynamicObject storageOrg = bill.getDynamicObject(fields[3]);
                String storageOrgId = storageOrg == null ? bill.getString(fields[3] + "_id") : storageOrg.getString("id");

                //成本核算类型 字段
                property = entityType.findProperty(fields[4]);
                // As in getCostTypeByOrg, a missing cost accounting type field ends the whole call
                // and returns the ids gathered so far.
                if (property == null) {
                    return costTypeIdSet;
                }
                parentProp = property.getParent();
                //获取分录
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(parentProp.getName());
                boolean isHasStdAccountType = false; //是否有标准成本类型分录
                for (DynamicObject entry : entrys) {
                    String costAccountType = entry.getString(fields[4]);
                    // 是标准或取标准成本则标记
                    if ("D".equals(costAccountType) || isgetstdcost) {
                        isHasStdAccountType = true;
                    }
                }
                // 包含"标准"的成本类型
                if (isHasStdAccountType) {
                    // One key per bill, built from the header storage org.
                    String storageOrgKey = costAccountId + "@" + storageOrgId;
                    //仓库成本类型
                    costTypeInfo = null;
                    Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
                    if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                        for (DynamicObject costType : storageOrgCostTypeSet) {
                            //生效日期 < 业务日期 < 失效日期
                            if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                costTypeInfo = costType;
                                break;
                            }
                        }
                    }
                    // 仓库组织未找到匹配的
                    if (costTypeInfo == null) {
                        // 核算组织成本类型
                        Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                        if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                            for (DynamicObject costType : calOrgCostTypeSet) {
                                if (costType.getDate("effectdate").before(bizDate) && costType.getDate("invaliddate").after(bizDate)) {
                                    costTypeInfo = costType;
                                    break;
                                }
                            }
                        }
                    }
                    // Header mode records at most one error per bill, again keyed by bizbillid.
                    if(costTypeInfo == null){
                        if(errMap != null){
                            QFilter q = new QFilter("id", "=", Long.valueOf(costAccountId));
                            DynamicObject accountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "name,number", q.toArray());
                            errMap.put(bill.getLong("bizbillid"),new SynBillErrInfo("3",String.format(errorMsg, accountInfo.getString("number"), accountInfo.getString("name"))));
                        }
                    }else{
                        costTypeIdSet.add(costTypeInfo.getLong("costtype.id"));
                    }
                }
            }

        }
        // Holds distinct ids across all bills; a bill whose lookup failed only shows up in errMap.
        return costTypeIdSet;
    }

    /**
     * 获取标准成本重算业务日期
     * @param auditdate 单据审核时间，精确到时分秒
     * @param bookdate 单据业务日期
     * @return 两者都不为空时返回处理后的业务日期，否则返回审核时间
     */
    public static Date getStandardCostDate(Date auditdate, Date bookdate){
        // Both inputs are logged before any null check, so null values appear in the log as
        // "null".
        logger.info("CostTypeHelper-getStandardCostDate auditdate："+auditdate);
        logger.info("CostTypeHelper-getStandardCostDate bookdate1："+bookdate);
        // The callers in this class always pass non-null dates because they fall back to the
        // current time. A direct caller passing a null gets the audit date back unchanged, which
        // may itself be null.
        if (null != auditdate && null != bookdate){
            // On the same calendar day, the result is the book date's day at the audit's hour,
            // minute and second: an audit at 14:05:30 gives the book day at 14:05:30. On different
            // days the result is the book date's day end from DateUtils.getDayEndTime, so cost
            // types valid at any point up to that end can match.
            if (DateUtils.isTheSameDay(auditdate, bookdate)) {
                // 业务日期与审核日期为同一天
                bookdate = DateUtils.getDayStartTime(bookdate);
                // 取审核时间的时分秒
                int hour = DateUtils.getIntByDate(auditdate, Calendar.HOUR_OF_DAY);
                int minute = DateUtils.getIntByDate(auditdate, Calendar.MINUTE);
                int second = DateUtils.getIntByDate(auditdate, Calendar.SECOND);
                // The default Calendar instance is used, so the day and time fields are read in
                // the default time zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bookdate);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                bookdate = calendar.getTime();
            }else{
                // 业务日期与审核日期不是同一天，取业务日期当天结束时间
                bookdate = DateUtils.getDayEndTime(bookdate);
            }
            // Logs the adjusted value, which is what callers compare against the cost types'
            // effect and invalid dates.
            logger.info("CostTypeHelper-getStandardCostDate bookdate2："+bookdate);
            return bookdate;
        }
        // Reached only when one of the two dates is null; the audit date is returned unadjusted.
        return auditdate;
    }
}
