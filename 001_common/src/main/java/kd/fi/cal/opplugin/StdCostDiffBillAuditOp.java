package kd.fi.cal.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * Audit of the standard cost difference bill (cal_stdcostdiffbill): the element details that the caller hands over in
 * the option "CostAdjustDetailParms" (JSON list keyed by entry id) become the entries' detail lines and amounts, on
 * bills whose entries have no detail lines yet.
 */
public class StdCostDiffBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // An absent or blank option means there is nothing to insert, so the bills are left as
        // they are.
        String params = getOption().getVariableValue("CostAdjustDetailParms", null);
        if (params == null || params.trim().isEmpty()) {
            return;
        }
        Map<Long, Set<CostAdjustDetailParams>> entryParams = new HashMap<>(16);
        for (CostAdjustDetailParams param : JSON.parseArray(params, CostAdjustDetailParams.class)) {
            // One LinkedHashSet per entry id keeps the JSON order and keeps params equal by
            // CostAdjustDetailParams.equals only once.
            entryParams.computeIfAbsent(param.getEntryid(), k -> new LinkedHashSet<>()).add(param);
        }
        // Bills built with their own detail lines (CalStandardCostDiffBillServiceHelper) keep them.
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            // A single entry that already has detail lines excludes its whole bill. A bill with no
            // entries passes, since allMatch holds on an empty stream.
            if (bill.getDynamicObjectCollection("entryentity").stream()
                    .allMatch(entry -> entry.getDynamicObjectCollection("subentryentity").isEmpty())) {
                bills.add(bill);
            }
        }
        // Called even when no bill qualifies; the array is then empty.
        CostElementHelper.insertDiffbillCostElements(bills.toArray(new DynamicObject[0]), entryParams);
    }
}
