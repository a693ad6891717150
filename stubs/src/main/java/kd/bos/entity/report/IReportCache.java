// Stand-in for the host platform's kd.bos.entity.report.IReportCache: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

/** The query parameters of report pages, by page id. */
public interface IReportCache {
    void setReportQueryParam(String pageId, ReportQueryParam queryParam);
}
