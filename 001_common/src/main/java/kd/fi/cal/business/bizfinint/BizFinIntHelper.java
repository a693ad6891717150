package kd.fi.cal.business.bizfinint;

import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Business-finance integration: undoes what the integration wrote into cost accounting for business bills.
 */
public class BizFinIntHelper {

    /** Bills the integration creates from a business bill, keyed by bizbillid. */
    private static final String[] CAL_ENTITIES = {"cal_costrecord", "cal_incalbill", "cal_outcalbill"};

    /**
     * Deletes the cost records and cal bills created for the business bills, then releases the
     * requests' locks on them.
     */
    public void doReverseByReqId(Set<String> reqIds, Set<Long> bizBillIds) {
        // Without bill ids nothing is deleted and no lock is released.
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return;
        }
        // The three deletes commit together; a runtime exception marks the transaction for
        // rollback and is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                for (String entity : CAL_ENTITIES) {
                    DeleteServiceHelper.delete(entity, new QFilter("bizbillid", QCP.in, bizBillIds).toArray());
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        // Reached only when the deletes did not throw, so a failed delete leaves the locks held.
        new BizFinIntOrderRedisLock().releaseLockByBizId(reqIds, bizBillIds);
    }
}
