// Stand-in for the host platform's kd.bos.report.events.CreateColumnEvent: not the platform itself, only the members this project calls.
package kd.bos.report.events;

import java.util.*;
import kd.bos.entity.report.AbstractReportColumn;

/** Raised after the report's columns are made; listeners may change the list. */
public class CreateColumnEvent extends java.util.EventObject {
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns) {
        super(source);
        this.columns = columns;
    }
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
