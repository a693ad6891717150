// Stand-in for the host platform's kd.bos.servicehelper.print.dataprovider.ReportDataProvider: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.print.dataprovider;

import kd.bos.entity.report.ReportQueryParam;

public class ReportDataProvider {
    public void setQueryParam(ReportQueryParam p0) {
        throw new UnsupportedOperationException("ReportDataProvider.setQueryParam");
    }
}
