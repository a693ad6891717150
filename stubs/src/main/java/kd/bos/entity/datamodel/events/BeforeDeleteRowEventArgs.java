// Stand-in for the host platform's kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/** Raised in the form's plug-ins before entry rows are deleted; a plug-in refuses by throwing. */
public class BeforeDeleteRowEventArgs extends java.util.EventObject {
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(Object source, EntryProp entryProp, int[] rowIndexs) {
        super(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }
    public EntryProp getEntryProp() {
        return entryProp;
    }
    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
