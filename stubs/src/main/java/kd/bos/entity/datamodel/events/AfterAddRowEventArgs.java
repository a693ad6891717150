// Stand-in for the host platform's kd.bos.entity.datamodel.events.AfterAddRowEventArgs: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends java.util.EventObject {
    public AfterAddRowEventArgs(Object source) {
        super(source);
    }
    public EntryProp getEntryProp() {
        throw new UnsupportedOperationException("AfterAddRowEventArgs.getEntryProp");
    }
}
