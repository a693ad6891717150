package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Runs the new fee share on fee share records.
 */
public interface CalNewFeeShareService {
    void execute(List<DynamicObject> feeShareRecords);

    /**
     * Variant taking record ids instead of loaded records.
     */
    void execute4Ids(Set<Long> feeShareRecordIds);
}
