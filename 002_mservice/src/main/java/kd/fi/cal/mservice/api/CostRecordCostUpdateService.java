/*
 * Both update methods return maps from Long keys to strings; reading takes one parameter map and
 * returns a list of maps.
 */
package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Reads and updates the costs of cost records.
 */
public interface CostRecordCostUpdateService {
    Map<Long, String> updateCostByCostSubElement(List<Map<String, Object>> paramList);

    List<Map<String, Object>> getRecordCost(Map<String, Object> param);

    Map<Long, String> updateRecordCost(String bizEntityObject, List<Map<String, Object>> costMapList);
}
