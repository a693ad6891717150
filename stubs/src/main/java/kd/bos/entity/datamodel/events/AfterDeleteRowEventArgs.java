// Stand-in for the host platform's kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends java.util.EventObject {
    public AfterDeleteRowEventArgs(Object source) {
        super(source);
    }
    public EntryProp getEntryProp() {
        throw new UnsupportedOperationException("AfterDeleteRowEventArgs.getEntryProp");
    }
}
