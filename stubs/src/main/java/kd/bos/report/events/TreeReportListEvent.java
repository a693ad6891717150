// Stand-in for the host platform's kd.bos.report.events.TreeReportListEvent: not the platform itself, only the members this project calls.
package kd.bos.report.events;


public class TreeReportListEvent extends java.util.EventObject {
    public TreeReportListEvent(Object source) {
        super(source);
    }
    public void setTreeReportList(boolean p0) {
        throw new UnsupportedOperationException("TreeReportListEvent.setTreeReportList");
    }
}
