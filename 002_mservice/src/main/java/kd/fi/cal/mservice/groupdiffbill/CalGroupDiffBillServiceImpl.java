/*
 * Builds and removes merged cost-difference bills (cal_costdiffgroupbill) from standard
 * cost-difference bills (cal_stdcostdiffbill), and keeps the link columns FGROUPDIFFBILLID and
 * FGROUPDIFFBILLNUM on t_cal_stdcostdiffentry in step through raw SQL in batches of 5000 ids.
 * Creation starts in createDiffGroupBill, which picks header-id or entry-id mode. It then hands
 * off to doCreateDiffBill, which queries and unions the source rows and tags each row with a
 * matching group setting. The rows are split into matched and unmatched sets, merged bills are
 * built for each set, and the bills are saved and audited before the entry rows are stamped. The
 * two delete methods set aside bills already tied to vouchers, then unaudit and delete the rest
 * and reset the link columns to 0 and a single space.
 */
package kd.fi.cal.mservice.groupdiffbill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupBillHelper;
import kd.fi.cal.common.helper.CalDiffGroupSettingHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.mservice.api.CalGroupDiffBillService;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state beyond the logger, so calls do not share data and one instance can serve
 * concurrent requests.
 */
public class CalGroupDiffBillServiceImpl implements CalGroupDiffBillService {

    private static final Log logger = LogFactory.getLog(CalGroupDiffBillServiceImpl.class);


    /**
     * The caller's map is keyed by difference bill id, with the merged bill ids it belongs to as
     * values. Both arguments are changed in place: vouchered keys are removed from the map, and
     * the set ends up holding only merged ids still reachable from unvouchered bills. The result
     * carries the vouchered difference bill ids under "hasvoucherdiffbill".
     */
    @Override
    public Map<String, Set<Long>> DeleteSingleDimDiffGroupBill(Set<Long> diffGroupIdSet, Map<Long,Set<Long>> diffBillAndGroupBillMap) {
        Map<String,Set<Long>> resultMap = new HashMap<>(16);
        CalDiffGroupBillHelper calDiffGroupBillHelper = new CalDiffGroupBillHelper();
        // 取存在凭证的差异单
        Set<Long> hasVoucherDiffBillIds = calDiffGroupBillHelper.getHasVoucherDiffBill(diffGroupIdSet,diffBillAndGroupBillMap);
        //取未生成凭证的差异单
        for(Long hasVoucherDiffBillId :hasVoucherDiffBillIds){
            // After this loop the map keys are exactly the difference bills without vouchers,
            // which later also scope the sharding hint.
            diffBillAndGroupBillMap.remove(hasVoucherDiffBillId);
        }
        //收集未生成凭证的差异单对应的合并单
        diffGroupIdSet.clear();
        for(Map.Entry<Long, Set<Long>> entry: diffBillAndGroupBillMap.entrySet()){
            diffGroupIdSet.addAll(entry.getValue());
        }
        resultMap.put("hasvoucherdiffbill",hasVoucherDiffBillIds);
        logger.info("已生成凭证的差异单条数："+hasVoucherDiffBillIds.size());
        // If every bill had a voucher, only the voucher key is returned and nothing is unaudited
        // or deleted.
        if(diffGroupIdSet.isEmpty()) {
            logger.info("没有未生成凭证的合并单");
            return resultMap;
        }
        //执行反审核
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright","true");
        // Unaudit runs before delete; a failed unaudit throws with the combined messages before
        // any row is deleted or reset.
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit","cal_costdiffgroupbill",diffGroupIdSet.toArray(),option);
        if(!unauditResult.isSuccess()){
            throw new KDBizException(unauditResult.getMessage() + unauditResult.getAllErrorOrValidateInfo());
        }
        //执行删除
        DeleteServiceHelper.delete("cal_costdiffgroupbill",new QFilter[]{new QFilter("id","in",diffGroupIdSet)});

        //删除关联字段
        try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_stdcostdiff",  new HintCondition[]{new HintCondition("fid", FilterType.in_range,diffBillAndGroupBillMap.keySet())})){
            ctx.set();
            List<Set<Long>> batchDiffIdList = this.getBatchIds(diffGroupIdSet,5000);
            for(Set<Long> batchDiffIdSet :batchDiffIdList){
                // Rows are matched by the merged bill id they point to, not by entry id. The ids
                // are Longs, so the joined IN list holds only digits and commas.
                String updateSql = "UPDATE t_cal_stdcostdiffentry SET FGROUPDIFFBILLNUM = ' ',FGROUPDIFFBILLID = 0 WHERE FGROUPDIFFBILLID in ("+ StringUtils.join(batchDiffIdSet,",") +")";
                DB.execute(CommonUtils.getCalDBRouteKey(),updateSql);
            }
        }
        return resultMap;
    }

    @Override
    public Map<String, Set<Long>> DeleteAllDimDiffGroupBill(Map<Long, Set<Long>> groupDiffBillMap) {
        logger.info("开始执行生成删除合并单单服务，合并单条数: "+groupDiffBillMap.size());
        Map<String,Set<Long>> diffBillMap = new HashMap<>(16);
        //查询已生成凭证的合并单
        QFilter q = new QFilter("id","in",groupDiffBillMap.keySet());
        q.and("isvoucher","=",true);
        DataSet hasVoucherGroupBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costdiffgroupbill", "id",q.toArray(), null);
        //取存在凭证的差异单
        Set<Long> hasVoucherDiffBillEntryIds = new HashSet<>(16);
        //取未生成凭证的合并单id
        Set<Long> noVoucherDiffGroupBillIds = new HashSet<>(16);
        // 取未生成凭证的差异单
        Set<Long> noVoucherDiffBillEntryIds = new HashSet<>(16);
        for(Row row : hasVoucherGroupBillDs){
            Long groupDiffBillId = row.getLong("id");
            // The queried ids come from the map's own keys, so each remove returns that bill's
            // entry set before it leaves the map.
            hasVoucherDiffBillEntryIds.addAll(groupDiffBillMap.remove(groupDiffBillId));
        }
        // This is a live key view of the trimmed map, so it holds only merged bills without
        // vouchers and is read unchanged by the unaudit and delete below.
        noVoucherDiffGroupBillIds = groupDiffBillMap.keySet();

        for(Map.Entry<Long, Set<Long>> entry: groupDiffBillMap.entrySet()){
            noVoucherDiffBillEntryIds.addAll(entry.getValue());
        }
        diffBillMap.put("hasvoucherbill",hasVoucherDiffBillEntryIds);
        diffBillMap.put("novoucherbill",noVoucherDiffBillEntryIds);
        logger.info("已生成凭证的差异单条数："+hasVoucherDiffBillEntryIds.size());
        logger.info("未生成凭证的差异单条数："+noVoucherDiffBillEntryIds.size());
        // When all merged bills are vouchered, both lists are returned and no operation runs.
        if(noVoucherDiffGroupBillIds.isEmpty()){
            return diffBillMap;
        }
        //执行反审核
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright","true");
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit","cal_costdiffgroupbill",noVoucherDiffGroupBillIds.toArray(),option);
        if(!unauditResult.isSuccess()){
            throw new KDBizException(unauditResult.getMessage() + unauditResult.getAllErrorOrValidateInfo());
        }
        //执行删除
        DeleteServiceHelper.delete("cal_costdiffgroupbill",new QFilter[]{new QFilter("id","in",noVoucherDiffGroupBillIds)});
        //删除关联字段
        //取出差异单分录id
        List<Set<Long>> batchDiffIdList = this.getBatchIds(noVoucherDiffBillEntryIds,5000);
        for (Set<Long> batchDiffIdSet:batchDiffIdList) {
            // Unlike the single-dimension delete, this reset matches rows by their own entry id
            // (fentryid).
            String updateSql = "UPDATE t_cal_stdcostdiffentry SET FGROUPDIFFBILLNUM = ' ',FGROUPDIFFBILLID = 0 WHERE fentryid in ("+ StringUtils.join(batchDiffIdSet,",") +")";
            DB.execute(CommonUtils.getCalDBRouteKey(),updateSql);
        }
        return diffBillMap;
    }

    @Override
    public void createDiffGroupBill(Map<String,Set<Long>> diffBillIdMap) {

        logger.info("开始执行生成合并单服务 ");
        Set<Long> diffBillIdSet = null;
        Set<Long> diffBillEntryIdSet = null;
        boolean isheadbill = false;
        if(diffBillIdMap.get("diffbillid") != null){
            diffBillIdSet = diffBillIdMap.get("diffbillid");
            isheadbill = true;
        }else if(diffBillIdMap.get("diffbillentryid") != null){
            diffBillEntryIdSet = diffBillIdMap.get("diffbillentryid");
        }else{
            logger.info("传入的差异单id和差异单分录id都为空");
            return;
        }
        //1)查询合并单配置
        CalDiffGroupSettingHelper groupSettingHelper = new CalDiffGroupSettingHelper();
        // The returned set is extended in place with the amount fields, so the select list covers
        // every enabled grouping dimension plus every amount.
        Set<String> groupDimSet = groupSettingHelper.getAllEnableGroupDims();
        logger.info("合并单配置总维度："+groupDimSet.toString());
        //2)查询数据
        // 查询所有的 合并大维度和金额字段
        groupDimSet.addAll(CalDiffGroupSettingHelper.getAmountFields());
        String selectFields = getAllSelectField(groupDimSet);
        if(isheadbill){
            // Header mode adds a sharding hint on the difference header table for the given fids.
            // Entry mode has no header ids to hint with and queries without it.
            try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_stdcostdiff",  new HintCondition[]{new HintCondition("fid", FilterType.in_range,diffBillIdSet)})){
                ctx.set();
                doCreateDiffBill(groupSettingHelper, selectFields, diffBillIdSet, diffBillEntryIdSet, isheadbill);
            }
        }else{
            doCreateDiffBill(groupSettingHelper, selectFields, diffBillIdSet, diffBillEntryIdSet, isheadbill);
        }
    }

    /**
     * Runs the whole create pipeline: batched query, setting match, bill building, save, bill
     * number read-back, audit and entry stamping. The three writes are separate calls, so a later
     * failure throws after earlier steps have already run.
     */
    private void doCreateDiffBill(CalDiffGroupSettingHelper groupSettingHelper, String selectFields, Set<Long> diffBillIdSet, Set<Long> diffBillEntryIdSet, boolean isheadbill) {
        List<Set<Long>> batchIdList = null;
        if(isheadbill){
            batchIdList = getBatchIds(diffBillIdSet,5000);
        }else {
            batchIdList = getBatchIds(diffBillEntryIdSet,5000);
        }
        if(batchIdList.isEmpty())
            return;
        DataSet diffBillDataSet = null;

        // The query runs in batches of 5000 ids, filtering on the header id or on entryentity.id,
        // and the lazy DataSets are chained with union. For example, 12001 ids give three queries
        // merged into one set.
        for(Set<Long> idSet:batchIdList){
            QFilter billQ = null;
            if(isheadbill){
                billQ =new QFilter("id","in",idSet);
            }else{
                billQ =new QFilter("entryentity.id","in",idSet);
            }
            DataSet datsSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_stdcostdiffbill", selectFields, billQ.toArray(), null);
            if(diffBillDataSet==null){
                diffBillDataSet = datsSet;
            }else{
                diffBillDataSet = diffBillDataSet.union(datsSet);
            }
        }

        if(diffBillDataSet == null){
            logger.info("未找到差异单数据");
            return;
        }

        //3)匹配合并单配置
        DynamicObjectCollection groupSettings = CalDiffGroupSettingHelper.getAllEnableSetting(null);
        // Rows are grouped by business form and business type, and the matching function receives
        // every enabled setting. The split below treats any row whose groupsettingid is still the
        // 0 placeholder as unmatched.
        diffBillDataSet = diffBillDataSet.groupBy(new String[]{"bizentityobject","biztype"})
                .reduceGroup(new MatchingSettingGroupFunction(groupSettings,diffBillDataSet.getRowMeta()));


        // splitByFilter returns one DataSet per filter in the given order, so index 0 is the
        // unmatched rows and index 1 the matched ones.
        DataSet[] dataSetArray = diffBillDataSet.splitByFilter(new String[]{"groupsettingid = 0l","groupsettingid <> 0l"},false);

        //4)未匹配到合并单配置
        DataSet noMatchBillDs = dataSetArray[0];
        //5)匹配到合并单配置
        DataSet hasMatchBillDs = dataSetArray[1];

        List<DynamicObject> groupDiffBillList = new ArrayList<>(16);
        Map<Long, Set<Long>> groupDiffBillIdMap = new HashMap<>(16);
        //6)未匹配到合并单配置的，按规则生成合并单
        buildGroupBill4NoMatchingBill(noMatchBillDs,groupDiffBillList,groupDiffBillIdMap);
        //7)匹配到合并单配置的，按规则生成合并单
        buildGroupBill4HasMatchingBill(hasMatchBillDs,groupDiffBillList,groupDiffBillIdMap);

        if(groupDiffBillList.isEmpty()){
            logger.info("未生成合并单");
            return;
        }

        // One option object serves both save and audit, skipping validation and passing the
        // "ishasright" flag.
        OperateOption op = OperateOption.create();
        op.setVariableValue("ignoreValidation","true");
        op.setVariableValue("ishasright","true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save","cal_costdiffgroupbill",groupDiffBillList.toArray(new DynamicObject[0]),op);
        if(!saveResult.isSuccess()){
            throw new KDBizException(saveResult.getMessage() + saveResult.getAllErrorOrValidateInfo());
        }
        // Bill numbers are read back from the saved records rather than taken from the built
        // objects, so the entries receive whatever number was stored.
        Map<Long,String> billNoMap = new HashMap<>(16);
        List<Long> groupDiffBillIds = new ArrayList<>(groupDiffBillIdMap.keySet());
        // This query batch size comes from a database parameter and is separate from the fixed
        // 5000 used for the SQL batches.
        int BATCH_SIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
        Lists.partition(groupDiffBillIds, BATCH_SIZE).forEach(list -> {
            DataSet billNoDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costdiffgroupbill", "id,billno", new QFilter("id","in",list).toArray(), null);
            for(Row row:billNoDs){
                billNoMap.put(row.getLong("id"),row.getString("billno"));
            }
        });
        // Audit runs only after the save succeeded and the numbers were read, and any failure
        // throws before the entry rows are stamped.
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit","cal_costdiffgroupbill",groupDiffBillIdMap.keySet().toArray(),op);
        if(!auditResult.isSuccess()){
            throw new KDBizException(auditResult.getMessage() + auditResult.getAllErrorOrValidateInfo());
        }
        for(Map.Entry<Long, Set<Long>> groupDiffBillEntry :groupDiffBillIdMap.entrySet()){
            Long groupBillId = groupDiffBillEntry.getKey();
            Set<Long> diffBillSet = groupDiffBillEntry.getValue();
            List<Set<Long>> batchDiffIdList = getBatchIds(diffBillSet,5000);
            for(Set<Long> batchDiffIdSet: batchDiffIdList){
                // A merged bill with no stored number is written as a single space, the same
                // placeholder the delete paths write.
                String billNo = billNoMap.get(groupBillId)==null?" ":billNoMap.get(groupBillId);
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("UPDATE t_cal_stdcostdiffentry SET FGROUPDIFFBILLID = ");
                sqlBuilder.append(groupBillId).append(",").append("FGROUPDIFFBILLNUM = '").append(billNo).append("'");
                // The values in groupDiffBillIdMap are used as entry ids (fentryid), so each entry
                // row points at the merged bill built from it.
                sqlBuilder.append(" WHERE fentryid in (").append(StringUtils.join(batchDiffIdSet,",")).append(')');
                DB.execute(CommonUtils.getCalDBRouteKey(),sqlBuilder.toString());
            }
        }
    }

    /**
     * A dimension that lives on an entry is selected as entry.field with an alias of the bare
     * name, so later code can read every dimension by its plain key. For example, "x" on entry "e"
     * becomes "e.x as x,". The fixed columns add the form id, header id and entry id, plus
     * placeholder columns for later steps to fill.
     */
    private String getAllSelectField(Set<String> groupDimSet) {
        StringBuilder selectFieldBuilder = new StringBuilder();
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill");
        for(String groupDim : groupDimSet){
            IDataEntityProperty fieldProperty = entitytype.findProperty(groupDim);
            if(fieldProperty.getParent() instanceof EntryType){
                selectFieldBuilder.append(fieldProperty.getParent().getName()).append('.').append(groupDim).append(" as ");
            }
            selectFieldBuilder.append(groupDim).append(',');
        }
        selectFieldBuilder.append("billtype.billformid as bizentityobject,");// 业务实体
        selectFieldBuilder.append("id,");//差异单id
        selectFieldBuilder.append("entryentity.id as entryid,");//差异单分录id
        selectFieldBuilder.append("0l as groupsettingid,");// 初始化的合并单配置
        selectFieldBuilder.append("' ' as groupdims,");//初始化的合并单配置的多个维度集合字符串
        selectFieldBuilder.append("0l as groupbillid,");//现在的合并单占位
        selectFieldBuilder.append("' ' as diffbillids,");
        // Every part ends in a comma, so the trailing one is trimmed to leave a valid select list.
        return CommonUtils.trimComma(selectFieldBuilder.toString());
    }

    /**
     * Splits the matched rows by group setting, and each setting's dimensions (plus defaults)
     * drive the grouping into merged bills. Rows with createtype W are merged across difference
     * bills. Other rows also group by header id, so they are never merged across different
     * difference bills.
     */
    private void buildGroupBill4HasMatchingBill(DataSet hasMatchBillDs,List<DynamicObject> GroupDiffBillList, Map<Long, Set<Long>> groupDiffBillIdMap) {
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costdiffgroupbill");
        // Grouping a copy leaves hasMatchBillDs itself available for the split by setting below.
        DataSet groupSettingDS = hasMatchBillDs.copy().groupBy(new String[]{"groupsettingid","groupdims"}).finish().select("groupsettingid,groupdims");
        List<String> filterList = new ArrayList<>(16);
        Map<Integer,String> groupDimsSortMap = new HashMap<>(16);
        int i = 0;
        for(Row row : groupSettingDS){
            QFilter q = new QFilter("groupsettingid","=",row.getLong("groupsettingid"));
            filterList.add(q.toString()); // 将数据集中的对应过滤条件生成
            groupDimsSortMap.put(i,row.getString("groupdims"));//i跟数据集过滤得到的序号一致
            i ++;
        }
        if(filterList.isEmpty()){
            logger.info("匹配到合并配置的差异单为空");
            return;
        }

        // The output order follows filterList, so the j-th DataSet lines up with groupDimsSortMap
        // entry j built in the loop above.
        DataSet[] groupDiffBillsArray = hasMatchBillDs.splitByFilter(filterList.toArray(new String[0]),false);
        int j = 0;
        for(DataSet groupDiffBills : groupDiffBillsArray){
            // 根据合并配置的合并维度拆分
            String groupDims = CalDiffGroupSettingHelper.AddDefaultGroupDims(groupDimsSortMap.get(j));
            // 按创建类型是否为W分成两组
            DataSet[] diffBillDSArray= groupDiffBills.splitByFilter(new String[]{new QFilter("createtype","=","W").toString(),new QFilter("createtype","!=","W").toString()},false);
            DataSet diffShareBillDs = diffBillDSArray[0];
            // 其他类型另按差异单id分组
            DataSet otherDiffBillDs = diffBillDSArray[1];
            // Both group functions get the row layout of the matched set, so the reduced rows keep
            // the same columns, including groupbillid and diffbillids.
            diffShareBillDs = diffShareBillDs.groupBy(groupDims.split(",")).reduceGroup(new GroupDiffBillGroupFunction(hasMatchBillDs.getRowMeta()));

            otherDiffBillDs = otherDiffBillDs.groupBy((groupDims+",id").split(",")).reduceGroup(new GroupDiffBillGroupFunction(hasMatchBillDs.getRowMeta()));

            buildGroupBillByDiffDs(diffShareBillDs,groupDims,entitytype,GroupDiffBillList, groupDiffBillIdMap);

            buildGroupBillByDiffDs(otherDiffBillDs,groupDims,entitytype,GroupDiffBillList, groupDiffBillIdMap);
            j += 1;
        }
    }

    /**
     * Builds one merged bill per unmatched entry row. Each bill has a fresh id from
     * t_cal_diffgroupbill and a number of "HBCYD-" plus that id. It copies every same-named field
     * from the difference bill except org and billno.
     */
    private void buildGroupBill4NoMatchingBill(DataSet noMatchBillDs,List<DynamicObject> GroupDiffBillList, Map<Long, Set<Long>> groupDiffBillIdMap) {
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costdiffgroupbill");
        Set<Long> noMatchBillEntryIds = new HashSet<>(16);
        for (Row row : noMatchBillDs){
            noMatchBillEntryIds.add(row.getLong("entryid"));
        }
        if(noMatchBillEntryIds.isEmpty()){
            logger.info("未匹配到合并配置的差异单为空");
            return;
        }
        //获取合并单字段
        Set<String> allFields = entitytype.getAllFields().keySet();
        // billno is set from the generated id below and org is left out, so neither is copied from
        // the source row.
        allFields.remove("org");
        allFields.remove("billno");
        String selectFields = CommonUtils.getSelectFieldByEntity("cal_stdcostdiffbill",allFields.toArray(new String[0]));
        // The entry id is added so each built bill can be linked back to its single source entry.
        selectFields = selectFields + ",entryentity.id as entryid";

        List<Set<Long>> batchIdList = getBatchIds(noMatchBillEntryIds,5000);
        if(batchIdList.isEmpty())
            return;
        DataSet diffBillDataSet = null;

        // The source rows are queried again in batches of 5000 entry ids, because the first query
        // selected only the grouping columns, not every merged-bill field.
        for(Set<Long> idSet:batchIdList){
            QFilter billQ =new QFilter("entryentity.id","in",idSet);
            DataSet datsSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_stdcostdiffbill", selectFields, billQ.toArray(), null);
            if(diffBillDataSet==null){
                diffBillDataSet = datsSet;
            }else{
                diffBillDataSet = diffBillDataSet.union(datsSet);
            }
        }
        // 判断数据集是否为空
        if(diffBillDataSet == null){
            return;
        }
        // Each row yields its own bill, so two rows from one difference bill still produce two
        // merged bills.
        for(Row row : diffBillDataSet){
            DynamicObject diffGroupBill = BusinessDataServiceHelper.newDynamicObject("cal_costdiffgroupbill");
            Long groupBillId = DB.genLongId("t_cal_diffgroupbill");
            diffGroupBill.set("id",groupBillId);
            diffGroupBill.set("billno","HBCYD-"+groupBillId);
            for(String field : allFields){
                diffGroupBill.set(field,row.get(field));
            }
            diffGroupBill.set("billstatus","B");
            Date date = TimeServiceHelper.now();
            diffGroupBill.set("createtime",date);
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            diffGroupBill.set("creator_id",userId);
            GroupDiffBillList.add(diffGroupBill);
            Set<Long> diffBillSet = new HashSet<>(16);
            Long entryId = row.getLong("entryid");
            diffBillSet.add(entryId);
            groupDiffBillIdMap.put(groupBillId,diffBillSet);
        }
    }

    /**
     * Turns each grouped row into a merged bill, using the groupbillid column as both the id and
     * the number suffix.
     */
    private void buildGroupBillByDiffDs(DataSet diffBills,String groupDims,MainEntityType entitytype,List<DynamicObject> GroupDiffBillList, Map<Long, Set<Long>> groupDiffBillIdMap) {
        for(Row row : diffBills){
            DynamicObject diffGroupBill = BusinessDataServiceHelper.newDynamicObject("cal_costdiffgroupbill");
            Long billId = row.getLong("groupbillid");
            diffGroupBill.set("id",billId);
            diffGroupBill.set("billno","HBCYD-"+billId);
            diffGroupBill.set("billstatus","B");
            Date date = TimeServiceHelper.now();
            diffGroupBill.set("createtime",date);
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            diffGroupBill.set("creator_id",userId);
            for(String groupDim : groupDims.split(",")){
                Object dimvalue = row.get(groupDim);
                // Base-data properties are set through their "_id" field, because the row holds
                // the referenced id, not an object.
                if(entitytype.getProperty(groupDim) instanceof BasedataProp){
                    groupDim = groupDim + "_id";
                }
                diffGroupBill.set(groupDim,dimvalue);
            }
            for(String amountField : CalDiffGroupSettingHelper.getAmountFields()){
                diffGroupBill.set(amountField,row.get(amountField));
            }
            GroupDiffBillList.add(diffGroupBill);
            Set<Long> diffBillSet = new HashSet<>(16);
            String diffbillids = row.getString("diffbillids");
            // diffbillids is a comma-separated list, and each piece must parse as a long or
            // Long.valueOf throws.
            for(String diffBillId : diffbillids.split(",")){
                diffBillSet.add(Long.valueOf(diffBillId));
            }
            groupDiffBillIdMap.put(row.getLong("groupbillid"),diffBillSet);
        }
    }

    /**
     * Cuts the set, in its iteration order, into sets of at most batzhSize (which must be
     * positive). For example, 12001 ids with size 5000 give sets of 5000, 5000 and 2001, and an
     * empty set gives an empty list.
     */
    private List<Set<Long>> getBatchIds(Set<Long> diffBillIdSet ,int batzhSize){
        Set<Long> batchIds = null;
        List<Set<Long>> batchIdlist = new ArrayList<>(16);
        long index = 0;
        for (Long diffBillId : diffBillIdSet){
            // A new set starts at index 0 and at every multiple of the batch size, so batchIds is
            // never null once the first id is seen.
            if(index % batzhSize == 0){
                batchIds = new HashSet<>(16);
                batchIdlist.add(batchIds);
            }
            if(batchIds != null)
                batchIds.add(diffBillId);
            index = index + 1;
        }
        return batchIdlist;
    }

}
