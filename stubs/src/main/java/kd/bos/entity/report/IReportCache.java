// Stand-in for the host platform's kd.bos.entity.report.IReportCache: not the platform itself, only the members this project calls.
package kd.bos.entity.report;


public interface IReportCache {
    default void setReportQueryParam(String p0, ReportQueryParam p1) {
        throw new UnsupportedOperationException("IReportCache.setReportQueryParam");
    }
}
