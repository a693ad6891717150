// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache: not the platform itself, only the members this project calls.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String p0) {
        throw new UnsupportedOperationException("EntityMetadataCache.getDataEntityType");
    }
    public static DynamicObjectType getSubDataEntityType(String p0, Collection<String> p1) {
        throw new UnsupportedOperationException("EntityMetadataCache.getSubDataEntityType");
    }
}
