package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads business group records (cal_bizgrouprecord: entries with costaccount, material, calentryid,
 * islastentry) for other services.
 */
public class BizGroupRecordBuilder {

    /**
     * Queries the group records of each cost account's materials (all materials when the set is empty),
     * caches the result and returns its cache id.
     */
    public String getAllGroupRecordDataSetByCostAccountByCache(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields) {
        // Starts always false, so an empty map matches no record; each account is OR'ed in.
        QFilter filter = QFilter.of("1 != 1");
        for (Map.Entry<Long, Set<Object>> acct : costAccount2MaterialidMap.entrySet()) {
            QFilter acctFilter = new QFilter("entryentity.costaccount", QCP.equals, acct.getKey());
            // A null or empty material set selects all materials of the account.
            if (acct.getValue() != null && !acct.getValue().isEmpty()) {
                acctFilter.and("entryentity.material", QCP.in, acct.getValue());
            }
            filter.or(acctFilter);
        }
        // The returned id refers to the cached copy; the data set itself is closed here.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bizgrouprecord", selectFields, filter.toArray(), null)) {
            return ds.cache(new CacheHint()).getCacheId();
        }
    }
}
