package kd.fi.cal.mservice.api;

import java.util.Collection;
import java.util.Map;

/**
 * Checks whether business bills may be synchronised again.
 */
public interface IReSyncService {
    /**
     * params is a raw Map; its keys are agreed with callers.
     */
    Map<Long, String> check(String formId, Collection<Long> bizBillIds, Map params);
}
