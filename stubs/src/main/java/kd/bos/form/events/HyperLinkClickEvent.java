// Stand-in for the host platform's kd.bos.form.events.HyperLinkClickEvent: not the platform itself, only the members this project calls.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

/** A click on a hyperlink cell of a list; the source is the list control. */
public class HyperLinkClickEvent extends java.util.EventObject {
    private final String fieldName;
    private final int rowIndex;
    private final DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }
    public String getFieldName() {
        return fieldName;
    }
    public DynamicObject getRowData() {
        return rowData;
    }
    public int getRowIndex() {
        return rowIndex;
    }
}
