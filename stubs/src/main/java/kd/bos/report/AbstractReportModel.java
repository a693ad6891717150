// Stand-in for the host platform's kd.bos.report.AbstractReportModel: not the platform itself, only the members this project calls.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;

/** The rows of a report list, tied to the page that shows them. */
public abstract class AbstractReportModel implements IReportListModel {
    protected String pageId;

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
