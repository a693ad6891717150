package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * Business group records per cost account and material.
 */
public interface CalGroupRecordService {
    /**
     * Materials are given per cost account id; selectFields chooses the columns.
     */
    String getGroupRecordDS(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields);
}
