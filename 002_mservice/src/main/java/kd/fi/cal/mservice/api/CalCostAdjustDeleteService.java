package kd.fi.cal.mservice.api;

import java.util.Set;

/**
 * Deletes the re-estimation cost adjust bills of payable bills.
 */
public interface CalCostAdjustDeleteService {
    /**
     * Takes payable bill ids, not cost adjust bill ids.
     */
    void deleteCostAdjust(Set<Long> apIds);
}
