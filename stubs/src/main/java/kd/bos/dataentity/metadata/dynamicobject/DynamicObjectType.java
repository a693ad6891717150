// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    public Object createInstance() {
        throw new UnsupportedOperationException("DynamicObjectType.createInstance");
    }
    public String getName() {
        throw new UnsupportedOperationException("DynamicObjectType.getName");
    }
    public DataEntityPropertyCollection getProperties() {
        throw new UnsupportedOperationException("DynamicObjectType.getProperties");
    }
    public DynamicProperty getProperty(String p0) {
        throw new UnsupportedOperationException("DynamicObjectType.getProperty");
    }
}
