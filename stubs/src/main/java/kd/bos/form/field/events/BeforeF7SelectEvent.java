// Stand-in for the host platform's kd.bos.form.field.events.BeforeF7SelectEvent: not the platform itself, only the members this project calls.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/** Raised before a reference field's selection list opens; listeners narrow the list's filter. */
public class BeforeF7SelectEvent extends java.util.EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
    public IDataEntityProperty getProperty() {
        return property;
    }
    public int getRow() {
        return row;
    }
}
