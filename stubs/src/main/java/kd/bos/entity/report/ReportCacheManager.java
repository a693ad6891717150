// Stand-in for the host platform's kd.bos.entity.report.ReportCacheManager: not the platform itself, only the members this project calls.
package kd.bos.entity.report;


public class ReportCacheManager {
    public static ReportCacheManager getInstance() {
        throw new UnsupportedOperationException("ReportCacheManager.getInstance");
    }
    public IReportCache getCache() {
        throw new UnsupportedOperationException("ReportCacheManager.getCache");
    }
}
