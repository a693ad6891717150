// Stands in for the inventory application's (scmc/im) InvService: only the methods the project calls.
package kd.scmc.im.stub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvService {
    /** Warehouses whose inventory is started (im_warehousesetup rows with isstart) in the given storage orgs. */
    public List<Long> getAllSetupWarehouseIDs(List<Long> orgIds) {
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("isstart", "=", true));
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse", filter.toArray(), "warehouse")) {
            ids.add(row.getLong("warehouse"));
        }
        return new ArrayList<>(ids);
    }
}
