// Stand-in for the host platform's kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs extends java.util.EventObject {
    public BeforeDeleteRowEventArgs(Object source) {
        super(source);
    }
    public EntryProp getEntryProp() {
        throw new UnsupportedOperationException("BeforeDeleteRowEventArgs.getEntryProp");
    }
    public int[] getRowIndexs() {
        throw new UnsupportedOperationException("BeforeDeleteRowEventArgs.getRowIndexs");
    }
}
