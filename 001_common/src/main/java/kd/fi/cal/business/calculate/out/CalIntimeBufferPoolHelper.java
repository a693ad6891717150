package kd.fi.cal.business.calculate.out;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Buffer pool of real-time outbound costing (cal_intimebufferpool: billentity, billid): bills queued there
 * are still waiting for the real-time calculation.
 */
public class CalIntimeBufferPoolHelper {

    /** Returns the bills of the entity that are not queued in the buffer pool, i.e. those that may be removed. */
    public static Set<Long> removeBufferPoolRevBill(String entity, Set<Long> billIds) {
        // Works on a copy, so the caller's set is left unchanged.
        Set<Long> free = new HashSet<>(billIds);
        // An empty set comes back empty without querying the pool.
        if (billIds.isEmpty()) {
            return free;
        }
        QFilter filter = new QFilter("billentity", QCP.equals, entity).and("billid", QCP.in, billIds);
        // A bill queued more than once is just removed again; ids that are not queued stay in the
        // result.
        for (DynamicObject pooled : QueryServiceHelper.query("cal_intimebufferpool", "billid", filter.toArray())) {
            free.remove(pooled.getLong("billid"));
        }
        return free;
    }
}
