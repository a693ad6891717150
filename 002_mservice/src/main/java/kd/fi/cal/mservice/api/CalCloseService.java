package kd.fi.cal.mservice.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Close dates of owners and accounting orgs, asked for by inventory.
 */
public interface CalCloseService {
    /**
     * Each id gets an Object[] that carries several values.
     */
    Map<String, Map<Long, Object[]>> getOwnerCloseDate(Set<Long> ownerIds);

    Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds);

    /**
     * Keyed by owner id, each holding several values.
     */
    Map<Long, Object[]> getAcctPeriodStartDate(Set<Long> ownerIds);
}
