package kd.fi.cal.business.balance;

import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Balance refresh of the new balance model (cal_bal), asked for by cost record (header) ids.
 */
public class BalanceOpInvoker {

    /** Refreshes the balances of all entries of the cost records. */
    public void invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        // Filters on the header id, so every entry of the cost records is refreshed. Null or empty
        // does nothing.
        if (costRecordIds != null && !costRecordIds.isEmpty()) {
            new BalanceCalculator().recompute(new QFilter("id", QCP.in, costRecordIds), source);
        }
    }
}
