// Stand-in for the host platform's kd.bos.report.events.CreateColumnEvent: not the platform itself, only the members this project calls.
package kd.bos.report.events;

import java.util.*;
import kd.bos.entity.report.AbstractReportColumn;

public class CreateColumnEvent extends java.util.EventObject {
    public CreateColumnEvent(Object source) {
        super(source);
    }
    public List<AbstractReportColumn> getColumns() {
        throw new UnsupportedOperationException("CreateColumnEvent.getColumns");
    }
}
