/*
 * Gathers the queries, selector strings and map-building steps used when fee differences are
 * shared onto cost records, and builds reversal bills for earlier estimates. Existence checks read
 * cost records, share records, share details and cost adjustment bills to find which cost entries
 * have already been shared. The getElementMap variants collect expense item, material and cost
 * type ids and pass them to CostElementHelper to map expense items and materials to cost elements.
 * multiCostEstCostAdjust and multiCostEstStdCostDiffBill clone grouped bills into negated copies,
 * and getFirstCostEstCostMap narrows a caller's entry set down to entries whose estimated share
 * amounts still apply.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.DynamicObjectUtils;

public class FeeShareHelper {

    /**
     * String keys exposed for other code to use in maps and parameters; nothing in this class
     * reads them.
     */
    public static final String MAIN_SETARRAY = "mainSetArray";
    public static final String ASST_SETARRAY = "asstSetArray";
    public static final String ASST_BIZBILLIDS = "asstbizbillids";
    public static final String MATCHINGCONDITION = "matchingcondition";
    public static final String SHARENUM = "shareNum";
    public static final String CALORG = "CALORG";
    public static final String EXRATETABLE = "exratetable";
    public static final String SHARESTANDARD = "sharestandard";
    public static final String SHAREDATE = "sharedate";
    public static final String SHARECURRENCY = "sharecurrency";
    public static final String ASSTQFILTER = "asstQfilter";

    /**
     * Returns true when the share records hold at least one row with ismianbill "0" for the cost
     * entry's bizbillentryid. The id must match a cost record, because the query result is
     * dereferenced without a null check.
     */
    public static boolean isFirstTimeShareFee(Long entryId) {
        // 查询成本记录行的BIZBILLENTRYID
        QFilter qFilter = new QFilter("entry.id", QCP.equals, entryId);
        // Only the bizbillentryid is fetched, because the share record lookup below is keyed on it
        // and not on the cost entry id.
        DynamicObject costObj = QueryServiceHelper.queryOne("cal_costrecord", "entry.bizbillentryid", qFilter.toArray());
        // 按BIZBILLENTRYID判断分摊记录中是否存在非主单行
        return QueryServiceHelper.exists("cal_fee_sharerecord", new QFilter("entry.bizbillentryid", QCP.equals, costObj.getLong("entry.bizbillentryid")).and("entry.ismianbill",QFilter.equals,"0").toArray());
    }

    /**
     * 是否已经暂估补差
     */
    public static boolean isEntryIdShare(Long entryId) {
        // True only when a cost entry with this id has isallocate set to "1".
        return QueryServiceHelper.exists("cal_costrecord", new QFilter("entry.id", QCP.equals, entryId).and("entry.isallocate", QFilter.equals, "1").toArray());
    }

    /**
     * 查询是否没有计做差异分摊
     */
    public static Set<Long> queryIsFeeShare(Set<Long> entryIdSet) {
        // The result starts as the same set object the caller passed in, so ids removed here also
        // disappear from the caller's set. The returned set is the caller's set.
        long containId = 0;
        Set<Long> resultSet = entryIdSet;
        // Ids whose isallocate is "1" are removed from the set. Ids that have no cost record at
        // all stay in it. For example, {1,2,3} where only 2 is allocated returns {1,3}.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_costrecord", "entry.id", new QFilter("entry.id", QCP.in, entryIdSet).and("entry.isallocate", QFilter.equals, "1").toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            containId = dynamicObject.getLong("entry.id");
            resultSet.remove(containId);
        }

        return resultSet;
    }

    /**
     * 判断是否首次暂估补差
     */
    public static boolean isFirstCostEst(Long entryId, Long expenseitemId) {
        // Either source counts as an earlier share for the pair: a share detail row for this entry
        // and expense item, or a cost adjustment bill created by fee sharing for that invoice
        // entry and fee project. The method returns true if either exists.
        boolean updateCostRecord = QueryServiceHelper.exists("cal_fee_sharedetail", new QFilter("entryid",QFilter.equals, entryId).and("expenseitem", QFilter.equals, expenseitemId).toArray());
        boolean createCostAdjustBill = QueryServiceHelper.exists("cal_costadjustbill", new QFilter("entryentity.invbillentryid", QFilter.equals, entryId)
            .and("entryentity.feeprojectid", QFilter.equals, expenseitemId).and("createtype", QFilter.equals, CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue()).toArray());
        return updateCostRecord || createCostAdjustBill;
    }

    /**
     * 成本记录需查询字段
     */
    public static String getCostRecordFields() {
        // Builds one comma-separated selector. Each append after the first starts its fields
        // without a leading comma, so a fragment that does not end in a comma must begin with one,
        // as the noupdatecalfields line does.
        StringBuilder sb = new StringBuilder();
        sb.append("id,calbillid,bizbillid,costaccount,costaccount.id,costaccount.calorg.id,costaccount.name,costaccount.ismainaccount," +
                "period,isfivoucher,istempvoucher,isdischargevoucher,isfeevoucher,iscostcarryover,isvoucher,");
        sb.append("entry.id,entry.calentryid,entry.bizbillentryid,storageorgunit,entry.seq,entry.accounttype,entry.materialcost,entry.invtype,");
        sb.append("calorg,adminorg,billno,billnumber,bizdate,bookdate,entry.ownertype,entry.owner,entry.assist,localcurrency,entry.material,entry.baseunit,entry.invstatus,entry.project,entry.tracknumber,entry.configuredcode,");
        sb.append("entry.baseqty,entry.fee,entry.unitstandardcost,entry.actualcost,billtype,entry.totalsharefee,entry.lot,entry.warehouse,entry.location,entry.adjustamount,");
        sb.append("currency,entry.tax,entry.unitactualcost,entry.standardcost,entry.unitmaterialcost,entry.unitfee,entry.taxamt,entry.loctaxamt,entry.unitprocesscost,entry.processcost,entry.localtax,");
        sb.append("supplier,entry.mainbillentity,entry.mainbillnumber,entry.mainbillid,entry.mainbillentryid,entry.srcbillentity,entry.srcbillnumber,entry.srcbillid,entry.srcbillentryid,entry.mversion,entry.ecostcenter");
        sb.append(",entry.noupdatecalfields");
        // 处理要新增的字段
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        if (!exFieldSet.isEmpty()) {
            for (String exEntryField : exFieldSet) {
                sb.append(',').append("entry.").append(exEntryField);
            }
        }
        return sb.toString();
    }

    /**
     * The argument is matched against entry.bizbillentryid of share records, not against a cost
     * entry id.
     */
    public static boolean isLastShareByBizEntryId(Long calEntryId) {
        // 查询分摊记录的非主单行
        DynamicObjectCollection feeShareRecords = QueryServiceHelper.query("cal_fee_sharerecord", "entry.bizbillentryid", new QFilter("entry.bizbillentryid", QCP.equals, calEntryId).and("entry.ismianbill", QFilter.equals, "0").toArray());
        // 仅有一条时视为最后一次差异分摊
        if (feeShareRecords != null && feeShareRecords.size() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns three sets in a fixed order: index 0 expense items taken from mainBills, index 1
     * materials taken from cost entries, index 2 cost types. Unlike the private overload, cost
     * types sit at index 2, not index 3.
     */
    public static List<Set<Long>> getExitemMaterialIdEntryId(Collection<List<DynamicObject>> mainCostRecordCollection, List<DynamicObject> asstUnMainAccount, Set<DynamicObject> mainBills) {
        List<Set<Long>> exitemAndEntryIdList = new ArrayList<>();
        Set<Long> exitemSet = new HashSet<>(16);
        Set<Long> materialIdSet = new HashSet<>();
        Set<Long> costTypeIdSet = new HashSet<>(16);
        for (DynamicObject mainBill : mainBills) {
            long expenseitemId = mainBill.getLong("expenseitem_id");
            exitemSet.add(expenseitemId);
        }
        // 抽取成本记录里的成本类型/物料
        for (List<DynamicObject> costRecordEntryList : mainCostRecordCollection){
            for (DynamicObject costRecordEntry : costRecordEntryList){
                // Cost type lives on the cost record header, so each entry's parent is read.
                // Entries of one record add the same id, and the set collapses the duplicates.
                DynamicObject costRecord = (DynamicObject)costRecordEntry.getParent();
                costTypeIdSet.add(costRecord.getLong("costaccount.costtype.id"));
                long materialId = costRecordEntry.getLong("material_id");
                materialIdSet.add(materialId);
            }
        }
        // 补充辅助核算记录的成本类型
        for (DynamicObject costRecord : asstUnMainAccount){
            costTypeIdSet.add(costRecord.getLong("costaccount.costtype.id"));
        }
        exitemAndEntryIdList.add(exitemSet);
        exitemAndEntryIdList.add(materialIdSet);
        exitemAndEntryIdList.add(costTypeIdSet);
        return exitemAndEntryIdList;
    }


    /**
     * Returns a map with keys exitemElementMap, cosTypeMaterialMap, exitemAndEntryIdList and
     * defaultId, built from the three-set extraction above.
     */
    public static Map<String, Object> getElementMap(Collection<List<DynamicObject>> mainCostRecordCollection, List<DynamicObject> asstUnMainAccount, Set<DynamicObject> mainBills){
        Map<String ,Long[]> exitemElementMap = new HashMap<>();
        Map<String ,Long[]> cosTypeMaterialMap = new HashMap<>();
        Map<String, Object> returnMap = new HashMap<>();
        Long[] costTypeIds;
        Set<Long> materialSet;
        long calOrgId = 0;

        // 抽取费用项目/物料/成本类型
        List<Set<Long>> exitemAndEntryIdList = getExitemMaterialIdEntryId(mainCostRecordCollection, asstUnMainAccount, mainBills);
        //创建费用项目与成本要素之间的关系集合Map
        //List<Set<Long>>中的第一为费用项目id集合,第三为成本类型id集合
        exitemElementMap = CostElementHelper.buildExitemElement(exitemAndEntryIdList.get(0), exitemAndEntryIdList.get(2));
        returnMap.put("exitemElementMap", exitemElementMap);

        costTypeIds = exitemAndEntryIdList.get(2).toArray(new Long[0]);
        materialSet = exitemAndEntryIdList.get(1);
        // Takes the calculation org from the parent of the first entry in the first non-empty
        // list, then stops. Empty lists are skipped so that get(0) cannot fail.
        for (List<DynamicObject> costRecordEntryList : mainCostRecordCollection){
            if (costRecordEntryList.isEmpty()){
                continue;
            }
            DynamicObject costRecord = (DynamicObject) costRecordEntryList.get(0).getParent();
            // 获取成本核算组织 取第一条成本记录的即可,用于查寻成本要素
            calOrgId = costRecord.getLong("costaccount.calorg.id");
            break;
        }
        // Falls back to the first auxiliary record when every main list was empty. If both sources
        // are empty, calOrgId stays 0 and is still passed to the cost element lookup.
        if (calOrgId == 0 && !asstUnMainAccount.isEmpty()){
            calOrgId = asstUnMainAccount.get(0).getLong("costaccount.calorg.id");
        }
        cosTypeMaterialMap = CostElementHelper.getCostElementsByMaterial(calOrgId, costTypeIds, materialSet.toArray(new Long[0]));
        returnMap.put("cosTypeMaterialMap", cosTypeMaterialMap);
        returnMap.put("exitemAndEntryIdList", exitemAndEntryIdList);
        // The default cost element id is stored so that callers have an element to use when the
        // mapping finds none.
        long defaultId =  CostElementHelper.getDefaultElement();
        returnMap.put("defaultId", defaultId);
        return returnMap;
    }

    /**
     * 累加成本记录明细实际成本的sql
     */
    public static String getAddCostRecordDetailSql(){
        // Bind order is amount, cost entry id, cost sub-element id. The amount is added to the
        // stored actual cost, so running it twice adds it twice.
        String updateSql = " update t_cal_costrecord_detail set factualcost = factualcost + ?" +
                "   where fentryid = ? and fcostsubelementid = ?";
        return updateSql;
    }

    /**
     * 扣减成本记录明细实际成本的sql
     */
    public static String getSubCostRecordDetailSql(){
        // Same binding order as the add statement, but the amount is subtracted. Pairing the two
        // with the same amount restores the original value.
        String bulidSql = " update t_cal_costrecord_detail set factualcost = factualcost - ?" +
                "   where fentryid = ? and fcostsubelementid = ?";
        return bulidSql;
    }


    /**
     * Builds only exitemElementMap and cosTypeMaterialMap from full cost record objects with
     * nested entries. Unlike the other overload, it puts no defaultId or id lists in the result.
     */
    public static Map<String, Object> getElementMap(DynamicObjectCollection costRecordCollection){
        Map<String ,Long[]> exitemElementMap = new HashMap<>();
        Map<String ,Long[]> cosTypeMaterialMap = new HashMap<>();
        Map<String, Object> returnMap = new HashMap<>();
        Long[] costTypeIds;
        Set<Long> materialSet;
        long calOrgId = 0;

        // 抽取成本记录里的费用项目/成本类型/物料
        List<Set<Long>> exitemAndEntryIdList = getExitemMaterialIdEntryId(costRecordCollection);
        //创建费用项目与成本要素之间的关系集合Map
        //List<Set<Long>>中的第一为费用项目id集合,第四为成本类型id集合
        exitemElementMap = CostElementHelper.buildExitemElement(exitemAndEntryIdList.get(0), exitemAndEntryIdList.get(3));
        returnMap.put("exitemElementMap", exitemElementMap);

        costTypeIds = exitemAndEntryIdList.get(3).toArray(new Long[0]);
        materialSet = exitemAndEntryIdList.get(1);
        // 获取成本核算组织 取第一条成本记录的即可,用于查寻成本要素
        calOrgId = costRecordCollection.get(0).getLong("costaccount.calorg.id");
        cosTypeMaterialMap = CostElementHelper.getCostElementsByMaterial(calOrgId, costTypeIds, materialSet.toArray(new Long[0]));
        returnMap.put("cosTypeMaterialMap", cosTypeMaterialMap);
        return returnMap;
    }

    /**
     * 获取费用项目/物料/单据分录id/成本类型信息
     * List<Set<Long>> = {exitemSet, materialIdSet, entryIdSet, costTypeIdSet}
     * <p>
     * 抽取0：费用项目
     * 抽取1：物料
     * 抽取2：单据分录id
     * 抽取3：成本类型
     */
    private static List<Set<Long>> getExitemMaterialIdEntryId(DynamicObjectCollection costRecordCollection) {
        // Walks the nested structure: record, then entry, then subentryentity. Cost type is taken
        // once per record, entry ids and materials once per entry, and expense items once per
        // sub-entry.
        List<Set<Long>> exitemAndEntryIdList = new ArrayList<>();
        Set<Long> exitemSet = new HashSet<>();
        Set<Long> entryIdSet = new HashSet<>();
        Set<Long> materialIdSet = new HashSet<>();
        Set<Long> costTypeIdSet = new HashSet<>();
        // 抽取成本记录里的费用项目/成本类型/物料
        for (DynamicObject costRecord : costRecordCollection) {
            costTypeIdSet.add(costRecord.getLong("costaccount.costtype.id"));
            DynamicObjectCollection costRecordEntrys = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject costRecordEntry : costRecordEntrys) {

                // 单据分录id
                long entryId = costRecordEntry.getLong("id");
                entryIdSet.add(entryId);

                // 物料
                long materialId = costRecordEntry.getLong("material.id");
                materialIdSet.add(materialId);

                // 费用
                DynamicObjectCollection costRecordSubEntrys = costRecordEntry.getDynamicObjectCollection("subentryentity");
                // Entries without sub-entries still add their id and material, but they add no
                // expense item.
                for (DynamicObject costRecordSubEntry : costRecordSubEntrys) {
                    long expenseitemId = costRecordSubEntry.getLong("expenseitem.id");
                    exitemSet.add(expenseitemId);
                }
            }
        }
        exitemAndEntryIdList.add(exitemSet);
        exitemAndEntryIdList.add(materialIdSet);
        exitemAndEntryIdList.add(entryIdSet);
        exitemAndEntryIdList.add(costTypeIdSet);
        return exitemAndEntryIdList;
    }

    /**
     * Works from flat query rows rather than loaded objects. The result holds exitemElementMap,
     * the default element id under defaultId and the default material id under defaultMateriaId;
     * no material-based mapping is built.
     */
    public static Map<String, Object> getBackFeeShareElementMap(DynamicObjectCollection costRecordCollection) {
        Map<String, Long[]> exitemElementMap = new HashMap<>();
        Map<String, Object> returnMap = new HashMap<>();
        // 抽取成本记录里的费用项目/成本类型/物料
        List<Set<Long>> exitemAndEntryIdList = getQueryExitemMaterialIdEntryId(costRecordCollection);
        //创建费用项目与成本要素之间的关系集合Map
        //List<Set<Long>>中的第一为费用项目id集合,第四为成本类型id集合
        exitemElementMap = CostElementHelper.buildExitemElement(exitemAndEntryIdList.get(0), exitemAndEntryIdList.get(3));
        returnMap.put("exitemElementMap", exitemElementMap);
        returnMap.put("defaultId", CostElementHelper.getDefaultElement());
        returnMap.put("defaultMateriaId", CostElementHelper.getDefalutMaterialId());
        return returnMap;
    }

    /**
     * 从查询结果获取费用项目/物料/单据分录id/成本类型信息
     * List<Set<Long>> = {exitemSet, materialIdSet, entryIdSet, costTypeIdSet}
     * <p>
     * 抽取0：费用项目
     * 抽取1：物料
     * 抽取2：单据分录id
     * 抽取3：成本类型
     */
    public static List<Set<Long>> getQueryExitemMaterialIdEntryId(DynamicObjectCollection costRecordCollection) {
        // Each flat row carries one cost entry and one sub-entry expense item. An entry with
        // several sub-entries appears as several rows, and the sets merge the repeated ids.
        List<Set<Long>> exitemAndEntryIdList = new ArrayList<>();
        Set<Long> exitemSet = new HashSet<>();
        Set<Long> entryIdSet = new HashSet<>();
        Set<Long> materialIdSet = new HashSet<>();
        Set<Long> costTypeIdSet = new HashSet<>();
        // 抽取成本记录里的费用项目/成本类型/物料
        for (DynamicObject costRecord : costRecordCollection) {
            costTypeIdSet.add(costRecord.getLong("costaccount.costtype.id"));
            // 单据分录id
            long entryId = costRecord.getLong("entry.id");
            entryIdSet.add(entryId);

            // 物料
            long materialId = costRecord.getLong("entry.material.id");
            materialIdSet.add(materialId);

            // The row must have been queried with the dotted field
            // entry.subentryentity.expenseitem.id, otherwise this read does not match a selected
            // field.
            long expenseitemId = costRecord.getLong("entry.subentryentity.expenseitem.id");
            exitemSet.add(expenseitemId);
        }
        exitemAndEntryIdList.add(exitemSet);
        exitemAndEntryIdList.add(materialIdSet);
        exitemAndEntryIdList.add(entryIdSet);
        exitemAndEntryIdList.add(costTypeIdSet);
        return exitemAndEntryIdList;
    }

    /* *
     * @Description 重新计算需要重算的成本记录单价成本
     */
    public static void caculateDetailUnitActual(Set<Long> entryIdSet) {
        // Loads detail rows for all given entry ids. Only actualcost and baseqty feed the
        // recalculation; the other selected fields are loaded with the objects that are saved.
        String dtlSelector = "id,entryid,costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost,currency.priceprecision";
        DynamicObject[] costDetailArray = BusinessDataServiceHelper.load("cal_costrecord_detail", dtlSelector, new QFilter("entryid", QCP.in, entryIdSet).toArray());
        for (DynamicObject costDetail : costDetailArray) {
            // 重算单价成本
            BigDecimal actualcost = costDetail.getBigDecimal("actualcost");
            BigDecimal baseqty = costDetail.getBigDecimal("baseqty");
            // A zero quantity leaves the unit cost as stored, which avoids division by zero. For
            // example, 100 actual over 3 units gives 33.3333333333 at scale 10, rounding half up.
            if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal unitActualcost = actualcost.divide(baseqty, 10, BigDecimal.ROUND_HALF_UP);
                costDetail.set("unitactualcost", unitActualcost);
            }
        }
        // Every loaded detail is saved, including those skipped for zero quantity.
        SaveServiceHelper.save(costDetailArray);
    }

    /**
     *  @Description : 按辅助核算单据与供应商生成暂估冲回的成本调整单及其明细参数
     */
    public static Map<String, Object> multiCostEstCostAdjust(Map<String, List<DynamicObject>> multiCostEstCostAdjustMap, Date maxDate, Date maxBookDate, Long asstBillId,Long shareId,Long supplierId) {
        // When no group exists for the key, an empty map is returned. Callers must handle the
        // missing feeShareCostAdjustBill, costAdjustBillList and paramsList keys.
        Map<String, Object> returnMap = new HashMap<>();
        //以辅助核算单据id与供应商id组成key
        String key = asstBillId.toString() + supplierId.toString();
        if (!multiCostEstCostAdjustMap.containsKey(key)) {
            return returnMap;
        }
        List<DynamicObject> costAdjustBillList = multiCostEstCostAdjustMap.get(key);
        //暂估冲回的成本调整单
        List<DynamicObject> feeShareCostAdjustBill = new ArrayList<>(32);
        //成本调整单明细（记录相关联的评估费用明细）
        List<CostAdjustDetailParams> paramsList = new ArrayList<>();

        for (DynamicObject bill : costAdjustBillList) {
            // Each source bill is cloned. The copy is moved to the latest business and booking
            // dates, the period is derived from the booking date and cost account, and voucher
            // state is cleared.
            DynamicObject newBill = cloneDynamicBill(bill);
            newBill.set("bizdate", maxDate);
            newBill.set("bookdate", maxBookDate);
            newBill.set("period", PeriodHelper.getPeriodByDate(maxBookDate, bill.getLong("costaccount_id")));
            newBill.set("isvoucher", "0");
            newBill.set("vouchernum", null);
            long billId = bill.getLong("id");
            String billNo = bill.getString("billno");
            //暂估冲回的成本调整单弄一条单据行即可
            long entryId = bill.getDynamicObjectCollection("entryentity").get(0).getLong("id");

            String content = String.format(ResManager.loadKDString("暂估冲回的成本调整单编号:%1$s", "FeeShareHelper_2", "fi-cal-common", new Object[0]), billNo);
            newBill.set("remark", content);
            DynamicObject newBillEntry = newBill.getDynamicObjectCollection("entryentity").get(0);
            newBillEntry.set("srcbillid", billId);
            newBillEntry.set("srcbillentryid", entryId);
            newBillEntry.set("srcbizentityobject", "cal_costadjust_subentity");
            newBillEntry.set("srcbilltype_id", 986031578352241664L);
            feeShareCostAdjustBill.add(newBill);

            // The source bill is flagged in place, and the same list is returned under
            // costAdjustBillList so the caller can save that flag.
            bill.set("checkstrikeaccount", Boolean.TRUE);
        }
        // New entry ids come from one generator shared across all copies, so no two copied entries
        // receive the same id.
        IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry");
        for (DynamicObject bill : feeShareCostAdjustBill) {
            bill.set("createtype", CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue());
            bill.set("feeshareflag", shareId);
            // Every copy is tagged as a rush-back of this share run through feeshareflag and is
            // given status B and a freshly generated bill number.
            bill.set("billstatus", "B");
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            String adjustBillno = BillNoHelper.getBillNo("cal_costadjust_subentity", bill, bill.getString("calorg_id"));
            bill.set("billno", adjustBillno);
            for (DynamicObject entry : entryEntity) {
                BigDecimal adjustamt = entry.getBigDecimal("adjustamt");
                // Amounts are negated so the copy reverses the source; an adjustamt of 80 becomes
                // -80.
                entry.set("adjustamt", adjustamt.negate());
                // The new id is assigned before the sub-entries are read, so each param's entry id
                // points at the copy's entry and not at the source entry.
                entry.set("id", idGenerator.getId());
                DynamicObjectCollection subentryEntity = entry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subEntity : subentryEntity) {
                    CostAdjustDetailParams param = new CostAdjustDetailParams();
                    // Sub-entry amounts are captured negated into params, for example 50 becomes
                    // -50, together with their element and sub-element ids.
                    param.setAdjustAmt(subEntity.getBigDecimal("sub_adjustamt").negate());
                    param.setEntryid(entry.getLong("id"));
                    param.setCostElementId(subEntity.getLong("costelement_id"));
                    param.setCostSubElementId(subEntity.getLong("costsubelement_id"));
                    paramsList.add(param);
                }
                // Sub-entries are cleared after capture, so the copies carry no detail rows. The
                // returned paramsList is the only record of them.
                subentryEntity.clear();
            }
        }
        returnMap.put("feeShareCostAdjustBill", feeShareCostAdjustBill);
        returnMap.put("costAdjustBillList", costAdjustBillList);
        returnMap.put("paramsList", paramsList);
        return returnMap;
    }

    /**
     *  @Description : 按辅助核算单据与供应商生成暂估冲回的标准成本差异单及其明细参数
     */
    public static Map<String, Object> multiCostEstStdCostDiffBill(Map<String, List<DynamicObject>> multiCostEstCostAdjustMap, Date maxDate, Date maxBookDate, Long asstBillId,Long shareId,Long supplierId) {
        // Mirrors multiCostEstCostAdjust for standard cost difference bills. It also negates
        // diff_k and ddiff_k, sets srcbillnum, and returns the results under the keys
        // feeShareStdCostDiffBill, stdCostDiffBillList and paramsStdCostDiffBillList.
        Map<String, Object> returnMap = new HashMap<>();
        //以辅助核算单据id与供应商id组成key
        String key = asstBillId.toString() + supplierId.toString();
        if (!multiCostEstCostAdjustMap.containsKey(key)) {
            return returnMap;
        }
        List<DynamicObject> costAdjustBillList = multiCostEstCostAdjustMap.get(key);
        //暂估冲回的标准成本差异单
        List<DynamicObject> feeShareCostAdjustBill = new ArrayList<>(32);
        //成本调整单明细（记录相关联的评估费用明细）
        List<CostAdjustDetailParams> paramsList = new ArrayList<>();

        for (DynamicObject bill : costAdjustBillList) {
            DynamicObject newBill = cloneDynamicBill(bill);
            newBill.set("bizdate", maxDate);
            newBill.set("bookdate", maxBookDate);
            newBill.set("period", PeriodHelper.getPeriodByDate(maxBookDate, bill.getLong("costaccount_id")));
            newBill.set("isvoucher", "0");
            newBill.set("vouchernum", null);
            long billId = bill.getLong("id");
            String billNo = bill.getString("billno");
            //暂估冲回的成本调整单弄一条单据行即可
            long entryId = bill.getDynamicObjectCollection("entryentity").get(0).getLong("id");

            String content = String.format(ResManager.loadKDString("暂估冲回的成本调整单编号:%1$s", "FeeShareHelper_2", "fi-cal-common", new Object[0]), billNo);
            newBill.set("remark", content);
            DynamicObject newBillEntry = newBill.getDynamicObjectCollection("entryentity").get(0);
            newBillEntry.set("srcbillid", billId);
            newBillEntry.set("srcbillentryid", entryId);
            newBillEntry.set("srcbillnum", billNo);
            newBillEntry.set("srcbizentityobject", "cal_stdcostdiffbill");
            newBillEntry.set("srcbilltype_id", 986031578352241664L);

            // Collected copies receive their rush-back type, ids and negated amounts in the loop
            // below.
            feeShareCostAdjustBill.add(newBill);

            bill.set("checkstrikeaccount", Boolean.TRUE);
        }
        IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry");
        for (DynamicObject bill : feeShareCostAdjustBill) {
            bill.set("createtype", CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue());
            bill.set("feeshareflag", shareId);
            bill.set("billstatus", "B");
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            // Bill numbers are generated against the standard cost difference entity rather than
            // the cost adjustment entity.
            String adjustBillno = BillNoHelper.getBillNo("cal_stdcostdiffbill", bill, bill.getString("calorg_id"));
            bill.set("billno", adjustBillno);
            for (DynamicObject entry : entryEntity) {
                BigDecimal adjustamt = entry.getBigDecimal("adjustamt");
                BigDecimal diff_k = entry.getBigDecimal("diff_k");
                entry.set("adjustamt", adjustamt.negate());
                // Both the adjustment amount and diff_k are reversed on each entry, so for example
                // a diff_k of 12 becomes -12.
                entry.set("diff_k", diff_k.negate());
                entry.set("id", idGenerator.getId());
                DynamicObjectCollection subentryEntity = entry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subEntity : subentryEntity) {
                    CostAdjustDetailParams param = new CostAdjustDetailParams();
                    param.setAdjustAmt(subEntity.getBigDecimal("sub_adjustamt").negate());
                    // Besides the adjustment amount, the sub-entry difference ddiff_k is also
                    // carried negated into the param.
                    param.setDdiff_k(subEntity.getBigDecimal("ddiff_k").negate());
                    param.setEntryid(entry.getLong("id"));
                    param.setCostElementId(subEntity.getLong("costelement_id"));
                    param.setCostSubElementId(subEntity.getLong("costsubelement_id"));
                    paramsList.add(param);
                }
                subentryEntity.clear();
            }
        }
        returnMap.put("feeShareStdCostDiffBill", feeShareCostAdjustBill);
        returnMap.put("stdCostDiffBillList", costAdjustBillList);
        returnMap.put("paramsStdCostDiffBillList", paramsList);
        return returnMap;
    }

    /**
     *  @Description : 创建指定对象的克隆对象
     */
    protected static DynamicObject cloneDynamicBill(DynamicObject dynamicBill) {
        // Creates an empty object of the same entity type and copies the source's values into it
        // through DynamicObjectUtils.
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject(dynamicBill.getDataEntityType().getName());
        DynamicObjectUtils.copy(dynamicBill, newBill);
        return newBill;
    }

    /**
     * 获取差异分摊：首次暂估补差的差异分摊金额
     */
    public static Map<String, BigDecimal> getFirstCostEstCostMap(Set<Long> set, Long exitemId, Long supplierId) {
        // A copy of the original ids is kept because the caller's set is shrunk in place below.
        // The third step still needs the full list.
        Set<Long> costRecordEntryids = new HashSet<>(set);
        // Step one removes entries that already have a share detail for this expense item and
        // supplier.
        DynamicObjectCollection feeShareDetail = QueryServiceHelper.query("cal_fee_sharedetail", "entryid,expenseitem", new QFilter("entryid", QFilter.in, set).and("expenseitem", QFilter.equals, exitemId).and("asstact", QFilter.equals, supplierId).toArray());
        for (DynamicObject entry : feeShareDetail) {
            set.remove(entry.getLong("entryid"));
        }
        // Step two removes entries that already have a fee-share cost adjustment bill sourced from
        // ap_finapbill for this fee project and supplier.
        DynamicObjectCollection costAdjustBills = QueryServiceHelper.query("cal_costadjustbill", "entryentity.invbillentryid,entryentity.feeprojectid", new QFilter("entryentity.invbillentryid", QFilter.in, set)
            .and("entryentity.feeprojectid", QFilter.equals, exitemId).and("createtype", QFilter.equals, CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue()).and("entryentity.srcbizentityobject", QFilter.equals, "ap_finapbill").and("custsupplier", QFilter.equals, supplierId).toArray());
        for (DynamicObject costAdjustBill : costAdjustBills) {
            set.remove(costAdjustBill.getLong("entryentity.invbillentryid"));
        }
        //分攤前已補差登記
        QFilter feeRecordNotMainFilter = new QFilter("entry.ismianbill", "=", false);
        feeRecordNotMainFilter.and("entry.billentryid", "in", costRecordEntryids);
        feeRecordNotMainFilter.and("writeofftypeid", "in", new Long[]{0L, CommonConstant.HXLB_ACTUALFEE_SHARE});
        DataSet feeRecordNotMainDS = QueryServiceHelper.queryDataSet(FeeShareHelper.class.getName(), "cal_feeshare_newrecord", "id,entry.bizbillentryid,entry.bookdate", feeRecordNotMainFilter.toArray(), null);
        Set<Long> existFeeShareIds = new HashSet<>(16);
        Date minBookDate = null;
        Date maxBookDate = null;
        Set<Long> bizBillEntryids = new HashSet<>(16);
        // Iterates a copy so the original DataSet is still available for the join below. The loop
        // collects record ids, business entry ids and the earliest and latest booking dates,
        // skipping null dates.
        for (Row row : feeRecordNotMainDS.copy()){
            Long id = row.getLong("id");
            existFeeShareIds.add(id);
            Date bookdate = row.getDate("entry.bookdate");
            bizBillEntryids.add(row.getLong("entry.bizbillentryid"));
            if (bookdate != null && (minBookDate == null || bookdate.before(minBookDate))){
                minBookDate = bookdate;
            }
            if (bookdate != null && (maxBookDate == null || bookdate.after(maxBookDate))) {
                maxBookDate = bookdate;
            }
        }
        // With no such records this step is skipped and no further entries are removed by it.
        if (!existFeeShareIds.isEmpty()){
            QFilter feeRecordMainFilter = new QFilter("id", "in", existFeeShareIds);
            feeRecordMainFilter.and("entry.ismianbill", "=", true);
            feeRecordMainFilter.and("entry.expenseitem", "=", exitemId);
            feeRecordMainFilter.and("entry.asstact", "=", supplierId);
            DataSet feeRecordMainDS = QueryServiceHelper.queryDataSet(FeeShareHelper.class.getName(), "cal_feeshare_newrecord", "id,entry.asstact,entry.expenseitem", feeRecordMainFilter.toArray(), null);
            // Cost records are limited to the collected booking date range and business entry ids.
            QFilter costRecordFilter = new QFilter("bookdate", ">=", minBookDate);
            costRecordFilter.and("bookdate", "<=", maxBookDate);
            costRecordFilter.and("entry.bizbillentryid", "in", bizBillEntryids);
            DataSet costRecordDS = QueryServiceHelper.queryDataSet(FeeShareHelper.class.getName(), "cal_costrecord", "id,entry.id,entry.bizbillentryid", costRecordFilter.toArray(), null);
            // Joins cost entries to the non-main share rows by business entry id to get the share
            // record id, then to that record's main rows for this expense item and supplier. Each
            // resulting cost entry id is removed from the set.
            DataSet ds = costRecordDS.join(feeRecordNotMainDS, JoinType.INNER).on("entry.bizbillentryid", "entry.bizbillentryid")
                .select(new String[]{"entry.id"}, new String[]{"id"})
                .finish()
                .join(feeRecordMainDS, JoinType.INNER)
                .on("id", "id")
                .select(new String[]{"entry.id"}, new String[]{"entry.asstact", "entry.expenseitem"})
                .finish();
            for (Row row : ds) {
                set.remove(row.getLong("entry.id"));
            }
        }

        Map<String, BigDecimal> shareDetailAmtMap = new HashMap<>();
        // When every entry was filtered out, the method returns an empty map and runs no estimate
        // query.
        if (set.isEmpty()){
            return shareDetailAmtMap;
        }
        // Reads the estimate sub-entries of the remaining entries for this expense item, one row
        // per sub-entry.
        DynamicObjectCollection costEstRecord = QueryServiceHelper.query("cal_costrecord",
            "entry.id,entry.subentryentityest.sharedetailexitem.id,entry.subentryentityest.sharedetailamt,entry.subentryentityest.sharedetailasstact.id",
            new QFilter("entry.id", "in", set).and("entry.subentryentityest.sharedetailexitem.id",
                "=", exitemId).toArray());
        BigDecimal shareDetailAmt = BigDecimal.ZERO;
        for (DynamicObject costEst : costEstRecord) {
            // Each row's amount is added under two keys in the same map: the entry id alone and
            // the entry id concatenated with its supplier id. For entry 10 with two rows of 30 and
            // 20 from supplier 7, both "10" and "107" end up at 50.
            String entryId = costEst.getString("entry.id");
            String supperId = costEst.getString("entry.subentryentityest.sharedetailasstact.id");
            BigDecimal shareAmt = shareDetailAmtMap.get(entryId);
            BigDecimal shareAmtBySup = shareDetailAmtMap.get(entryId + supperId);
            if (shareAmt != null) {
                shareDetailAmt = shareAmt.add(costEst.getBigDecimal("entry.subentryentityest.sharedetailamt"));
            } else {
                shareDetailAmt = costEst.getBigDecimal("entry.subentryentityest.sharedetailamt");
            }
            // The entry-only key sums every supplier, while the concatenated key keeps one total
            // for each entry and supplier pair.
            shareDetailAmtMap.put(entryId, shareDetailAmt);
            if (shareAmtBySup != null) {
                shareAmtBySup = shareAmtBySup.add(costEst.getBigDecimal("entry.subentryentityest.sharedetailamt"));
            } else {
                shareAmtBySup = costEst.getBigDecimal("entry.subentryentityest.sharedetailamt");
            }
            shareDetailAmtMap.put(entryId + supperId, shareAmtBySup);
        }
        return shareDetailAmtMap;
    }
}
