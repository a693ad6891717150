// Stand-in for the host platform's kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/** Raised in the form's plug-ins after entry rows were deleted. */
public class AfterDeleteRowEventArgs extends java.util.EventObject {
    private final EntryProp entryProp;

    public AfterDeleteRowEventArgs(Object source, EntryProp entryProp) {
        super(source);
        this.entryProp = entryProp;
    }
    public EntryProp getEntryProp() {
        return entryProp;
    }
}
