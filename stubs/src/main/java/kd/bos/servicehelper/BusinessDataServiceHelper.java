// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.impl.MetadataLoader;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads entity objects (header, entries, sub-entries): by id whole, by filters with only the rows of the entries they
 * name that pass them; the select-fields argument is not needed for that and is ignored. The cache variants load
 * afresh. A missing object gives null.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return EntityStore.load((MainEntityType) type, Arrays.asList(ids)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    /** The objects that have a row passing the filters, in the given order (null: by id); see EntityStore.load. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return EntityStore.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    /** The objects by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, select, filters)) {
            byId.put(o.getPkValue(), o);
        }
        return byId;
    }

    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        DynamicObject[] found = load(new Object[] {id}, type);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        return loadSingle(id, MetadataLoader.get(entity));
    }

    public static DynamicObject loadSingle(Object id, String entity, String select) {
        return loadSingle(id, entity);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] found = load(entity, select, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        return loadSingle(id, entity);
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity, String select) {
        return loadSingle(id, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /** A new object of the entity with its fields' initial values. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataLoader.get(entity));
    }
}
