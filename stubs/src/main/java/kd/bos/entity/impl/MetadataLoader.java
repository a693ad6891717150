// Stand-in for the host platform's metadata repository: builds entity types from JSON resources on the classpath.
package kd.bos.entity.impl;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.*;
import kd.bos.entity.property.*;

/**
 * Reads the metadata of entity X from the classpath resource {@code metadata/X.json}:
 * <pre>
 * { "kind": "bill",                      bill | basedata | (none: plain main entity)
 *   "table": "t_cal_calcostrecord",      none: a form-only entity whose rows are not stored
 *   "pk": "fid",                         key column (default fid)
 *   "pkType": "string",                  text keys (VARCHAR, e.g. an entity number) instead of long ids from the
 *                                        id sequence; such objects are saved with their key set, have no entries,
 *                                        and references to them store the key text
 *   "displayName": "Cost record", "billNo": "billno", "mainOrg": "calorg",
 *   "operations": {"audit": ["kd.fi.cal.opplugin.X"]},   operation plug-in classes, run by OperationServiceHelper
 *   "fields": {
 *     "billno": "string",
 *     "qty": "decimal",
 *     "billstatus": {"type": "combo", "items": {"A": "Saved", "B": "Submitted", "C": "Audited"}, "default": "A"},
 *     "calorg": {"type": "basedata", "entity": "bos_org"},
 *     "fivouchernum": {"type": "string", "column": "ffivouchernum"} },
 *   "entries": {
 *     "entry": { "table": "t_cal_calcostrecordentry", "fields": {...},
 *                "entries": { "subentrycostelement": { "table": "t_cal_costrecord_detail", "fields": {...} } } } } }
 * </pre>
 * Field types: string, long, int, decimal, date, boolean, combo, mulcombo, basedata, group, parentbasedata, flex,
 * itemclass, itemclasstype, mulbasedata. Field options: column (default "f" + key, or "f" + key + "id" for the
 * references basedata/group/parentbasedata/flex/itemclass; two fields may read one column), name (shown name), default
 * (value of a new object, and of a stored row that leaves the column out),
 * entity (the referenced entity), displayProp (default "name"), items ({value: shown name}), typeProp (itemclass: the
 * itemclasstype field that names the entity), dlm (parentbasedata long-number delimiter, default "."), format (date
 * format, default yyyy-MM-dd), table (mulbasedata rows: default owner table + "_" + key, with columns fpkid, the owner's
 * key column and fbasedataid).
 * Entry options: table, pk (default fentryid, in an entry's entries fdetailid), fk (the parent's key column, default
 * the parent's pk), kind ("link" for a link entry), fields, entries; json instead of table: the lines are kept in the
 * parent's string field of that name as {"index": [field names], "data": [[values], ...]} (a reference's key). Every
 * stored level has the field "id" (its pk); entries also have "seq" (column fseq). Two entities may name the same tables; their columns are merged.
 */
public final class MetadataLoader {
    private static final String FOLDER = "metadata/";
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Class<?>> KEYS = new ConcurrentHashMap<>();

    private MetadataLoader() {
    }

    /** The entity's type; an unknown entity is an error. */
    public static MainEntityType get(String entity) {
        return CACHE.computeIfAbsent(entity, MetadataLoader::load);
    }

    /** Whether the classpath has metadata for the entity. */
    public static boolean exists(String entity) {
        return CACHE.containsKey(entity) || loader().getResource(FOLDER + entity + ".json") != null;
    }

    /** The types of every entity whose metadata is on the classpath. */
    public static List<MainEntityType> all() {
        Set<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader().getResources(FOLDER))) {
                if ("jar".equals(url.getProtocol())) {
                    String path = url.getPath();
                    try (JarFile jar = new JarFile(new File(new URI(path.substring(0, path.indexOf("!/")))))) {
                        jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(FOLDER) && n.endsWith(".json"))
                                .forEach(n -> names.add(n.substring(FOLDER.length())));
                    }
                } else {
                    try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(url.toURI()), "*.json")) {
                        dir.forEach(p -> names.add(p.getFileName().toString()));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the entity metadata", e);
        }
        List<MainEntityType> types = new ArrayList<>();
        for (String n : names) {
            types.add(get(n.substring(0, n.length() - 5)));
        }
        return types;
    }

    /** The class of the entity's keys: String for "pkType": "string", else (also for an unknown entity) Long. */
    public static Class<?> keyClass(String entity) {
        return entity == null ? Long.class
                : KEYS.computeIfAbsent(entity, e -> exists(e) ? get(e).getProperty("id").type : Long.class);
    }

    private static ClassLoader loader() {
        return Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : MetadataLoader.class.getClassLoader();
    }

    private static MainEntityType load(String entity) {
        JSONObject json;
        try (InputStream in = loader().getResourceAsStream(FOLDER + entity + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String kind = json.getString("kind");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(entity)
                : "basedata".equals(kind) ? new BasedataEntityType(entity) : new MainEntityType(entity);
        if (type instanceof BillEntityType && json.containsKey("billNo")) {
            ((BillEntityType) type).billNo = json.getString("billNo");
        }
        type.mainOrg = json.getString("mainOrg");
        type.displayName = json.getString("displayName");
        JSONObject ops = json.getJSONObject("operations");
        for (String op : ops == null ? Collections.<String>emptySet() : ops.keySet()) {
            type.opPlugins.put(op, ops.getJSONArray(op).toList(String.class));
        }
        fill(type, json, 0, "fid", null);
        if ("string".equals(json.getString("pkType"))) {
            type.getProperty("id").type = String.class;
            type.getProperty("id").defaultValue = null;
        }
        return type;
    }

    /** Sets the storage and properties of one level (0 header, 1 entry, 2 sub-entry) and of the levels below it. */
    private static void fill(EntityType type, JSONObject json, int depth, String defaultPk, String defaultFk) {
        type.table = json.getString("table");
        type.json = json.getString("json");
        type.pk = json.getString("pk") != null ? json.getString("pk") : defaultPk;
        type.fk = json.getString("fk") != null ? json.getString("fk") : defaultFk;
        add(type, new DynamicProperty(), "id", type.pk, Long.class, 0L);
        if (depth > 0) {
            add(type, new DynamicProperty(), "seq", "fseq", Integer.class, 0);
        }
        JSONObject fields = json.getJSONObject("fields");
        for (String key : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            Object spec = fields.get(key);
            field(type, key, spec instanceof JSONObject ? (JSONObject) spec : new JSONObject(Map.of("type", spec)));
        }
        JSONObject entries = json.getJSONObject("entries");
        for (String key : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            EntryType item = "link".equals(e.getString("kind")) ? new LinkEntryType(key) : new EntryType(key);
            EntryProp prop = "link".equals(e.getString("kind")) ? new LinkEntryProp() : depth > 0 ? new SubEntryProp() : new EntryProp();
            prop.itemType = item;
            add(type, prop, key, null, DynamicObjectCollection.class, null);
            fill(item, e, depth + 1, depth == 0 ? "fentryid" : "fdetailid", type.pk);
        }
    }

    private static void field(EntityType owner, String key, JSONObject spec) {
        String t = spec.getString("type");
        String column = spec.getString("column");
        DynamicProperty p;
        Class<?> cls = String.class;
        Object dflt = null;
        switch (t) {
            case "string": case "itemclasstype":
                p = "string".equals(t) ? new TextProp() : new ItemClassTypeProp();
                dflt = "";
                break;
            case "long": case "int": case "decimal":
                p = new FieldProp();
                cls = "long".equals(t) ? Long.class : "int".equals(t) ? Integer.class : BigDecimal.class;
                dflt = "long".equals(t) ? (Object) 0L : "int".equals(t) ? (Object) 0 : BigDecimal.ZERO;
                break;
            case "boolean":
                p = new FieldProp();
                cls = Boolean.class;
                dflt = false;
                break;
            case "date":
                DateTimeProp d = new DateTimeProp();
                d.format = spec.getString("format") != null ? spec.getString("format") : d.format;
                p = d;
                cls = Date.class;
                break;
            case "combo": case "mulcombo":
                ComboProp c = "combo".equals(t) ? new ComboProp() : new MulComboProp();
                JSONObject items = spec.getJSONObject("items");
                for (String v : items == null ? Collections.<String>emptySet() : items.keySet()) {
                    c.items.add(new ValueMapItem(v, new LocaleString(items.getString(v))));
                }
                p = c;
                dflt = "";
                break;
            case "flex":
                FlexProp f = new FlexProp();
                f.refEntity = spec.getString("entity");
                p = f;
                cls = DynamicObject.class;
                column = column != null ? column : "f" + key + "id";
                break;
            case "basedata": case "group": case "parentbasedata":
                BasedataProp b = "basedata".equals(t) ? new BasedataProp() : "group".equals(t) ? new GroupProp() : new ParentBasedataProp();
                if (b instanceof ParentBasedataProp && spec.getString("dlm") != null) {
                    ((ParentBasedataProp) b).longNumberDLM = spec.getString("dlm");
                }
                b.refEntity = spec.getString("entity");
                b.displayProp = spec.getString("displayProp") != null ? spec.getString("displayProp") : b.displayProp;
                p = b;
                cls = DynamicObject.class;
                column = column != null ? column : "f" + key + "id";
                break;
            case "itemclass":
                ItemClassProp ic = new ItemClassProp();
                ic.typePropName = spec.getString("typeProp");
                p = ic;
                cls = DynamicObject.class;
                column = column != null ? column : "f" + key + "id";
                break;
            case "mulbasedata":
                MulBasedataProp m = new MulBasedataProp();
                DynamicObjectType item = new DynamicObjectType(key);
                item.table = spec.getString("table") != null ? spec.getString("table") : owner.table + "_" + key;
                item.pk = "fpkid";
                item.fk = owner.pk;
                add(item, new DynamicProperty(), "pkid", "fpkid", Long.class, 0L);
                BasedataProp ref = new BasedataProp();
                ref.refEntity = spec.getString("entity");
                add(item, ref, "fbasedataid", "fbasedataid", DynamicObject.class, null);
                m.itemType = item;
                add(owner, m, key, null, DynamicObjectCollection.class, null);
                return;
            default:
                throw new IllegalArgumentException("unknown field type " + t + " of " + owner.getName() + "." + key);
        }
        if (spec.containsKey("default")) {
            dflt = spec.get("default");
        }
        p.displayName = new LocaleString(spec.getString("name") != null ? spec.getString("name") : key);
        add(owner, p, key, column != null ? column : "f" + key, cls, dflt);
    }

    private static void add(DynamicObjectType owner, DynamicProperty p, String name, String column, Class<?> cls, Object dflt) {
        p.name = name;
        p.column = column;
        p.type = cls;
        p.defaultValue = dflt;
        p.parent = owner;
        if (p.displayName == null) {
            p.displayName = new LocaleString(name);
        }
        owner.getProperties().add(p);
    }
}
