/*
 * Settles each requested cost account in turn. For each account, it finds the account's entry in
 * the system control record and checks that the stored current period still matches the request
 * and that a next period exists. It then runs the check items for the current period and saves the
 * entry moved on to the next period. Any failure is returned as a message, which doSettleAccount
 * collects and also writes as a settle log. runCheckItems is shared with the inventory close.
 */
package kd.fi.cal.business.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.AlarmLevel;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskEntry;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * Settles cost accounts: runs the check items, then moves the account's current period (cal_sysctrlentity
 * entry.currentperiod) to the next period. A failed account gets a message in settleAccountErrorMsgs and a
 * settle log (cal_settleaccountlog) whose id goes to errorLogIds.
 */
public class SettleAccountFacade {

    /** Settle type of the log: settle ("C" is the inventory close). */
    private static final String SETTLE = "A";

    /**
     * Both collections grow across calls and are never cleared here, so one instance accumulates
     * the results of every doSettleAccount call.
     */
    public List<String> settleAccountErrorMsgs = new ArrayList<>(16);
    public Set<Object> errorLogIds = new HashSet<>(16);
    /** Called from a background task rather than from the settle form. */
    private boolean backgroundInvoke;
    /** Called by the general ledger's automatic close. */
    private boolean autoCloseValidateParam;

    public void setBackgroundInvoke(boolean backgroundInvoke) {
        this.backgroundInvoke = backgroundInvoke;
    }

    public void setAutoCloseValidateParam(boolean autoCloseValidateParam) {
        this.autoCloseValidateParam = autoCloseValidateParam;
    }

    public void doSettleAccount(SimpleSettleAccountParam[] params) {
        for (SimpleSettleAccountParam param : params) {
            // One id per account serves both as the plan id of its data checks and as the taskid
            // of its failure log.
            long planId = DB.genLongId("t_cal_settleaccountlog");
            String error = settle(param, planId);
            if (error != null) {
                settleAccountErrorMsgs.add(error);
                errorLogIds.add(writeLog(param, planId, error));
            }
        }
    }

    /** Settles one account; returns the error or null. */
    private String settle(SimpleSettleAccountParam param, long planId) {
        long acctId = param.getCostAccountId();
        // A control record is selected if any of its entries is this account's, so the loop below
        // still has to find the matching entry among its entries.
        DynamicObject[] ctrls = BusinessDataServiceHelper.load("cal_sysctrlentity", "entry.costaccount,entry.currentperiod",
                new QFilter("entry.costaccount", QCP.equals, acctId).toArray());
        for (DynamicObject ctrl : ctrls) {
            for (DynamicObject entry : ctrl.getDynamicObjectCollection("entry")) {
                if (entry.getDynamicObject("costaccount") == null || entry.getDynamicObject("costaccount").getLong("id") != acctId) {
                    continue;
                }
                DynamicObject current = entry.getDynamicObject("currentperiod");
                // The request's current period must equal the stored one; otherwise another settle
                // or a stale form has moved it, and nothing is changed.
                if (current == null || current.getLong("id") != param.getCurrentPeriodId()) {
                    return String.format(ResManager.loadKDString("成本账簿%1$s的当前期间已变化，请刷新后再结账。",
                            "SettleAccountFacade_0", "fi-cal-business"), param.getCostAccountName());
                }
                // A next period id of 0 means there is no period to move to.
                if (param.getNextPeriodId() == 0L) {
                    return String.format(ResManager.loadKDString("成本账簿%1$s没有下一期间，不能结账。",
                            "SettleAccountFacade_1", "fi-cal-business"), param.getCostAccountName());
                }
                DataCheckParam scope = new DataCheckParam();
                scope.setCostAccount(Collections.singleton(acctId));
                scope.setPeriodId(param.getCurrentPeriodId());
                // Encodes the period as year*100+number, for example periodyear 1 with
                // periodnumber 3 gives 103.
                scope.setPeriod(current.getInt("periodyear") * 100 + current.getInt("periodnumber"));
                runCheckItems(param.getCheckItems(), planId, "cal_settleaccount", param.getCostAccountName(), scope);
                // Only the first matching entry is moved, and the whole control record is saved
                // with it.
                entry.set("currentperiod", BusinessDataServiceHelper.loadSingleFromCache(param.getNextPeriodId(), "bd_period"));
                SaveServiceHelper.save(new DynamicObject[]{ctrl});
                return null;
            }
        }
        // Reached when no loaded entry belongs to the account.
        return String.format(ResManager.loadKDString("成本账簿%1$s未结束初始化，不能结账。", "SettleAccountFacade_2",
                "fi-cal-business"), param.getCostAccountName());
    }

    /**
     * Records one failed account, with its current period and the plan id as taskid, and returns
     * the log's primary key for errorLogIds.
     */
    private Object writeLog(SimpleSettleAccountParam param, long planId, String error) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_settleaccountlog");
        log.set("costaccount", BusinessDataServiceHelper.loadSingleFromCache(param.getCostAccountId(), "cal_bd_costaccount"));
        log.set("period", BusinessDataServiceHelper.loadSingleFromCache(param.getCurrentPeriodId(), "bd_period"));
        log.set("settletype", SETTLE);
        log.set("taskid", planId);
        log.set("errormsg", error);
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getPkValue();
    }

    /**
     * Runs the check items, one data-check task (cal_datacheck_task of that purpose) per purpose, all under
     * the plan id.
     */
    static void runCheckItems(Map<String, Map<Long, String>> checkItems, long planId, String planType, String costAccountName,
            DataCheckParam scope) {
        // A null map means there is nothing to check.
        if (checkItems == null) {
            return;
        }
        // Keys are purposes; each value maps a check item id to its alarm level value.
        for (Map.Entry<String, Map<Long, String>> purposeItems : checkItems.entrySet()) {
            DataCheckTask task = new DataCheckTask();
            DynamicObject checkTask = QueryServiceHelper.queryOne("cal_datacheck_task", "id",
                    new QFilter("purpose", QCP.equals, purposeItems.getKey()).toArray());
            // With no task of that purpose, the task id stays null.
            task.setTaskId(checkTask == null ? null : checkTask.getLong("id"));
            task.setPlanId(planId);
            task.setPlanType(planType);
            task.setCostaccount(costAccountName);
            task.setPurpose(purposeItems.getKey());
            // Items that are not found are absent from the map and are left out of the task
            // without notice.
            Map<Object, DynamicObject> items = BusinessDataServiceHelper.loadFromCache("cal_datacheck_item", "plugin,tips",
                    new QFilter("id", QCP.in, purposeItems.getValue().keySet()).toArray());
            for (Map.Entry<Object, DynamicObject> item : items.entrySet()) {
                // The cache key is the item id, so the cast to Long and the alarm lookup use the
                // same id the caller gave.
                task.addDataCheckTaskEntry(new DataCheckTaskEntry((Long) item.getKey(), item.getValue().getString("plugin"),
                        item.getValue().getString("tips"), AlarmLevel.getByValue(purposeItems.getValue().get(item.getKey()))));
            }
            // Each purpose runs synchronously on the single scope before the next one starts.
            new DataCheckTaskExecutor().commitSync(task, Collections.singletonList(scope));
        }
    }
}
