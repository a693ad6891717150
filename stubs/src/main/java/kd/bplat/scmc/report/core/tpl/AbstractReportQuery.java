// Stand-in for the host platform's kd.bplat.scmc.report.core.tpl.AbstractReportQuery: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportQuery {
    public ReportQueryParam getQueryParam() {
        throw new UnsupportedOperationException("AbstractReportQuery.getQueryParam");
    }
}
