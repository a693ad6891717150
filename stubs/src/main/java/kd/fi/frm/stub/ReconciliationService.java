// Stands in for the finance reconciliation application's (fi/frm) ReconciliationService: only the method the project calls.
package kd.fi.frm.stub;

/**
 * Reconciles a business book (request JSON: appNumber, bizBookId, orgId, periodId, init) with the general ledger
 * through the reconciliation schemes set up for it, throwing a KDBizException with error code "2" when they differ.
 * No schemes are kept here (the project names neither a scheme nor the ledger side), so no book has anything to
 * reconcile and the call returns normally, the answer the callers also take for any failure other than code "2".
 */
public class ReconciliationService {

    public void execute(String param) {
    }
}
