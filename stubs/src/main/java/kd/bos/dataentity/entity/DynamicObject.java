// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: not the platform itself, only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.*;
import java.math.BigDecimal;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.EntityStore;

/**
 * A row of an entity (or of a query result) typed by its DynamicObjectType. A reference holds the referenced object,
 * loaded on first read when only its id is known; "x_id" reads or sets the id of reference x; a dotted name follows
 * references (and the first row of an entry). Names ignore case. Entries and multi-references are DynamicObjectCollections,
 * never null. The typed getters convert: null gives 0 / false, a reference gives its id to getLong/getInt, "1"/"0" give
 * booleans. A reference to a text-keyed entity (see MetadataLoader "pkType") holds and sets its key as a String.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicProperty) p).defaultValue != null) {
                values.put(p.getName(), ((DynamicProperty) p).defaultValue);
            }
        }
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            return path(name);
        }
        if (p instanceof ICollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        Object v = values.get(p.getName());
        if (v != null && !(v instanceof DynamicObject) && EntityStore.isRef(p)) {
            DynamicObject ref = EntityStore.reference(this, p, v);
            if (ref != null) {
                values.put(p.getName(), ref);
            }
            return ref;
        }
        return v;
    }

    /** An undeclared name: the id of reference "x_id", or a dotted path through references. */
    private Object path(String name) {
        if (name.endsWith("_id") && EntityStore.isRef(type.getProperty(name.substring(0, name.length() - 3)))) {
            return EntityStore.key(this, type.getProperty(name.substring(0, name.length() - 3)));
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                // through an entry: its first row (none: null)
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
        }
        throw new IllegalArgumentException("no property " + name + " in " + type.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0
                : v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p instanceof ICollectionProperty) {
            return (DynamicObjectCollection) values.computeIfAbsent(p.getName(), k -> new DynamicObjectCollection(
                    (DynamicObjectType) ((ICollectionProperty) p).getItemType(), this));
        }
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object v = getKey(name);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : v instanceof Boolean ? ((Boolean) v ? 1L : 0L)
                : v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    /** The value; for a reference the key it holds (null for none), without loading the referenced object. */
    public Object getKey(String name) {
        DynamicProperty p = type.getProperty(name);
        Object v = p != null && EntityStore.isRef(p) ? values.get(p.getName()) : get(name);
        while (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    /** The entry line or header that holds this entry line, or null. */
    public Object getParent() {
        return parent;
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    /** Sets a value converted to the property's class; a reference takes an object or an id (0 or null: none). */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && EntityStore.isRef(type.getProperty(name.substring(0, name.length() - 3)))) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        } else if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        if (p instanceof ICollectionProperty) {
            DynamicObjectCollection rows = getDynamicObjectCollection(p.getName());
            if (rows != value) {
                rows.clear();
                rows.addAll((Collection<DynamicObject>) value);
            }
            return;
        }
        if (EntityStore.isRef(p) && !(value instanceof DynamicObject) && EntityStore.keyClass(p) == String.class) {
            String key = value == null ? "" : value.toString().trim();
            values.put(p.getName(), key.isEmpty() ? null : key);
            return;
        } else if (EntityStore.isRef(p) && !(value instanceof DynamicObject)) {
            long id = value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            values.put(p.getName(), id == 0L ? null : (Object) id);
            return;
        }
        values.put(p.getName(), convert(p.type, value));
    }

    /** The value as an instance of the class (String, Long, Integer, BigDecimal, Boolean, Date); others unchanged. */
    public static Object convert(Class<?> cls, Object v) {
        if (v == null || cls == null || cls.isInstance(v) && !(v instanceof java.sql.Timestamp)) {
            return v;
        }
        String s = v.toString().trim();
        if (cls == String.class) {
            return v.toString();
        } else if (cls == Long.class || cls == Integer.class || cls == BigDecimal.class) {
            BigDecimal d = v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO) : new BigDecimal(s.isEmpty() ? "0" : s);
            return cls == Long.class ? (Object) d.longValue() : cls == Integer.class ? (Object) d.intValue() : d;
        } else if (cls == Boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (cls == Date.class && v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }
}
