// Stand-in for the host platform: the grouping behind DataSet.groupBy and DataSetX.groupBy.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;

/** Groups rows by the values of the key expressions (1, 1L and 1.00 fall in one group; nulls form a group). */
public class MemGroupby implements GroupbyDataSet {

    private final MemDataSet src;
    private final String[] keys;
    private final String[] names; // a key may be "expr as name"
    private final List<Object[]> aggs = new ArrayList<>(); // {kind, Expr value, Expr by (maxP/minP), name}

    public MemGroupby(MemDataSet src, String[] keys) {
        this.src = src;
        this.keys = keys.clone();
        this.names = keys.clone();
        for (int i = 0; i < keys.length; i++) {
            List<String[]> s = ExprParser.parseSelect(keys[i]);
            if (!s.isEmpty()) {
                this.keys[i] = s.get(0)[0];
                this.names[i] = s.get(0)[1];
            }
        }
    }

    /** The rows of each group, groups in order of first appearance. */
    public Collection<List<Object[]>> groups() {
        Expr[] k = new Expr[keys.length];
        for (int i = 0; i < k.length; i++) {
            k[i] = ExprParser.parse(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : src.rows()) {
            List<Object> key = new ArrayList<>(k.length);
            for (Expr e : k) {
                key.add(Values.key(e.eval(src.vars(r, null))));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        return groups.values();
    }

    private GroupbyDataSet add(char kind, String by, String expr, String alias) {
        aggs.add(new Object[]{kind, ExprParser.parse(expr), by == null ? null : ExprParser.parse(by), alias == null ? expr : alias});
        return this;
    }

    @Override
    public GroupbyDataSet sum(String expr) {
        return add('s', null, expr, null);
    }

    @Override
    public GroupbyDataSet sum(String expr, String alias) {
        return add('s', null, expr, alias);
    }

    @Override
    public GroupbyDataSet max(String expr) {
        return add('>', null, expr, null);
    }

    @Override
    public GroupbyDataSet max(String expr, String alias) {
        return add('>', null, expr, alias);
    }

    @Override
    public GroupbyDataSet min(String expr) {
        return add('<', null, expr, null);
    }

    @Override
    public GroupbyDataSet maxP(String pField, String field) {
        return add('>', pField, field, null);
    }

    @Override
    public GroupbyDataSet maxP(String pField, String field, String alias) {
        return add('>', pField, field, alias);
    }

    @Override
    public GroupbyDataSet minP(String pField, String field) {
        return add('<', pField, field, null);
    }

    @Override
    public GroupbyDataSet minP(String pField, String field, String alias) {
        return add('<', pField, field, alias);
    }

    @Override
    public DataSet finish() {
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            DataType t = ExprParser.parse(keys[i]).type(src::fieldType);
            fields.add(new Field(names[i].trim(), t == null ? new NullType() : t));
        }
        for (Object[] a : aggs) {
            DataType t = ((Expr) a[1]).type(src::fieldType);
            fields.add(new Field((String) a[3], t == null ? new NullType() : t));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups()) {
            Object[] row = new Object[fields.size()];
            Object[] first = group.get(0);
            for (int i = 0; i < keys.length; i++) {
                row[i] = ExprParser.parse(keys[i]).eval(src.vars(first, null));
            }
            for (int j = 0; j < aggs.size(); j++) {
                row[keys.length + j] = Values.coerce(aggregate(aggs.get(j), group), fields.get(keys.length + j).getDataType());
            }
            out.add(row);
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private Object aggregate(Object[] agg, List<Object[]> group) {
        char kind = (Character) agg[0];
        Expr value = (Expr) agg[1];
        Expr by = (Expr) agg[2];
        BigDecimal sum = null;
        Object best = null;
        Object bestValue = null;
        for (Object[] r : group) {
            Object v = value.eval(src.vars(r, null));
            if (kind == 's') {
                if (v != null) {
                    sum = sum == null ? Values.toBigDecimal(v) : sum.add(Values.toBigDecimal(v));
                }
                continue;
            }
            Object p = by == null ? v : by.eval(src.vars(r, null));
            if (p != null && (best == null || Values.compare(p, best) * (kind == '>' ? 1 : -1) > 0)) {
                best = p;
                bestValue = v;
            }
        }
        return kind == 's' ? sum : bestValue;
    }

    @Override
    public DataSet reduceGroup(GroupReduceFunction fn) {
        RowMeta out = fn.getResultRowMeta().copy();
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups()) {
            List<kd.bos.algo.Row> rows = new ArrayList<>(group.size());
            for (Object[] r : group) {
                rows.add(MemDataSet.row(src.getRowMeta(), r));
            }
            fn.reduce(rows, result::add);
        }
        return new MemDataSet(out, result);
    }
}
