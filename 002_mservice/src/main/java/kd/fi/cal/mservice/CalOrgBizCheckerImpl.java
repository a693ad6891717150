/*
 * Decides whether an organisation may drop its cost-accounting function by looking for cost
 * accounts whose calorg is that organisation. It returns a message naming those accounts, or an
 * empty string when none have a name.
 */
package kd.fi.cal.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.mservice.api.CalOrgBizChecker;

public class CalOrgBizCheckerImpl implements CalOrgBizChecker,IOrgBizChecker {

    @Override
    public String checkBizClear(long orgId) {
        // An empty result means nothing blocks the change.
        String result = "";
        QFilter q = new QFilter("calorg", QCP.equals,orgId);
        DataSet costAccount =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                        "id,name", q.toArray(),
                        null);
        // The HashSet drops duplicate names and blank names are skipped, so the order of the
        // joined list is not fixed.
        Set<String> costAccountNames = new HashSet<>();
        for (Row row : costAccount) {
            String name = row.getString("name");
            if (StringUtils.isNotEmpty(name)){
                costAccountNames.add(name);
            }
        }
        if (!costAccountNames.isEmpty()){
            // The names fill %1$s joined by commas, e.g. accounts A and B give "A,B".
            result = String.format(ResManager.loadKDString(
                    "该组织在财务云--存货核算--基础资料--成本账簿下存在业务数据，%1$s，无法取消核算职能。",
                    "CalOrgBizChecker_1", "fi-cal-mservice"),
                    String.join(",", costAccountNames));
        }
        return result;
    }
}
