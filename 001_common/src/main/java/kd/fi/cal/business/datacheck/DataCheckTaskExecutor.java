// A plain stand-in: the check items' plug-ins are not part of this project, so a run records the task and its items
// and checks nothing (S8's outbound data check, the settle and close of S20).
package kd.fi.cal.business.datacheck;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs data-check tasks: a run records the task and its items as a check result (cal_datacheck_result) that the
 * callers' links find by checkplan / checktask.
 */
public class DataCheckTaskExecutor {

    /** Runs the task over the given scopes in the caller's thread. */
    public void commitSync(DataCheckTask task, List<DataCheckParam> params) {
        // Every call saves a new result record, so running a task twice gives two results.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cal_datacheck_result");
        result.set("checkplan", task.getPlanId());
        result.set("plantype", task.getPlanType());
        result.set("checktask", task.getTaskId());
        result.set("calorg", task.getCalorg());
        result.set("costaccount", task.getCostaccount());
        result.set("purpose", task.getPurpose());
        // The check time comes from the server clock, not the caller's.
        result.set("checktime", TimeServiceHelper.now());
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        for (DataCheckTaskEntry taskEntry : task.getEntries()) {
            DynamicObject entry = entries.addNew();
            entry.set("checkitem", taskEntry.getCheckItemId());
            entry.set("plugin", taskEntry.getPlugin());
            entry.set("tips", taskEntry.getTips());
            // A missing level is stored as null instead of failing on getValue.
            entry.set("level", taskEntry.getLevel() == null ? null : taskEntry.getLevel().getValue());
        }
        // The header and its rows are saved together in one call.
        SaveServiceHelper.save(new DynamicObject[]{result});
    }
}
