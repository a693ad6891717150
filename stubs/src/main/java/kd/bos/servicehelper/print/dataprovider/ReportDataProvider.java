// Stand-in for the host platform's kd.bos.servicehelper.print.dataprovider.ReportDataProvider: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.print.dataprovider;

import kd.bos.entity.report.ReportQueryParam;

/** Gives a print template the data of a report page, queried with its parameter. */
public class ReportDataProvider {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
