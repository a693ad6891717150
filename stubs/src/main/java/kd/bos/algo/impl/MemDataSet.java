// Stand-in for the host platform: the in-memory DataSet that every query and DataSet operation returns.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows held in a list with a read cursor. Values are read as the current field types say, so Field.setDataType
 * takes effect on the values too. Every operation works on the unread rows and returns a new MemDataSet.
 */
public class MemDataSet implements DataSet {

    private static final Map<String, CachedDataSet> CACHE = new HashMap<>();

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    /** A DataSet over the given rows; each row holds one value per field of meta, in the same order. */
    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The MemDataSet behind any DataSet of this stand-in. */
    public static MemDataSet of(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return (MemDataSet) ds;
        }
        throw new AlgoException("not a DataSet of this engine: " + ds);
    }

    /** The unread rows, each a new array with its values read as the field types say. */
    public List<Object[]> rows() {
        int n = meta.getFieldCount();
        // Reading here leaves pos where it is, so every operation below leaves this DataSet still
        // readable; the platform's DataSet can be used only once and is spent by the first
        // operation on it.
        List<Object[]> out = new ArrayList<>(rows.size() - pos);
        for (int r = pos; r < rows.size(); r++) {
            Object[] src = rows.get(r);
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = Values.coerce(i < src.length ? src[i] : null, meta.getField(i).getDataType());
            }
            out.add(row);
        }
        return out;
    }

    /** Resolves names against a row of this meta; with params, a name found there (a named set) wins. */
    Function<String, Object> vars(Object[] row, Map<String, Object> params) {
        return name -> params != null && params.containsKey(name) ? params.get(name) : row[meta.getFieldIndex(name)];
    }

    DataType fieldType(String name) {
        return meta.hasField(name) ? meta.getField(name).getDataType() : null;
    }

    /** A row view for readers and functions. */
    public static Row row(RowMeta meta, Object[] values) {
        return new Row() {
            public Object get(String name) {
                return values[meta.getFieldIndex(name)];
            }

            public Object get(int index) {
                return values[index];
            }

            public String toString() {
                return Arrays.toString(values);
            }
        };
    }

    // ---- reading ----

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] src = rows.get(pos++);
        Object[] row = new Object[meta.getFieldCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = Values.coerce(i < src.length ? src[i] : null, meta.getField(i).getDataType());
        }
        return row(meta, row);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        // This stub only moves the cursor to the end; the platform's close also releases what the
        // DataSet holds.
        pos = rows.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta.copy(), rows());
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        RowMeta m = meta.copy();
        List<Object[]> data = rows();
        String id = UUID.randomUUID().toString();
        CachedDataSet cached = new CachedDataSet() {
            public String getCacheId() {
                return id;
            }

            public DataSet toDataSet(Algo algo, boolean unused) {
                return new MemDataSet(m.copy(), new ArrayList<>(data));
            }
        };
        synchronized (CACHE) {
            CACHE.put(id, cached);
        }
        return cached;
    }

    /** The cached DataSet of Algo.getCacheDataSet, or null. */
    public static CachedDataSet cached(String id) {
        synchronized (CACHE) {
            return CACHE.get(id);
        }
    }

    public static void uncache(String id) {
        synchronized (CACHE) {
            CACHE.remove(id);
        }
    }

    // ---- column operations ----

    @Override
    public DataSet select(String list) {
        return select(new String[]{list});
    }

    @Override
    public DataSet select(String[] items) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String item : items) {
            for (String[] s : ExprParser.parseSelect(item)) {
                names.add(s[1]);
                exprs.add(meta.hasField(s[0]) ? new Col(meta.getFieldIndex(s[0]), fieldType(s[0])) : ExprParser.parse(s[0]));
            }
        }
        return project(names, exprs);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        // the expression may carry an alias of its own ("'x' as y"): the given alias names the column
        String text = ExprParser.parseSelect(expr).get(0)[0];
        return appendColumns(Collections.singletonList(alias), Collections.singletonList(ExprParser.parse(text)));
    }

    @Override
    public DataSet addNullField(String... names) {
        List<Expr> nulls = new ArrayList<>();
        for (String n : names) {
            nulls.add(new Col(-1, new NullType()));
        }
        return appendColumns(Arrays.asList(names), nulls);
    }

    private DataSet appendColumns(List<String> added, List<Expr> addedExprs) {
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        List<Expr> exprs = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            exprs.add(new Col(i, meta.getField(i).getDataType()));
        }
        names.addAll(added);
        exprs.addAll(addedExprs);
        return project(names, exprs);
    }

    @Override
    public DataSet removeFields(String... removed) {
        Set<Integer> drop = new java.util.HashSet<>();
        for (String r : removed) {
            drop.add(meta.getFieldIndex(r));
        }
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                names.add(meta.getField(i).getName());
                exprs.add(new Col(i, meta.getField(i).getDataType()));
            }
        }
        return project(names, exprs);
    }

    /**
     * Evaluates one expression per output column on each row, in row order. PreRowValue(x) reads x of the previous
     * output row when x is an output column, otherwise x of the previous input row; on the first row it is null.
     */
    private DataSet project(List<String> names, List<Expr> exprs) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = exprs.get(i).type(this::fieldType);
            fields[i] = new Field(names.get(i), t == null ? new NullType() : t);
        }
        RowMeta out = new RowMeta(fields);
        List<Object[]> result = new ArrayList<>();
        Object[][] prev = new Object[2][]; // previous input row, previous output row
        for (Object[] in : rows()) {
            Object[] row = new Object[fields.length];
            Function<String, Object> base = vars(in, null);
            Function<String, Object> vars = name -> {
                if (!name.startsWith(Expr.PRE_ROW)) {
                    return base.apply(name);
                }
                String x = name.substring(Expr.PRE_ROW.length());
                if (out.hasField(x)) {
                    return prev[1] == null ? null : prev[1][out.getFieldIndex(x)];
                }
                return prev[0] == null ? null : prev[0][meta.getFieldIndex(x)];
            };
            for (int i = 0; i < row.length; i++) {
                Expr e = exprs.get(i);
                row[i] = Values.coerce(e instanceof Col ? ((Col) e).get(in) : e.eval(vars), fields[i].getDataType());
            }
            prev[0] = in;
            prev[1] = row;
            result.add(row);
        }
        return new MemDataSet(out, result);
    }

    /** A copy of an input column (or null for index -1) with a fixed type. */
    private static final class Col implements Expr {
        final int index;
        final DataType type;

        Col(int index, DataType type) {
            this.index = index;
            this.type = type;
        }

        Object get(Object[] row) {
            return index < 0 ? null : row[index];
        }

        public Object eval(Function<String, Object> vars) {
            throw new UnsupportedOperationException();
        }

        public Set<String> names() {
            return Collections.emptySet();
        }

        public DataType type(Function<String, DataType> fieldTypes) {
            return type;
        }
    }

    // ---- row operations ----

    @Override
    public DataSet filter(String condition) {
        return filter(condition, null);
    }

    @Override
    public DataSet where(String condition) {
        return filter(condition, null);
    }

    @Override
    public DataSet filter(String condition, Map<String, Object> params) {
        Expr e = ExprParser.parse(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (Boolean.TRUE.equals(Values.toBoolean(e.eval(vars(r, params))))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta.copy(), out);
    }

    @Override
    public DataSet[] splitByFilter(String[] filters, boolean others) {
        Expr[] exprs = new Expr[filters.length];
        List<List<Object[]>> parts = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            exprs[i] = ExprParser.parse(filters[i]);
            parts.add(new ArrayList<>());
        }
        List<Object[]> rest = new ArrayList<>();
        for (Object[] r : rows()) {
            List<Object[]> target = rest;
            for (int i = 0; i < exprs.length; i++) {
                if (Boolean.TRUE.equals(Values.toBoolean(exprs[i].eval(vars(r, null))))) {
                    target = parts.get(i);
                    break;
                }
            }
            target.add(r);
        }
        if (others) {
            parts.add(rest);
        }
        DataSet[] out = new DataSet[parts.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new MemDataSet(meta.copy(), parts.get(i));
        }
        return out;
    }

    @Override
    public DataSet orderBy(String[] items) {
        List<Expr> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String item : items) {
            for (String part : ExprParser.splitTopLevel(item)) {
                String[] o = ExprParser.parseOrder(part);
                keys.add(ExprParser.parse(o[0]));
                desc.add(o[1].equals("desc"));
            }
        }
        List<Object[]> data = rows();
        Map<Object[], Object[]> keyOf = new java.util.IdentityHashMap<>();
        for (Object[] r : data) {
            Object[] k = new Object[keys.size()];
            for (int i = 0; i < k.length; i++) {
                k[i] = keys.get(i).eval(vars(r, null));
            }
            keyOf.put(r, k);
        }
        data.sort((a, b) -> {
            Object[] ka = keyOf.get(a);
            Object[] kb = keyOf.get(b);
            for (int i = 0; i < ka.length; i++) {
                int c = ka[i] == null ? (kb[i] == null ? 0 : -1) : kb[i] == null ? 1 : Values.compare(ka[i], kb[i]);
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        });
        return new MemDataSet(meta.copy(), data);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> data = rows();
        return new MemDataSet(meta.copy(), new ArrayList<>(data.subList(0, Math.min(n, data.size()))));
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    @Override
    public DataSet union(DataSet... others) {
        Field[] fields = meta.copy().getFields();
        List<Object[]> data = rows();
        for (DataSet o : others) {
            MemDataSet m = of(o);
            if (m.meta.getFieldCount() != fields.length) {
                throw new AlgoException("union needs the same field count: " + Arrays.toString(meta.getFieldNames())
                        + " and " + Arrays.toString(m.meta.getFieldNames()));
            }
            for (int i = 0; i < fields.length; i++) {
                DataType t = m.meta.getField(i).getDataType();
                // an untyped column, or a whole-number one meeting decimals, takes the other side's type
                if (fields[i].getDataType() instanceof NullType || t instanceof kd.bos.algo.datatype.BigDecimalType
                        && (fields[i].getDataType() instanceof kd.bos.algo.datatype.IntegerType
                        || fields[i].getDataType() instanceof kd.bos.algo.datatype.LongType)) {
                    fields[i].setDataType(t);
                }
            }
            data.addAll(m.rows());
        }
        return new MemDataSet(new RowMeta(fields), data);
    }

    @Override
    public DataSet map(MapFunction fn) {
        RowMeta out = fn.getResultRowMeta().copy();
        List<Object[]> result = new ArrayList<>();
        for (Object[] r : rows()) {
            result.add(fn.map(row(meta, r)));
        }
        return new MemDataSet(out, result);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(null);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new MemGroupby(this, fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new MemJoin(this, of(right), "INNER");
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new MemJoin(this, of(right), type.name());
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new MemJoin(this, of(right), "LEFT");
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return new MemJoin(this, of(right), "FULL");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFields()));
        for (int r = pos; r < rows.size(); r++) {
            sb.append('\n').append(Arrays.toString(rows.get(r)));
        }
        return sb.toString();
    }
}
