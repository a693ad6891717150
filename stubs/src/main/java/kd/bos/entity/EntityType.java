// Stand-in for the host platform's kd.bos.entity.EntityType: not the platform itself, only the members this project calls.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public Map<String,IDataEntityProperty> getFields() {
        throw new UnsupportedOperationException("EntityType.getFields");
    }
    public String getDisplayName() {
        throw new UnsupportedOperationException("EntityType.getDisplayName");
    }
    public IDataEntityProperty findProperty(String p0) {
        throw new UnsupportedOperationException("EntityType.findProperty");
    }
}
