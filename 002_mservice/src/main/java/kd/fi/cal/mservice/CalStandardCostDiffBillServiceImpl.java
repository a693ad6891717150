/*
 * Provides the remote entry points for building and removing system-generated standard cost
 * difference allocation bills ("cal_stdcostdiffbill") and cost adjustment bills
 * ("cal_costadjust_subentity"). The two build methods hand the whole parameter set to a new helper
 * instance. The two delete methods share one flow. They build a filter on period, cost account,
 * business type and source type, then delete every matching bill that is not in status "C". Bills
 * in status "C" are unaudited in batches, released from the in-time buffer pool, and deleted.
 * Unaudit failures are returned as a map from bill id to message.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.mservice.api.CalStandardCostDiffBillService;

public class CalStandardCostDiffBillServiceImpl implements CalStandardCostDiffBillService {

    /**
     * The ten difftype codes that deleteCostAdjustBill restricts its filter to; deleteDiffBill
     * does not use them.
     */
    private final static String[] DIFFALLOC_CREATETYPE = { "G", "H", "K", "M", "P", "Q", "R", "S", "T", "C" };
    private static final Log logger = LogFactory.getLog(CalStandardCostDiffBillServiceImpl.class);

    /**
     * 生成标准差异分摊
     * 
     * @param params
     * @throws KDBizException
     */
    @Override
    public Map<String, Map<String, Object>> buildDiffBill(Set<Map<String, Object>> params) throws KDBizException {
        // A fresh helper is created per call, so no state is carried between requests in this
        // class.
        return new CalStandardCostDiffBillServiceHelper().buildDiffBill(params);
    }

    /**
     * 生成调整单
     * 
     * @param params
     */
    @Override
    public Map<String, Map<String, Object>> buildCostAdjustBill(Set<Map<String, Object>> params) throws KDBizException {
        return new CostAdjustBillServiceHelper().buildCostAdjustBill(params);
    }

    /**
     * 删除差异分摊系统单据
     * 
     * @param commonParam
     * @param matIds
     */
    @Override
    public Map<String, Object> deleteDiffBill(Map<String, Object> commonParam, Set<Long> matIds) {

        Map<String, Object> result = new HashMap<>();
        String periodId = (String) commonParam.get("periodId");
        // A missing period or cost account id becomes 0, which matches no real record; a
        // non-numeric string makes Long.parseLong throw NumberFormatException before anything is
        // deleted.
        long period = periodId == null ? 0 : Long.parseLong(periodId);
        String costAccountId = (String) commonParam.get("costaccountId");
        long costAccount = costAccountId == null ? 0 : Long.parseLong(costAccountId);

        QFilter filter = new QFilter("period.id", QCP.equals, period);
        filter.and("costaccount.id", QCP.equals, costAccount);
        filter.and("biztype", QCP.equals, "A");
        filter.and("billsrctype", QCP.equals, "D");
        // With a null or empty material set the filter requires material id 0 instead of dropping
        // the condition, so empty input narrows the delete rather than widening it to every
        // material.
        if (matIds != null && matIds.size() > 0) {
            filter.and("entryentity.material.id", QCP.in, matIds);
        } else {
            filter.and("entryentity.material.id", QCP.equals, 0L);
        }

        // Bills not in status "C" are deleted directly. Bills in status "C" go through the unaudit
        // step below before they can be removed.
        QFilter deleteFilter = new QFilter("billstatus", QCP.not_equals, "C");
        DeleteServiceHelper.delete("cal_stdcostdiffbill", new QFilter[] { filter, deleteFilter });

        // 删除已审核的
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, "C");
        Set<Long> auditBillids = new HashSet<>(16);
        // The query reuses the same filter plus the status "C" condition. The HashSet drops
        // repeated ids, and try-with-resources closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", "id",
                new QFilter[] { filter, auditFilter }, null)) {
            for (Row row : ds) {
                auditBillids.add(row.getLong("id"));
            }
        }

        logger.info("--------------DiffAllocHelper.deleteAllocResult OUT->delete all adjBillsList size:"
                + auditBillids.size());
        // The same option instance and its three variables are passed to every batch's unaudit
        // call.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        option.setVariableValue("diffAlloc", "true");
        // Unaudit runs in chunks of at most 5000 ids; for example, 12,000 audited bills give
        // batches of 5000, 5000 and 2000.
        List<List<Long>> adjbillList = Lists.partition(new ArrayList<>(auditBillids), 5000);
        adjbillList.forEach((List<Long> list) -> {
            long beginTime = System.currentTimeMillis();
            OperationResult operResult = OperationServiceHelper.executeOperate(
                    "unaudit", "cal_stdcostdiffbill", list.toArray(), option);
            List<Object> idList = operResult.getSuccessPkIds();
            if (operResult.isSuccess()) {
                final Set<Long> deleteIds = new HashSet<>(16);
                for (final Object id : idList) {
                    deleteIds.add((Long) id);
                }
                // Only the ids that removeBufferPoolRevBill returns are deleted here. An empty
                // return set means this batch deletes nothing.
                Set<Long> removeBufferPoolRevBill = CalIntimeBufferPoolHelper
                        .removeBufferPoolRevBill("cal_stdcostdiffbill", deleteIds);
                if (!removeBufferPoolRevBill.isEmpty()) {
                    // 删除操作
                    QFilter deleFilter = new QFilter("id", QCP.in, removeBufferPoolRevBill);
                    DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter.toArray());
                }

            } else {
                // When the batch reports failure, no bill of that batch is deleted here, even ones
                // in getSuccessPkIds. Each error message is stored under its bill's primary key,
                // so a later message for the same key overwrites an earlier one.
                if (operResult.getAllErrorOrValidateInfo() != null && operResult.getAllErrorOrValidateInfo().size() > 0) {
                    List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
                    for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
                        errors.add(operatorInfo.getMessage());
                        result.put(operatorInfo.getPkValue().toString(), operatorInfo.getMessage());
                        // The errors list grows inside the loop, so each log line repeats all
                        // messages collected so far for this batch.
                        logger.error(
                                "--------------DiffAllocHelper.deleteAllocResult OUT->delete lot adjBillList size:"
                                        + errors);
                    }
                }
            }
            long endTime = System.currentTimeMillis();
            logger.info("--------------DiffAllocHelper.deleteAllocResult OUT->delete lot adjBillList size:"
                    + list.size());
            logger.info("--------------DiffAllocHelper.deleteAllocResult OUT->delete lot adjBillList time:"
                    + (endTime - beginTime));
        });
        // The map is empty when every batch unaudits successfully. Otherwise it holds only the
        // failing bill ids and their messages.
        return result;

    }

    /**
     * 删除系统调整单
     * 
     * @param commonParam
     * @param matIds
     */
    @Override
    public Map<String, Object> deleteCostAdjustBill(Map<String, Object> commonParam, Set<Long> matIds) {

        // Follows the same steps as deleteDiffBill against "cal_costadjust_subentity", with the
        // filter further limited to the DIFFALLOC_CREATETYPE difftype codes.
        Map<String, Object> result = new HashMap<>();
        String periodId = (String) commonParam.get("periodId");
        long period = periodId == null ? 0 : Long.parseLong(periodId);
        String costAccountId = (String) commonParam.get("costaccountId");
        long costAccount = costAccountId == null ? 0 : Long.parseLong(costAccountId);

        QFilter filter = new QFilter("period.id", QCP.equals, period);
        filter.and("costaccount.id", QCP.equals, costAccount);
        filter.and("biztype", QCP.equals, "A");
        filter.and("billsrctype", QCP.equals, "D");
        filter.and("difftype", "in", DIFFALLOC_CREATETYPE);
        if (matIds != null && matIds.size() > 0) {
            filter.and("entryentity.material.id", QCP.in, matIds);
        } else {
            // As in deleteDiffBill, an empty material set restricts the filter to material id 0.
            filter.and("entryentity.material.id", QCP.equals, 0L);
        }

        QFilter deleteFilter = new QFilter("billstatus", QCP.not_equals, "C");
        DeleteServiceHelper.delete("cal_costadjust_subentity", new QFilter[] { filter, deleteFilter });

        // 删除已审核的
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, "C");
        Set<Long> auditBillids = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", "id",
                new QFilter[] { filter, auditFilter }, null)) {
            for (Row row : ds) {
                auditBillids.add(row.getLong("id"));
            }
        }

        logger.info("--------------DiffAllocHelper.deleteAllocResult OUT->delete all adjBillsList size:"
                + auditBillids.size());
        // Unlike deleteDiffBill, this option sets no "ignoreValidation" variable, so the unaudit
        // runs with the two variables below only.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        List<List<Long>> adjbillList = Lists.partition(new ArrayList<>(auditBillids), 5000);
        adjbillList.forEach((List<Long> list) -> {
            long beginTime = System.currentTimeMillis();
            OperationResult operResult = OperationServiceHelper.executeOperate(
                    "unaudit", "cal_costadjust_subentity", list.toArray(),
                    option);
            List<Object> idList = operResult.getSuccessPkIds();
            if (operResult.isSuccess()) {
                final Set<Long> deleteIds = new HashSet<>(16);
                for (final Object id : idList) {
                    deleteIds.add((Long) id);
                }
                Set<Long> removeBufferPoolRevBill = CalIntimeBufferPoolHelper
                        .removeBufferPoolRevBill("cal_costadjust_subentity", deleteIds);
                if (!removeBufferPoolRevBill.isEmpty()) {
                    // 删除操作
                    QFilter deleFilter = new QFilter("id", QCP.in, removeBufferPoolRevBill);
                    DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
                }
            } else {
                if (operResult.getAllErrorOrValidateInfo() != null && operResult.getAllErrorOrValidateInfo().size() > 0) {
                    List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
                    for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
                        errors.add(operatorInfo.getMessage());
                        result.put(operatorInfo.getPkValue().toString(), operatorInfo.getMessage());
                        logger.error(
                                "--------------DiffAllocHelper.deleteAllocResult OUT->delete lot adjBillList size:"
                                        + errors);
                    }
                }
            }
            long endTime = System.currentTimeMillis();
            logger.info("--------------DiffAllocHelper.deleteAllocResult OUT->delete lot adjBillList size:"
                    + list.size());
            logger.info("--------------DiffAllocHelper.deleteAllocResult OUT->delete lot adjBillList time:"
                    + (endTime - beginTime));

        });
        // Holds unaudit failures keyed by bill id; it is empty when all batches pass.
        return result;

    }

}
