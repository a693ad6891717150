// Stand-in for the host platform's kd.bplat.scmc.report.core.tpl.AbstractReportQuery: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.entity.report.ReportQueryParam;

/**
 * A new-style report's query. ReportEngine reads getQueryParam() once, before the handle's setupCtx, so a subclass
 * may adjust the parameter (and the custom parameters in it) there.
 */
public abstract class AbstractReportQuery {
    private ReportQueryParam queryParam;

    /** The live parameter of the run. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
