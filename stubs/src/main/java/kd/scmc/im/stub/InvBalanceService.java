// Stands in for the inventory application's (scmc/im) InvBalanceService: only the methods the project calls.
package kd.scmc.im.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvBalanceService {
    /** Whether inventory keeps its balances by period (inventory setting im_setting.isnewperiodbal). */
    public Boolean isNewPeriodBal() {
        DynamicObject setting = QueryServiceHelper.queryOne("im_setting", "isnewperiodbal", QFilter.of("1 = 1").toArray());
        return setting != null && setting.getBoolean("isnewperiodbal");
    }
}
