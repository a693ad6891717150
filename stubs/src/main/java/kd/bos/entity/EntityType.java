// Stand-in for the host platform's kd.bos.entity.EntityType: not the platform itself, only the members this project calls.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/** A header or an entry of an entity. */
public class EntityType extends DynamicObjectType {
    public String displayName;

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this level, without its key, seq and entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Finds a field or entry by its key at this level or in any entry below; "entry.field" paths are accepted. */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            IDataEntityProperty owner = findProperty(name.substring(0, dot));
            return owner instanceof EntryProp
                    ? ((EntityType) ((EntryProp) owner).getItemType()).findProperty(name.substring(dot + 1)) : null;
        }
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : getProperties()) {
            if (e instanceof EntryProp && (p = (DynamicProperty) ((EntityType) ((EntryProp) e).getItemType()).findProperty(name)) != null) {
                return p;
            }
        }
        return null;
    }

    /** Adds this level and the entries below it to the map, by key. */
    void collectEntities(Map<String, EntityType> into) {
        into.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                ((EntityType) ((EntryProp) p).getItemType()).collectEntities(into);
            }
        }
    }
}
