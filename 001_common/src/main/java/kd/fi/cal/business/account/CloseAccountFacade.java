/*
 * Closes the inventory of each owner in turn, collecting an error per owner id instead of
 * stopping. For an owner, its latest close rows are loaded; the owner is rejected when there are
 * none or when the new close date is not later than every one of them. Otherwise the check items
 * run over the range from the last close date to the new close date. Then each old row is saved as
 * history together with a new latest row carrying the new date.
 */
package kd.fi.cal.business.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.common.model.CloseAccountParam;

/**
 * Inventory close of owners: after the check items, the owner's latest close rows in cal_closeaccounttable
 * (isleaf) are kept as history and new latest rows with the new close date are added.
 */
public class CloseAccountFacade {

    /** Closes each owner; returns the error message per owner id that could not be closed. */
    public Map<Long, String> doCloseAccount(CloseAccountParam[] params) {
        Map<Long, String> errors = new HashMap<>(16);
        for (CloseAccountParam param : params) {
            DynamicObject owner = param.getOwner();
            long ownerId = owner.getLong("id");
            // One owner may have several latest rows, and each is rolled forward separately.
            DynamicObject[] leaves = BusinessDataServiceHelper.load("cal_closeaccounttable", "calorg,costaccount,owner,isleaf,closedate",
                    new QFilter("owner", QCP.equals, ownerId).and("isleaf", QCP.equals, Boolean.TRUE).toArray());
            // Having no latest row is reported as not initialised, and the owner is skipped.
            if (leaves.length == 0) {
                errors.put(ownerId, String.format(ResManager.loadKDString("%1$s未初始化，不能关账。", "CloseAccountFacade_0",
                        "fi-cal-business"), owner.getString("name")));
                continue;
            }
            // Room for two rows per leaf: the demoted old row and its new successor.
            List<DynamicObject> rows = new ArrayList<>(leaves.length * 2);
            for (DynamicObject leaf : leaves) {
                // after() is strict, so a close date equal to a stored one also rejects. Clearing
                // the list and breaking drops the rows built for earlier leaves, so a single stale
                // leaf rejects the whole owner.
                if (!param.getCloseDate().after(leaf.getDate("closedate"))) {
                    rows.clear();
                    break;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cal_closeaccounttable");
                row.set("calorg", leaf.get("calorg"));
                row.set("costaccount", leaf.get("costaccount"));
                row.set("owner", leaf.get("owner"));
                row.set("closedate", param.getCloseDate());
                row.set("isleaf", Boolean.TRUE);
                // The demotion is only in memory until the save below, which writes old and new
                // rows together.
                leaf.set("isleaf", Boolean.FALSE);
                rows.add(leaf);
                rows.add(row);
            }
            if (rows.isEmpty()) {
                errors.put(ownerId, String.format(ResManager.loadKDString("%1$s的关账日期必须晚于上次关账日期。", "CloseAccountFacade_1",
                        "fi-cal-business"), owner.getString("name")));
                continue;
            }
            DataCheckParam scope = new DataCheckParam();
            scope.setEndDate(param.getCloseDate());
            scope.setStartDate(param.getLastCloseDate());
            // The checks run before the save, so the rows are written only after runCheckItems
            // returns.
            SettleAccountFacade.runCheckItems(param.getCheckItems(), DB.genLongId("t_cal_settleaccountlog"), "cal_closeaccount",
                    owner.getString("name"), scope);
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return errors;
    }
}
