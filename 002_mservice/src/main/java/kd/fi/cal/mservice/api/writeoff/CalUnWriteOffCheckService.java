package kd.fi.cal.mservice.api.writeoff;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks that write-off records may be reversed.
 */
public interface CalUnWriteOffCheckService {
    /**
     * Returns one answer for the whole array, not one per record.
     */
    boolean doCheck(DynamicObject[] writeoffRecords, String action);
}
