package kd.fi.cal.business.bizfinint;

import java.util.Set;

import kd.bos.dlock.DLock;

/**
 * Locks that the business-finance integration holds on a business bill while one request syncs it into
 * cost accounting; key "cal_bizfinint_" + request id + "_" + business bill id.
 */
public class BizFinIntOrderRedisLock {

    private static final String PREFIX = "cal_bizfinint_";

    /** Releases the locks of the given requests on the given business bills. */
    public void releaseLockByBizId(Set<String> reqIds, Set<Long> bizBillIds) {
        // A null set releases nothing; an empty one loops over nothing.
        if (reqIds == null || bizBillIds == null) {
            return;
        }
        // One key per request and bill pair, e.g. 2 requests and 3 bills give 6 keys.
        for (String reqId : reqIds) {
            for (Long bizBillId : bizBillIds) {
                // the request's lock on the bill is released whoever holds it
                DLock.forceUnlock(PREFIX + reqId + "_" + bizBillId);
            }
        }
    }
}
