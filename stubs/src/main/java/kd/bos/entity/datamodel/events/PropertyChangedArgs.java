// Stand-in for the host platform's kd.bos.entity.datamodel.events.PropertyChangedArgs: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends java.util.EventObject {
    public PropertyChangedArgs(Object source) {
        super(source);
    }
    public ChangeData[] getChangeSet() {
        throw new UnsupportedOperationException("PropertyChangedArgs.getChangeSet");
    }
    public IDataEntityProperty getProperty() {
        throw new UnsupportedOperationException("PropertyChangedArgs.getProperty");
    }
}
