/*
 * Deletes the purchase-adjust-estimate cost adjustment bills created from the given payable bills.
 * deleteCostAdjust loads the ap_busbill records and locks them under the UN_REESTIMATE action,
 * failing with the collected lock errors. While the lock is held, deleteAPCostAdjust unaudits the
 * matching cal_costadjust_subentity bills. It then passes them through CalIntimeBufferPoolHelper
 * and deletes the ids that remain from cal_costadjustbill.
 */
package kd.fi.cal.mservice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.mservice.api.CalCostAdjustDeleteService;

/**
 * 发票重估核算调用核算接口-删除单据
 */

public class CalCostAdjustDeleteServiceImpl implements CalCostAdjustDeleteService {

    private static final Log logger = LogFactory.getLog(CalCostAdjustDeleteServiceImpl.class);

    @Override
    public void deleteCostAdjust(Set<Long> apIds) {
        // An empty id set returns before any load or lock.
        if(apIds.isEmpty()) {
            return;
        }
        String orgInfo = "id,org,entry.id,entry.e_srcbillid,isadjust,billno,bookdate,bizdate";
        DynamicObject[] load = BusinessDataServiceHelper.load("ap_busbill",
                orgInfo,
                new QFilter("id", "in", apIds).toArray());
        SyncLockHelper syncLockHelper = new SyncLockHelper(ActionEnum.UN_REESTIMATE.getValue(), load);
        try (SyncLockHelper sl = syncLockHelper) {
            // The helper is told not to retry, so a bill that is already locked fails at once.
            sl.setNoRetry(true);
            List<ErrorMsg> mutErrors = sl.lock();
            StringBuilder sb = new StringBuilder();

            // Messages go into a set so that identical errors from several bills appear once. They
            // are appended without any separator.
            Set<String> errMsgs = new HashSet<>(16);
            for(ErrorMsg err : mutErrors){
                errMsgs.add(err.getErrorMsg());
            }
            for(String errMsg : errMsgs){
                sb.append(errMsg);
            }
            if(sb.length() > 0){
                // Throwing inside the try still closes the lock helper on the way out.
                throw new KDBizException(sb.toString());
            }

            logger.info("暂估调价调用核算删除调整单接口开始。。。" + System.currentTimeMillis());
            // The deletion runs inside the try block, so the bills stay locked until it finishes.
            deleteAPCostAdjust(apIds);
        }
    }

    /**
     * 删除 暂估成本调整单
     *
     * @param apIds 应付单id
     */
    private void deleteAPCostAdjust(Set<Long> apIds) {
        logger.info("deleteAPCostAdjust删除暂估调整单{} ", apIds);
        Set<Long> calCostAdjustIds = new HashSet<>(16);
        QFilter createTypeFilter = new QFilter("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());
        QFilter adjustIdFilter = new QFilter("entryentity.srcbillid", QCP.in, apIds);
        // Both filters apply together: only PUR_ADJUSTESTIMATE bills that have an entry whose
        // srcbillid is one of apIds.
        List<DynamicObject> costAdjusts = QueryServiceHelper.query("cal_costadjust_subentity", "id,billno", new QFilter[]{adjustIdFilter, createTypeFilter}, null);
        if(costAdjusts != null && ! costAdjusts.isEmpty()) {
            for(DynamicObject costAdjust : costAdjusts) {
                calCostAdjustIds.add(costAdjust.getLong("id"));
            }
            Long[] calCostAdjustIdsArr = calCostAdjustIds.toArray(new Long[0]);
            OperateOption op = OperateOption.create();
            // The option variables unwriteoff and ishasright travel with the unaudit operation.
            op.setVariableValue("unwriteoff", "true");
            op.setVariableValue("ishasright", "true");
            op.setVariableValue("ignoreValidation", "true");//忽略单据操作校验
            // Only the first bill number is logged, even when several bills are unaudited.
            logger.info("暂估重估调用核算接口：成本调整单反审核开始:" + costAdjusts.get(0).getString("billno"));
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", calCostAdjustIdsArr, op);
            if(! result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                // Each error message goes on its own line. If the failed result carries no error
                // infos, the exception message is empty.
                if(! errors.isEmpty()) {
                    msg.append(ResManager.loadKDString("暂估重估成本调整单反审核失败：", "PurUnWriteOffServiceProcess_0", "fi-cal-business"));
                    for(IOperateInfo error : errors) {
                        OperateInfo operror = (OperateInfo) error;
                        msg.append(operror.getMessage()).append('\n');
                    }
                }
                throw new KDBizException(msg.toString());
            }
            // The helper's returned set replaces the id set, and only those ids go on to deletion.
            calCostAdjustIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity", calCostAdjustIds);
            logger.info("暂估调价调用核算接口：成本调整单删除开始:" + calCostAdjustIds);
            if(! calCostAdjustIds.isEmpty()) {
                QFilter deleteFilter = new QFilter("id", QCP.in, calCostAdjustIds);
                // Ids found in cal_costadjust_subentity are used to delete from
                // cal_costadjustbill.
                DeleteServiceHelper.delete("cal_costadjustbill", new QFilter[]{deleteFilter});
            }
        } else {
            return;
        }
    }
}
