package kd.fi.cal.mservice.api;

import java.util.Set;

/**
 * Repairs the opening standard cost of standard-cost balances.
 */
public interface RepairStandardCostService {
    /**
     * Limited to one org, account and period, further narrowed by ranges and materials.
     */
    void repairStandardCostCreateDiffBill(Long calorgId, Long costaccountId, Long periodId, Set<Long> calrangeIds, Set<Long> materialIds);
}
