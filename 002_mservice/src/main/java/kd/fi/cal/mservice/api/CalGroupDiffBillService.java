/*
 * Both delete methods return string-keyed sets of Long ids, while creation takes difference bill
 * ids grouped under string keys.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * Creates and deletes merged standard cost difference bills.
 */
public interface CalGroupDiffBillService {
    Map<String, Set<Long>> DeleteSingleDimDiffGroupBill(Set<Long> diffGroupIdSet, Map<Long, Set<Long>> diffBillAndGroupBillMap);

    Map<String, Set<Long>> DeleteAllDimDiffGroupBill(Map<Long, Set<Long>> groupDiffBillMap);

    void createDiffGroupBill(Map<String, Set<Long>> diffBillIdMap);
}
