/*
 * Returns the cache id of a group record data set for the given cost account to material map and
 * field list, by delegating to BizGroupRecordBuilder and logging the id.
 */
package kd.fi.cal.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.mservice.api.CalGroupRecordService;

public class CalGroupRecordServiceImpl implements CalGroupRecordService {

    private static Log log = LogFactory.getLog(CalGroupRecordServiceImpl.class);

    @Override
    public String getGroupRecordDS(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields) {
        BizGroupRecordBuilder builder = new BizGroupRecordBuilder();
        // A fresh builder is made on each call, so no builder state carries over between requests.
        String cacheId = builder.getAllGroupRecordDataSetByCostAccountByCache(costAccount2MaterialidMap, selectFields);
        log.info("groupcachedataset：" + cacheId);
        return cacheId;
    }

}
