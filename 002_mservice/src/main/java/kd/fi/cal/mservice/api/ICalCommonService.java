/*
 * Account types are looked up either by bill ids of a named entity or from loaded bill objects,
 * with results keyed by string. Lock release and reversal both take request ids and business bill
 * ids.
 */
package kd.fi.cal.mservice.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Common cost accounting services: account types of bills, biz-fin integration locks.
 */
public interface ICalCommonService {
    Map<String, Map<String, Object>> getAccountTypeByBillIds(String entity, Collection<Long> billIds);

    Map<String, Boolean> getRealTimeAccountTypeByBillDycs(DynamicObject[] billDycs);

    Map<String, Map<String, Object>> getAccountTypeByBillDycs(DynamicObject[] billDycs);

    void releaseLockByBizId(Set<String> reqIds, Set<Long> bizBillIds);

    void reverseByBizId(Set<String> reqIds, Set<Long> bizBillIds);
}
