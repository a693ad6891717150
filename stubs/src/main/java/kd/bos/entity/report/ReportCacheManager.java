// Stand-in for the host platform's kd.bos.entity.report.ReportCacheManager: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;

/** Holds the report cache of this process. */
public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String,ReportQueryParam> params = new HashMap<>();
    private final IReportCache cache = new IReportCache() {
        public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
            params.put(pageId, queryParam);
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }
    public IReportCache getCache() {
        return cache;
    }
}
