/*
 * Both build methods take rows as field maps and return string-keyed maps, and both delete methods
 * take a common parameter map and material ids.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;

/**
 * Builds and deletes standard cost difference bills and cost adjust bills.
 */
public interface CalStandardCostDiffBillService {
    Map<String, Map<String, Object>> buildDiffBill(Set<Map<String, Object>> params) throws KDBizException;

    /**
     * Has the same signature as CostAdjustBillServiceHelper.buildCostAdjustBill.
     */
    Map<String, Map<String, Object>> buildCostAdjustBill(Set<Map<String, Object>> params) throws KDBizException;

    Map<String, Object> deleteDiffBill(Map<String, Object> commonParam, Set<Long> matIds);

    Map<String, Object> deleteCostAdjustBill(Map<String, Object> commonParam, Set<Long> matIds);
}
