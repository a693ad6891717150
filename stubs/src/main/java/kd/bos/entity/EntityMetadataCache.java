// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache: not the platform itself, only the members this project calls.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.impl.MetadataLoader;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return MetadataLoader.get(entity);
    }

    /** The type restricted to the given fields: the whole type here, which holds them all. */
    public static DynamicObjectType getSubDataEntityType(String entity, Collection<String> fields) {
        return MetadataLoader.get(entity);
    }
}
