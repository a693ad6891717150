// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a DynamicObjectType. Stand-in internals (set by the metadata loader): its column (null when not
 * stored), the class of its values and the value a new object starts with.
 */
public class DynamicProperty implements IDataEntityProperty {
    public String name;
    public String column;
    public Class<?> type;
    public Object defaultValue;
    public LocaleString displayName;
    public IDataEntityType parent;

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public Class getPropertyType() {
        return type;
    }
}
