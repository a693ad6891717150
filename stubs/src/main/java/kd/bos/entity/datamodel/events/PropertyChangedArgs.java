// Stand-in for the host platform's kd.bos.entity.datamodel.events.PropertyChangedArgs: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Raised in the form's plug-ins after a field value changed. */
public class PropertyChangedArgs extends java.util.EventObject {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Object source, IDataEntityProperty property, ChangeData[] changeSet) {
        super(source);
        this.property = property;
        this.changeSet = changeSet;
    }
    public ChangeData[] getChangeSet() {
        return changeSet;
    }
    public IDataEntityProperty getProperty() {
        return property;
    }
}
