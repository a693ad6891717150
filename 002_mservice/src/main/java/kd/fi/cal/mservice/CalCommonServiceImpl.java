/*
 * Delegates accounting-type lookups for bills to AccountTypeExplainHelper, either by bill ids read
 * from the database or by in-memory bill objects. It also forwards lock release and
 * business-finance reversal to the BizFinInt helpers, and keeps no state of its own.
 */
package kd.fi.cal.mservice;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.bizfinint.BizFinIntHelper;
import kd.fi.cal.business.bizfinint.BizFinIntOrderRedisLock;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountTypeExplainHelper;
import kd.fi.cal.mservice.api.ICalCommonService;

/**
 * 计算公共服务实现类
 */
public class CalCommonServiceImpl  implements ICalCommonService {

    private static final Log logger = LogFactory.getLog(CalCommonServiceImpl.class);

    @Override
    public Map<String, Map<String, Object>> getAccountTypeByBillIds(String entity, Collection<Long> billIds) {
        // The helper is bound to the entity name and reads the bills by id from the database
        // before explaining them.
        AccountTypeExplainHelper accountTypeExplainHelper = new AccountTypeExplainHelper(entity);
        accountTypeExplainHelper.setBillIds(billIds);
        accountTypeExplainHelper.setExplainFromDb(true);
        Map<String, Map<String, Object>> entryFieldValueMap = accountTypeExplainHelper.explain();
        return entryFieldValueMap;
    }


    @Override
    public Map<String, Boolean> getRealTimeAccountTypeByBillDycs(DynamicObject[] billDycs) {
        // Empty or null input returns an empty map, not null.
        Map<String, Boolean> entryContainRealTimeAcctMap = new HashMap<>(16);
        if (billDycs == null || billDycs.length < 1) {
            return entryContainRealTimeAcctMap;
        }
        AccountTypeExplainHelper accountTypeExplainHelper = new AccountTypeExplainHelper();
        accountTypeExplainHelper.setBillDycs(billDycs);
        Map<String, Map<String, Object>> entryFieldValueMap = accountTypeExplainHelper.explain();
        // An entry is put as TRUE only when its accounttype equals the MOVE_ADD_AVERAGE, FIN_FOUT
        // or STANDARDCOST value. Other entries are simply absent, so a missing key must be read as
        // false.
        for (Map.Entry<String, Map<String, Object>> entryFieldValueEntry : entryFieldValueMap.entrySet()) {
            String accountType = (String) entryFieldValueEntry.getValue().get("accounttype");
            if (accountType.equals(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue()) || accountType.equals(AccountTypeEnum.FIN_FOUT.getValue())
                    || accountType.equals(AccountTypeEnum.STANDARDCOST.getValue())) {
                entryContainRealTimeAcctMap.put(entryFieldValueEntry.getKey(), Boolean.TRUE);
            }
        }
        return entryContainRealTimeAcctMap;
    }

    @Override
    public  Map<String, Map<String, Object>> getAccountTypeByBillDycs(DynamicObject[] billDycs) {
        // As in the method above, empty or null input yields an empty map; otherwise the map the
        // helper builds is returned as is.
        Map<String, Map<String, Object>> entryFieldValueMap = new HashMap<>(0);
        if(billDycs == null || billDycs.length < 1) {
            return entryFieldValueMap;
        }
        AccountTypeExplainHelper accountTypeExplainHelper = new AccountTypeExplainHelper();
        accountTypeExplainHelper.setBillDycs(billDycs);
        entryFieldValueMap = accountTypeExplainHelper.explain();
        return entryFieldValueMap;
    }

    @Override
    public void releaseLockByBizId(Set<String> reqIds, Set<Long> bizBillIds) {
        // A new lock object is created per call and released by both request ids and business bill
        // ids.
        new BizFinIntOrderRedisLock().releaseLockByBizId(reqIds, bizBillIds);
    }

    @Override
    public void reverseByBizId(Set<String> reqIds, Set<Long> bizBillIds) {
        logger.info("业财一体化回滚接口开始：reqIds：" + reqIds + "，bizBillIds：" + bizBillIds);
        // The reversal is logged with its ids before and after the call, so a missing end line in
        // the log shows that the helper threw.
        new BizFinIntHelper().doReverseByReqId(reqIds, bizBillIds);
        logger.info("业财一体化回滚接口结束：");
    }
}
