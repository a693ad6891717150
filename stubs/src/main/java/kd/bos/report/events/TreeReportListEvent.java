// Stand-in for the host platform's kd.bos.report.events.TreeReportListEvent: not the platform itself, only the members this project calls.
package kd.bos.report.events;

/** Asks the form whether its report list shows a tree. */
public class TreeReportListEvent extends java.util.EventObject {
    private boolean treeReportList;

    public TreeReportListEvent(Object source) {
        super(source);
    }
    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }
}
