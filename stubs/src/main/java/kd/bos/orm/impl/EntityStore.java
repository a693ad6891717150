// Stand-in for the host platform's ORM: loads, saves, deletes and queries entity rows through their metadata.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.*;
import java.util.function.Function;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.ExprParser;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.impl.Database;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.impl.MetadataLoader;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;

/**
 * Entity rows in the database. Objects are loaded whole (header, entries, sub-entries, multi-reference rows, lines
 * kept as JSON text in a field of their parent), by filters only with the passing rows of the entries they name;
 * references are loaded when first read. A query loads the entity's rows, expands them into one row per innermost entry
 * line that a select, filter or order item names (an entry without lines gives one row with nulls there), keeps the
 * rows that pass every filter, orders them and evaluates the select items.
 */
public final class EntityStore {

    /** Paths by their number of segments, then by name: an entry before the entries below it. */
    private static final Comparator<String> BY_DEPTH = Comparator.comparingInt((String s) -> s.split("\\.").length).thenComparing(s -> s);

    private EntityStore() {
    }

    /** The result of a query: output names, the classes of their values, the rows. */
    public record Rows(String[] names, Class<?>[] types, List<Object[]> rows) {
    }

    public static boolean isRef(IDataEntityProperty p) {
        return p instanceof BasedataProp || p instanceof FlexProp || p instanceof ItemClassProp;
    }

    /** The class of the keys that reference p stores: String when it points to a text-keyed entity, else Long. */
    public static Class<?> keyClass(DynamicProperty p) {
        return MetadataLoader.keyClass(p instanceof BasedataProp ? ((BasedataProp) p).refEntity
                : p instanceof FlexProp ? ((FlexProp) p).refEntity : null);
    }

    /** The key that reference p of o stores, as its column holds it: 0 or " " for none. */
    public static Object key(DynamicObject o, DynamicProperty p) {
        Object k = o.getKey(p.name);
        return keyClass(p) == String.class ? (k == null ? " " : k) : (Object) o.getLong(p.name);
    }

    /** The object that reference p of owner points to with the given id, or null when there is none. */
    public static DynamicObject reference(DynamicObject owner, DynamicProperty p, Object id) {
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).refEntity : p instanceof FlexProp
                ? ((FlexProp) p).refEntity : owner.getString(((ItemClassProp) p).getTypePropName());
        if (entity == null || entity.trim().isEmpty() || !MetadataLoader.exists(entity)) {
            return null;
        }
        List<DynamicObject> found = load(MetadataLoader.get(entity), Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The objects that have a row passing the filters, in the given order (null: by id). An entry whose fields the
     * filters name holds only its rows that pass them, with their sub-rows; a save of the object leaves its other rows
     * alone.
     */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = MetadataLoader.get(entity);
        TreeSet<String> paths = new TreeSet<>(BY_DEPTH);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                f.toExpr().names().forEach(n -> paths.addAll(collections(type, n, true)));
            }
        }
        List<String> entries = new ArrayList<>(paths);
        Map<Object, List<Set<Object>>> passing = new LinkedHashMap<>();
        List<String> select = new ArrayList<>(List.of("id"));
        select.addAll(entries);
        for (Object[] r : query(entity, String.join(", ", select), filters, orderBy, -1).rows()) {
            List<Set<Object>> lines = passing.computeIfAbsent(r[0], k -> new ArrayList<>());
            for (int i = 0; i < entries.size(); i++) {
                if (lines.size() == i) {
                    lines.add(new HashSet<>());
                }
                lines.get(i).add(r[i + 1]);
            }
        }
        List<DynamicObject> objects = load(type, passing.keySet());
        for (DynamicObject o : objects) {
            for (int i = 0; i < entries.size(); i++) {
                keep(o, entries.get(i), passing.get(o.getPkValue()).get(i));
            }
        }
        return objects;
    }

    /** Keeps, of the rows of the entry path below o, those with the given ids, and marks their collections loaded in part. */
    private static void keep(DynamicObject o, String path, Set<Object> ids) {
        int dot = path.indexOf('.');
        DynamicObjectCollection rows = o.getDynamicObjectCollection(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) {
            rows.forEach(row -> keep(row, path.substring(dot + 1), ids));
            return;
        }
        rows.removeIf(row -> !ids.contains(row.getPkValue()));
        rows.loadedIds = new HashSet<>();
        rows.forEach(row -> rows.loadedIds.add(row.getPkValue()));
    }

    /** The objects with these ids, in the order of the ids; missing ones are left out. */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> ids) {
        List<Object> keys = new ArrayList<>();
        boolean text = type.getProperty("id").type == String.class;
        for (Object id : ids) {
            keys.add(text ? id.toString().trim()
                    : id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim()));
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : loadWhere(type, keys.isEmpty() ? " WHERE 1 = 0" : " WHERE " + type.pk + in(keys.size()), keys.toArray())) {
            byId.put(o.getPkValue(), o);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object k : new LinkedHashSet<>(keys)) {
            if (byId.containsKey(k)) {
                out.add(byId.get(k));
            }
        }
        return out;
    }

    private static String in(int n) {
        return " IN (" + String.join(", ", Collections.nCopies(n, "?")) + ")";
    }

    private static List<DynamicObject> loadWhere(DynamicObjectType type, String where, Object... params) {
        if (type.table == null) {
            return new ArrayList<>();
        }
        Database.Result r = Database.query("SELECT * FROM " + type.table + where + " ORDER BY " + type.pk, params);
        List<DynamicObject> objects = new ArrayList<>();
        Map<DynamicProperty, Integer> props = columns(type, r);
        for (Object[] row : r.rows()) {
            objects.add(build(type, props, row));
        }
        loadChildren(type, objects);
        return objects;
    }

    /** A new object of the type from a result row; props maps each stored property to its result column. */
    private static DynamicObject build(DynamicObjectType type, Map<DynamicProperty, Integer> props, Object[] row) {
        DynamicObject o = new DynamicObject(type);
        props.forEach((p, i) -> o.set(p.name, row[i]));
        return o;
    }

    /** The result column of each stored property of the type; two properties may read one column. */
    private static Map<DynamicProperty, Integer> columns(DynamicObjectType type, Database.Result r) {
        Map<DynamicProperty, Integer> props = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            int i = ((DynamicProperty) p).column == null ? -1 : Arrays.asList(r.names()).indexOf(((DynamicProperty) p).column.toLowerCase());
            if (i >= 0) {
                props.put((DynamicProperty) p, i);
            }
        }
        return props;
    }

    /** Loads the entry, sub-entry and multi-reference rows of the owners. */
    private static void loadChildren(DynamicObjectType type, List<DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        owners.forEach(o -> byId.put(o.getPkValue(), o));
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((DynamicObjectType) ((ICollectionProperty) p).getItemType()).json != null) {
                owners.forEach(o -> readJson(o, (DynamicObjectType) ((ICollectionProperty) p).getItemType(), p.getName()));
            } else if (p instanceof ICollectionProperty && ((DynamicObjectType) ((ICollectionProperty) p).getItemType()).table != null) {
                DynamicObjectType item = (DynamicObjectType) ((ICollectionProperty) p).getItemType();
                Database.Result r = Database.query("SELECT * FROM " + item.table + " WHERE " + item.fk + in(byId.size())
                        + " ORDER BY " + (p instanceof EntryProp ? "fseq, " : "") + item.pk, byId.keySet().toArray());
                int fk = Arrays.asList(r.names()).indexOf(item.fk.toLowerCase());
                List<DynamicObject> lines = new ArrayList<>();
                Map<DynamicProperty, Integer> props = columns(item, r);
                for (Object[] row : r.rows()) {
                    DynamicObject line = build(item, props, row);
                    byId.get(row[fk]).getDynamicObjectCollection(p.getName()).add(line);
                    lines.add(line);
                }
                loadChildren(item, lines);
            }
        }
    }

    /** Adds the lines that the owner's JSON field holds; names are matched without case, "x_id" sets reference x. */
    private static void readJson(DynamicObject owner, DynamicObjectType item, String name) {
        String text = owner.getString(item.json);
        JSONObject json = text == null || text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
        JSONArray index = json.getJSONArray("index");
        for (Object values : json.getJSONArray("data") == null ? new JSONArray() : json.getJSONArray("data")) {
            DynamicObject line = new DynamicObject(item);
            for (int i = 0; i < index.size(); i++) {
                String n = index.getString(i).toLowerCase();
                if (item.getProperty(n) != null || n.endsWith("_id") && isRef(item.getProperty(n.substring(0, n.length() - 3)))) {
                    line.set(n, ((JSONArray) values).get(i));
                }
            }
            owner.getDynamicObjectCollection(name).add(line);
        }
    }

    /** Writes the lines into the owner's JSON field (blank for none), a reference x also as "x_id"; new lines get ids. */
    private static void writeJson(DynamicObject owner, DynamicObjectType item, String name) {
        JSONArray index = new JSONArray();
        item.getProperties().forEach(p -> index.addAll(isRef(p) ? List.of(p.getName(), p.getName() + "_id") : List.of(p.getName())));
        JSONArray data = new JSONArray();
        DynamicObjectCollection lines = owner.getDynamicObjectCollection(name);
        for (int i = 0; i < lines.size(); i++) {
            DynamicObject line = lines.get(i);
            line.set("id", line.getLong("id") == 0L ? Database.nextId() : line.getLong("id"));
            line.set("seq", line.getInt("seq") == 0 ? i + 1 : line.getInt("seq"));
            JSONArray values = new JSONArray();
            item.getProperties().forEach(p -> values.addAll(isRef(p) ? Collections.nCopies(2, key(line, (DynamicProperty) p))
                    : Collections.singletonList(line.get(p.getName()))));
            data.add(values);
        }
        owner.set(item.json, data.isEmpty() ? "" : JSONObject.of("index", index, "data", data).toString());
    }

    /** Inserts or updates the objects with all their entry rows; new objects and rows get ids. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            DynamicObjectType type = o.getDataEntityType();
            if (type.table == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no table");
            }
            upsert(type, o, null);
        }
    }

    private static void upsert(DynamicObjectType type, DynamicObject o, Object fk) {
        String pkName = type.getProperty("id") != null ? "id" : "pkid";
        boolean text = type.getProperty(pkName).type == String.class;
        if (text && (o.getString(pkName) == null || o.getString(pkName).trim().isEmpty())) {
            throw new IllegalArgumentException("an object of " + type.getName() + " needs its key set");
        } else if (!text && o.getLong(pkName) == 0L) {
            o.set(pkName, Database.nextId());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((DynamicObjectType) ((ICollectionProperty) p).getItemType()).json != null) {
                writeJson(o, (DynamicObjectType) ((ICollectionProperty) p).getItemType(), p.getName());
            }
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (fk != null) {
            cols.add(type.fk);
            vals.add(fk);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.column != null && cols.stream().noneMatch(p.column::equalsIgnoreCase)) {
                cols.add(p.column);
                vals.add(isRef(p) ? key(o, p) : p.type == Long.class ? (Object) o.getLong(p.name) : p.type == Integer.class
                        ? (Object) o.getInt(p.name) : p.type == Boolean.class ? (Object) o.getBoolean(p.name)
                        : p.type == BigDecimal.class ? (o.get(p.name) == null ? BigDecimal.ZERO : o.getBigDecimal(p.name))
                        : p.type == String.class && (o.get(p.name) == null || "".equals(o.get(p.name))) ? " " : o.get(p.name));
            }
        }
        Database.execute("MERGE INTO " + type.table + " (" + String.join(", ", cols) + ") KEY (" + type.pk + ") VALUES ("
                + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((DynamicObjectType) ((ICollectionProperty) p).getItemType()).table != null) {
                DynamicObjectType item = (DynamicObjectType) ((ICollectionProperty) p).getItemType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                List<Object> kept = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (p instanceof EntryProp && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    upsert(item, row, o.getPkValue());
                    kept.add(row.getLong(item.getProperty("id") != null ? "id" : "pkid"));
                }
                List<Object> gone = rows.loadedIds != null ? new ArrayList<>(rows.loadedIds)
                        : ids("SELECT " + item.pk + " FROM " + item.table + " WHERE " + item.fk + " = ?", o.getPkValue());
                gone.removeAll(kept);
                deleteRows(item, gone);
            }
        }
    }

    private static List<Object> ids(String sql, Object... params) {
        List<Object> ids = new ArrayList<>();
        Database.query(sql, params).rows().forEach(r -> ids.add(r[0]));
        return ids;
    }

    /** Deletes the rows with these ids from the type's table, and their entry rows below. */
    public static void deleteRows(DynamicObjectType type, List<Object> ids) {
        if (ids.isEmpty() || type.table == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((DynamicObjectType) ((ICollectionProperty) p).getItemType()).table != null) {
                DynamicObjectType item = (DynamicObjectType) ((ICollectionProperty) p).getItemType();
                deleteRows(item, ids("SELECT " + item.pk + " FROM " + item.table + " WHERE " + item.fk + in(ids.size()), ids.toArray()));
            }
        }
        Database.execute("DELETE FROM " + type.table + " WHERE " + type.pk + in(ids.size()), ids.toArray());
    }

    /**
     * Queries the entity: select items "path [as alias]" or expressions over paths (a.b.c follows entries and
     * references), filters, order "item [asc|desc], ..." (may be null), at most top rows (top < 0: all).
     */
    public static Rows query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = MetadataLoader.get(entity);
        List<String[]> items = ExprParser.parseSelect(select);
        List<Expr> exprs = new ArrayList<>();
        List<Expr> conds = new ArrayList<>();
        List<Expr> order = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String[] item : items) {
            exprs.add(ExprParser.parse(item[0]));
        }
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                conds.add(f.toExpr());
            }
        }
        for (String o : orderBy == null ? new ArrayList<String>() : ExprParser.splitTopLevel(orderBy)) {
            if (!o.isEmpty()) {
                String[] item = ExprParser.parseOrder(o);
                order.add(ExprParser.parse(item[0]));
                desc.add("desc".equals(item[1]));
            }
        }
        TreeSet<String> paths = new TreeSet<>(BY_DEPTH);
        for (List<Expr> list : List.of(exprs, conds, order)) {
            for (Expr e : list) {
                e.names().forEach(n -> paths.addAll(collections(type, n, false)));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        // Every row of the entity is loaded, and filters, order and top are applied in memory. The
        // platform's ORM runs the query in the database instead.
        for (DynamicObject header : loadWhere(type, "")) {
            expand(header, new ArrayList<>(paths), 0, new HashMap<>(), bound -> {
                Function<String, Object> vars = new Expr.EntityVars() {
                    public Object apply(String name) {
                        return resolve(header, bound, name, false);
                    }

                    public Object forNullTest(String name) {
                        return resolve(header, bound, name, true);
                    }
                };
                for (Expr c : conds) {
                    if (!Boolean.TRUE.equals(c.eval(vars))) {
                        return;
                    }
                }
                Object[] row = new Object[exprs.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = exprs.get(i).eval(vars);
                }
                Object[] key = new Object[order.size()];
                for (int i = 0; i < key.length; i++) {
                    key[i] = order.get(i).eval(vars);
                }
                rows.add(row);
                keys.add(key);
            });
        }
        Integer[] idx = new Integer[rows.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, (a, b) -> {
            for (int i = 0; i < order.size(); i++) {
                int c = compare(keys.get(a)[i], keys.get(b)[i]);
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> sorted = new ArrayList<>();
        for (int i = 0; i < idx.length && (top < 0 || i < top); i++) {
            sorted.add(rows.get(idx[i]));
        }
        String[] names = new String[items.size()];
        Class<?>[] types = new Class<?>[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i)[1];
            types[i] = valueClass(type, items.get(i)[0].trim());
            if (types[i] == null) {
                types[i] = Database.javaClass(exprs.get(i).type(n -> Database.dataType(valueClass(type, n))));
            }
            for (int r = 0; types[i] == null && r < sorted.size(); r++) {
                types[i] = sorted.get(r)[i] == null ? null : sorted.get(r)[i].getClass();
            }
            types[i] = types[i] == null ? String.class : types[i];
        }
        return new Rows(names, types, sorted);
    }

    /** The rows as a DataSet. */
    public static DataSet dataSet(Rows r) {
        return new MemDataSet(rowMeta(r), r.rows());
    }

    public static RowMeta rowMeta(Rows r) {
        Field[] fields = new Field[r.names().length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.names()[i], Database.dataType(r.types()[i]));
        }
        return new RowMeta(fields);
    }

    /** Plain objects, one per row, whose properties are the given names (classes may be null: values kept as they are). */
    public static DynamicObjectCollection plain(String entity, String[] names, Class<?>[] types, Iterable<Object[]> rows) {
        DynamicObjectType t = new DynamicObjectType(entity);
        for (int i = 0; i < names.length; i++) {
            DynamicProperty p = new DynamicProperty();
            p.name = names[i];
            p.type = types == null ? null : types[i];
            p.parent = t;
            p.displayName = new LocaleString(names[i]);
            t.getProperties().add(p);
        }
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Object[] row : rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], row[i]);
            }
            out.add(o);
        }
        return out;
    }

    /** Orders values: null first, numbers by value, then by their natural order or text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable<Object>) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** The entry and multi-reference paths (entriesOnly: entries kept in tables) that a field path walks through, outermost first. */
    private static List<String> collections(DynamicObjectType type, String path, boolean entriesOnly) {
        List<String> out = new ArrayList<>();
        String prefix = "";
        for (String seg : path.split("\\.")) {
            DynamicProperty p = type.getProperty(seg);
            if (!(p instanceof ICollectionProperty) || entriesOnly
                    && !(p instanceof EntryProp && ((DynamicObjectType) ((EntryProp) p).getItemType()).table != null)) {
                break;
            }
            prefix = prefix.isEmpty() ? p.name : prefix + "." + p.name;
            out.add(prefix);
            type = (DynamicObjectType) ((ICollectionProperty) p).getItemType();
        }
        return out;
    }

    /** Calls out once per combination of lines of the given collection paths (a null line for an empty collection). */
    private static void expand(DynamicObject header, List<String> paths, int i, Map<String, DynamicObject> bound,
                               java.util.function.Consumer<Map<String, DynamicObject>> out) {
        if (i == paths.size()) {
            out.accept(bound);
            return;
        }
        String path = paths.get(i);
        int dot = path.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? header : bound.get(path.substring(0, dot));
        List<DynamicObject> lines = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(path.substring(dot + 1));
        for (DynamicObject line : lines.isEmpty() ? Collections.<DynamicObject>singletonList(null) : lines) {
            bound.put(path, line);
            expand(header, paths, i + 1, bound, out);
        }
    }

    /**
     * The value of a field path in one expanded row: a reference gives its id (emptyRefIsNull: null when it has none), a
     * multi-reference its item's id.
     */
    private static Object resolve(DynamicObject header, Map<String, DynamicObject> bound, String path, boolean emptyRefIsNull) {
        DynamicObject cur = header;
        String prefix = "";
        boolean viaRef = false;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            DynamicProperty p = cur.getDataEntityType().getProperty(segs[i]);
            if (p == null && last && segs[i].endsWith("_id")) {
                return cur.get(segs[i]);
            } else if (p == null) {
                throw new IllegalArgumentException("no field " + path + " in " + header.getDataEntityType().getName());
            } else if (p instanceof ICollectionProperty) {
                prefix = prefix.isEmpty() ? p.name : prefix + "." + p.name;
                cur = viaRef ? null : bound.get(prefix);
                if (cur == null || last) {
                    return cur == null ? null : p instanceof EntryProp ? cur.getPkValue()
                            : key(cur, cur.getDataEntityType().getProperty("fbasedataid"));
                }
            } else if (last) {
                Object k = isRef(p) ? key(cur, p) : cur.get(p.name);
                return emptyRefIsNull && isRef(p) && (Long.valueOf(0L).equals(k) || " ".equals(k)) ? null : k;
            } else if (isRef(p)) {
                DynamicObject ref = cur.getDynamicObject(p.name);
                if (ref == null) {
                    // the key ("x.id") of an empty or missing reference is the stored one (0 / " ")
                    return i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]) ? key(cur, p) : null;
                }
                cur = ref;
                viaRef = true;
            } else {
                throw new IllegalArgumentException("no field " + path + " in " + header.getDataEntityType().getName());
            }
        }
        return null;
    }

    /** The class of a plain field path's values from the metadata, or null for an expression. */
    private static Class<?> valueClass(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            DynamicProperty p = type.getProperty(segs[i]);
            boolean last = i == segs.length - 1;
            if (p == null) {
                p = last && segs[i].endsWith("_id") ? type.getProperty(segs[i].substring(0, segs[i].length() - 3)) : null;
                return isRef(p) ? keyClass(p) : null;
            } else if (last) {
                return isRef(p) ? keyClass(p) : p instanceof EntryProp ? Long.class : !(p instanceof ICollectionProperty) ? p.type
                        : keyClass(((DynamicObjectType) ((ICollectionProperty) p).getItemType()).getProperty("fbasedataid"));
            } else if (p instanceof ICollectionProperty) {
                type = (DynamicObjectType) ((ICollectionProperty) p).getItemType();
            } else if (p instanceof BasedataProp || p instanceof FlexProp) {
                String e = p instanceof BasedataProp ? ((BasedataProp) p).refEntity : ((FlexProp) p).refEntity;
                if (e == null || !MetadataLoader.exists(e)) {
                    return null;
                }
                type = MetadataLoader.get(e);
            } else {
                return null;
            }
        }
        return null;
    }
}
