// Stand-in for the host platform's database layer: one embedded in-memory H2 database for every route.
package kd.bos.db.impl;

import java.math.BigDecimal;
import java.sql.*;
import java.util.*;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.impl.ClasspathResources;
import kd.bos.entity.impl.MetadataLoader;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.impl.EntityStore;

/**
 * The database. On first use it opens an in-memory H2 database (names of unquoted identifiers and result columns in
 * lower case) and creates the tables of every entity whose metadata is on the classpath, so data scripts can insert
 * right away. Column types: ids and references BIGINT default 0 (text keys of "pkType": "string" entities and references
 * to them VARCHAR, default ' ' for none), int INT default 0, decimal DECIMAL(23,10) default 0,
 * boolean CHAR(1) default '0', date TIMESTAMP, text VARCHAR default ' ' (the empty value the code writes). Parameters
 * bind Boolean as '1'/'0'. Ids come from one sequence starting at 100000001. Autocommit: no real transactions.
 * The applications' preset data (see presets) goes in right after the tables.
 */
public final class Database {
    private static final AtomicLong IDS = new AtomicLong(100000000L);
    private static Connection conn;

    private Database() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
                try (Statement st = conn.createStatement()) {
                    for (String ddl : ddl()) {
                        st.execute(ddl);
                    }
                    for (String sql : presets()) {
                        st.execute(sql);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot create the database", e);
            }
        }
        return conn;
    }

    /** CREATE TABLE statements for all entity tables, columns merged over the entities that share a table. */
    private static List<String> ddl() {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (MainEntityType main : MetadataLoader.all()) {
            for (EntityType t : main.getAllEntities().values()) {
                columns(tables, t);
                for (IDataEntityProperty p : t.getProperties()) {
                    if (p instanceof MulBasedataProp) {
                        columns(tables, (DynamicObjectType) ((MulBasedataProp) p).getItemType());
                    }
                }
            }
        }
        List<String> ddl = new ArrayList<>();
        tables.forEach((table, cols) -> {
            StringJoiner j = new StringJoiner(", ", "CREATE TABLE " + table + " (", ")");
            cols.forEach((c, type) -> j.add(c + " " + type));
            ddl.add(j.toString());
        });
        return ddl;
    }

    /** The statements of every application's preset data, META-INF/kd-preset-data.sql. */
    private static List<String> presets() {
        List<String> sqls = new ArrayList<>();
        for (String script : ClasspathResources.texts("META-INF/kd-preset-data.sql")) {
            sqls.addAll(statements(script));
        }
        return sqls;
    }

    /** The statements of a data script, each ended by ";" at the end of a line ("--" starts a comment line). */
    public static List<String> statements(String script) {
        List<String> sqls = new ArrayList<>();
        for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
            String s = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
            if (!s.isEmpty()) {
                sqls.add(s);
            }
        }
        return sqls;
    }

    private static void columns(Map<String, Map<String, String>> tables, DynamicObjectType t) {
        if (t.table == null) {
            return;
        }
        Map<String, String> cols = tables.computeIfAbsent(t.table.toLowerCase(), k -> new LinkedHashMap<>());
        cols.putIfAbsent(t.pk.toLowerCase(), (t.getProperty("id") != null && t.getProperty("id").type == String.class
                ? "VARCHAR" : "BIGINT") + " NOT NULL PRIMARY KEY");
        if (t.fk != null) {
            cols.putIfAbsent(t.fk.toLowerCase(), "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.column != null) {
                Class<?> c = EntityStore.isRef(p) ? EntityStore.keyClass(p) : p.type;
                // a row stored without the column holds the field's default, as a new object does
                Object d = EntityStore.isRef(p) ? null : p.defaultValue;
                cols.putIfAbsent(p.column.toLowerCase(), c == String.class ? "VARCHAR DEFAULT '" + (d == null || "".equals(d) ? " " : d) + "'"
                        : c == Integer.class ? "INT DEFAULT 0" : c == BigDecimal.class ? "DECIMAL(23,10) DEFAULT 0"
                        : c == Boolean.class ? "CHAR(1) DEFAULT '" + (Boolean.TRUE.equals(d) ? 1 : 0) + "'"
                        : c == Date.class ? "TIMESTAMP" : "BIGINT DEFAULT 0");
            }
        }
    }

    /** Runs one statement per parameter row; returns the update counts. */
    public static synchronized int[] update(String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** Runs one statement; true when it gave a result set. */
    public static synchronized boolean execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** The result of a query: column names (lower case), the classes of their values, the rows. */
    public record Result(String[] names, Class<?>[] types, List<Object[]> rows) {
    }

    public static synchronized Result query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n];
                Class<?>[] types = new Class<?>[n];
                for (int i = 0; i < n; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                    int t = md.getColumnType(i + 1);
                    types[i] = t == Types.BIGINT ? Long.class : t == Types.INTEGER || t == Types.SMALLINT ? Integer.class
                            : t == Types.DECIMAL || t == Types.NUMERIC ? BigDecimal.class : t == Types.BOOLEAN ? Boolean.class
                            : t == Types.DOUBLE || t == Types.FLOAT ? Double.class
                            : t == Types.TIMESTAMP || t == Types.DATE ? Date.class : String.class;
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        Object v = rs.getObject(i + 1);
                        // text reads trimmed, as the host reads it: the ' ' stored for empty text reads as ''
                        row[i] = v instanceof Date ? new Date(((Date) v).getTime()) : v instanceof String ? ((String) v).trim() : v;
                    }
                    rows.add(row);
                }
                return new Result(names, types, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** Runs a query into a DataSet. */
    public static DataSet dataSet(String sql, Object... params) {
        Result r = query(sql, params);
        Field[] fields = new Field[r.names().length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.names()[i], dataType(r.types()[i]));
        }
        return new MemDataSet(new RowMeta(fields), r.rows());
    }

    /** The DataSet type of values of the class; text for unknown ones. */
    public static DataType dataType(Class<?> c) {
        return c == Long.class ? DataType.LongType : c == Integer.class ? DataType.IntegerType
                : c == BigDecimal.class ? DataType.BigDecimalType : c == Boolean.class ? DataType.BooleanType
                : c == Double.class ? DataType.DoubleType : c != null && Date.class.isAssignableFrom(c) ? DataType.DateType
                : DataType.StringType;
    }

    /** The class of values of the DataSet type; null for null. */
    public static Class<?> javaClass(DataType t) {
        return t == null ? null : DataType.LongType.equals(t) ? Long.class : DataType.IntegerType.equals(t) ? Integer.class
                : DataType.BigDecimalType.equals(t) ? BigDecimal.class : DataType.BooleanType.equals(t) ? Boolean.class
                : DataType.DoubleType.equals(t) ? Double.class
                : DataType.DateType.equals(t) || DataType.TimestampType.equals(t) ? Date.class : String.class;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                    : v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime())
                    : v instanceof Enum ? v.toString() : v);
        }
    }
}
