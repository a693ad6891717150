package kd.fi.cal.mservice.api;

import java.util.Set;

/**
 * Traces outsourced price revisions to the inbound cost records.
 */
public interface OutsourcedCostTraceableService {
    /**
     * Works on one cost account and period, limited to the given materials.
     */
    void doTraceCost(Long costAccountId, Long periodId, Set<Long> matIds);
}
