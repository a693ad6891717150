package kd.fi.cal.mservice.api;

import java.util.Map;

/**
 * Runs the data check of the calculation-out ranges.
 */
public interface CalOutDataCheckService {
    /**
     * Takes both a string task id and a numeric check task id.
     */
    void doCalOutDataCheck(Map<String, Map<Integer, Object>> calOutRangeMap,
            Map<Long, String> checkItems, String taskId, Long checkTaskId);
}
