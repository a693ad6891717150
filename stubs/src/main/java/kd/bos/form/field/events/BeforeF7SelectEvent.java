// Stand-in for the host platform's kd.bos.form.field.events.BeforeF7SelectEvent: not the platform itself, only the members this project calls.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends java.util.EventObject {
    public BeforeF7SelectEvent(Object source) {
        super(source);
    }
    public FormShowParameter getFormShowParameter() {
        throw new UnsupportedOperationException("BeforeF7SelectEvent.getFormShowParameter");
    }
    public IDataEntityProperty getProperty() {
        throw new UnsupportedOperationException("BeforeF7SelectEvent.getProperty");
    }
    public int getRow() {
        throw new UnsupportedOperationException("BeforeF7SelectEvent.getRow");
    }
}
