// Stand-in for the host platform's kd.bos.entity.MainEntityType: not the platform itself, only the members this project calls.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The header of an entity, read from its metadata resource (see kd.bos.entity.impl.MetadataLoader). */
public class MainEntityType extends EntityType {
    public String mainOrg;
    /** The operation plug-in classes of each operation (metadata "operations"). */
    public final Map<String, List<String>> opPlugins = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** This header (by the entity's name) and every entry and sub-entry (by its key). */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(all);
        return all;
    }

    /** The fields of the header and of all entries, by key; a new map each call. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            fields.putAll(t.getFields());
        }
        return fields;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}
