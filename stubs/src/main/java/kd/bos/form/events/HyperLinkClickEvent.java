// Stand-in for the host platform's kd.bos.form.events.HyperLinkClickEvent: not the platform itself, only the members this project calls.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends java.util.EventObject {
    public HyperLinkClickEvent(Object source) {
        super(source);
    }
    public String getFieldName() {
        throw new UnsupportedOperationException("HyperLinkClickEvent.getFieldName");
    }
    public DynamicObject getRowData() {
        throw new UnsupportedOperationException("HyperLinkClickEvent.getRowData");
    }
    public int getRowIndex() {
        throw new UnsupportedOperationException("HyperLinkClickEvent.getRowIndex");
    }
}
