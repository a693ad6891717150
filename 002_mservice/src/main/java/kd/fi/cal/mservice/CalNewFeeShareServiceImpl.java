/*
 * Runs the new fee-share calculation through CalFeeShareStrategy under a lock. execute takes
 * records that are already loaded, locks them with SyncLockHelper and runs one strategy over all
 * of them. execute4Ids loads cal_feeshare_newrecord records by id and takes a Redis batch lock on
 * the billentryid of every entry row not flagged ismianbill. It retries the lock up to eight times
 * with growing waits, then runs the strategy over consecutive batches of a configured size. In
 * both paths, a lock failure ends in KDBizException before any strategy runs.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.calculate.in.CalFeeShareStrategy;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.lock.RedisBatchLock;
import kd.fi.cal.mservice.api.CalNewFeeShareService;

public class CalNewFeeShareServiceImpl implements CalNewFeeShareService {

    private static Log log = LogFactory.getLog(CalNewFeeShareServiceImpl.class);
    private static final String REDIS_KEY = "cal_new_feeshare";


    @Override
    public void execute(List<DynamicObject> feeShareRecords) {
        // A null or empty list returns at once, with no lock taken.
        if (feeShareRecords == null || feeShareRecords.size() == 0) {
            return;
        }
        // Try-with-resources closes the helper after the strategy finishes or throws.
        try (SyncLockHelper syncLockHelper = new SyncLockHelper(ActionEnum.FEESHARE_NEW.getValue(), feeShareRecords.toArray(new DynamicObject[0]))) {
            List<ErrorMsg> mutErrors = syncLockHelper.lock();
            // Any lock error aborts the call; the exception text is the error list's toString.
            if (!mutErrors.isEmpty()) {
                throw new KDBizException(mutErrors.toString());
            }
            CalFeeShareStrategy calFeeShareStrategy = new CalFeeShareStrategy(feeShareRecords);
            calFeeShareStrategy.execute();
        }
    }

    @Override
    public void execute4Ids(Set<Long> feeShareRecordIds) {
        if (feeShareRecordIds == null || feeShareRecordIds.size() == 0) {
            return;
        }
        // Both the lock expiry and the batch size are read from database parameters on every call.
        int expire_time = CalDbParamServiceHelper.getInteger(CalDbParamConstant.NEW_FEESHARE_REDISLOCK_EXPIRETIME);
        int feesahre_batchsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.NEW_FEESHARE_BATCHSIZE);
        // The log gives a rough batch count, e.g. 250 ids with batch size 100 logs 250/100=3.
        log.info("新费用分摊共" + feeShareRecordIds.size() + "/" + feesahre_batchsize + "=" +(feeShareRecordIds.size()/feesahre_batchsize+1)  + "批");
        try (RedisBatchLock batchLock = new RedisBatchLock(REDIS_KEY, expire_time, REDIS_KEY)) {

            DynamicObject[] records = BusinessDataServiceHelper.load(feeShareRecordIds.toArray(), MetadataServiceHelper.getDataEntityType("cal_feeshare_newrecord"));
            // The set keeps each billentryid once, even when rows in several records share it.
            Set<String> costRecordEIds = new HashSet<>(16);
            for (DynamicObject record : records) {
                DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
                for (DynamicObject entryRow : entry) {
                    boolean isMainBill = entryRow.getBoolean("ismianbill");
                    if (!isMainBill) {
                        //主单不需要加锁
                        costRecordEIds.add(entryRow.getString("billentryid"));
                    }
                }
            }
            batchLock.setLockKeys(costRecordEIds);
            Map<Object, String> lockFailIdMsgMap = new HashMap<>(4);
            // Up to eight lock attempts. After failed attempt i (1 to 7) it sleeps i*5000 ms, from
            // 5 s up to 35 s, 140 s in all, and then unlocks to release any keys it partly got
            // before trying again. The eighth failure unlocks without sleeping and leaves the
            // loop.
            for (int i = 1; i <= 8; i++) {
                lockFailIdMsgMap.clear();
                batchLock.lock();
                lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
                if (lockFailIdMsgMap.isEmpty()) {
                    // 获取锁成功
                    break;
                }
                if (i <= 7) {
                    try {
                        Thread.sleep(i * 5000);
                    } catch (InterruptedException ex) {

                    }
                }
                batchLock.unlock();
            }
            // A map that is still non-empty here means all eight attempts failed.
            if (lockFailIdMsgMap != null && !lockFailIdMsgMap.isEmpty()) {
                String erroMsg = ResManager.loadKDString("正在执行费用分摊，请稍后。", "CalNewFeeShareServiceImpl_0", "fi-cal-mservice");
                throw new KDBizException(erroMsg);
            }
            // Guava's partition splits the records into consecutive sublists, e.g. 250 records
            // with batch size 100 gives 100, 100 and 50. Each sublist runs its own strategy in
            // turn, while the lock is still held.
            Lists.partition(Arrays.asList(records), feesahre_batchsize).forEach(list -> {
                CalFeeShareStrategy calFeeShareStrategy = new CalFeeShareStrategy(list);
                calFeeShareStrategy.execute();
            });
        }
    }
}
