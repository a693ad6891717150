package kd.fi.cal.mservice.api;

import java.util.Set;

/**
 * Sets the transfer "completed" flag of cal bills and group records.
 */
public interface CalGroupCompletedService {
    void doService(Long bizEntryId, boolean isCompleted) throws Exception;

    /**
     * Same as above, with the business bill id also given.
     */
    void doService(Long bizBillId, Long bizEntryId, boolean isCompleted) throws Exception;

    /**
     * Entries in trueEntryIds get the flag set, those in falseEntryIds cleared.
     */
    void batchDoService(Set<Long> trueEntryIds, Set<Long> falseEntryIds) throws Exception;

    void batchDoService(Set<Long> bizBillIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds) throws Exception;
}
