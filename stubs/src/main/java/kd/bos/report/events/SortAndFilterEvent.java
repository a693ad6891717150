// Stand-in for the host platform's kd.bos.report.events.SortAndFilterEvent: not the platform itself, only the members this project calls.
package kd.bos.report.events;

/** Whether the user may sort and filter one report column. */
public class SortAndFilterEvent extends java.util.EventObject {
    private final String columnName;
    private boolean filter = true;

    public SortAndFilterEvent(Object source, String columnName) {
        super(source);
        this.columnName = columnName;
    }
    public String getColumnName() {
        return columnName;
    }
    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
