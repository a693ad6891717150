// Stand-in for the host platform's kd.bos.report.events.SortAndFilterEvent: not the platform itself, only the members this project calls.
package kd.bos.report.events;


public class SortAndFilterEvent extends java.util.EventObject {
    public SortAndFilterEvent(Object source) {
        super(source);
    }
    public String getColumnName() {
        throw new UnsupportedOperationException("SortAndFilterEvent.getColumnName");
    }
    public void setFilter(boolean p0) {
        throw new UnsupportedOperationException("SortAndFilterEvent.setFilter");
    }
}
