// Stand-in for the host platform: the join behind DataSet.join/leftJoin/fullJoin and DataSetX.join/leftJoin.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;

/** A hash join on the on() equalities; kind is INNER, LEFT, FULL or CROSS (which ignores on()). */
public class MemJoin implements JoinDataSet {

    private final MemDataSet left;
    private final MemDataSet right;
    private final String kind;
    private final List<String[]> on = new ArrayList<>();
    private final List<String[]> items = new ArrayList<>(); // {expression, name, side L/R/A}

    public MemJoin(MemDataSet left, MemDataSet right, String kind) {
        this.left = left;
        this.right = right;
        this.kind = kind;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    @Override
    public JoinDataSet select(String[] all) {
        add(all, "A");
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        add(leftItems, "L");
        add(rightItems, "R");
        return this;
    }

    private void add(String[] list, String side) {
        if (list != null) {
            for (String item : list) {
                for (String[] s : ExprParser.parseSelect(item)) {
                    items.add(new String[]{s[0], s[1], side});
                }
            }
        }
    }

    @Override
    public DataSet finish() {
        if (items.isEmpty()) {
            add(left.getRowMeta().getFieldNames(), "L");
            add(right.getRowMeta().getFieldNames(), "R");
        }
        Expr[] exprs = new Expr[items.size()];
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < exprs.length; i++) {
            String[] it = items.get(i);
            exprs[i] = ExprParser.parse(it[0]);
            MemDataSet side = it[2].equals("L") || it[2].equals("A") && left.getRowMeta().hasField(it[0]) ? left
                    : it[2].equals("R") ? right : null;
            Function<String, DataType> types = side != null ? side::fieldType
                    : n -> left.getRowMeta().hasField(n) ? left.fieldType(n) : right.fieldType(n);
            DataType t = exprs[i].type(types);
            fields[i] = new Field(it[1], t == null ? new NullType() : t);
        }
        List<Object[]> leftRows = left.rows();
        List<Object[]> rightRows = right.rows();
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : rightRows) {
            List<Object> k = key(right, r, 1);
            if (k != null) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        java.util.Set<Object[]> matchedRight = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Object[] l : leftRows) {
            List<Object[]> matches;
            if (kind.equals("CROSS")) {
                matches = rightRows;
            } else {
                List<Object> k = key(left, l, 0);
                matches = k == null ? null : index.get(k);
            }
            if (matches != null && !matches.isEmpty()) {
                for (Object[] r : matches) {
                    out.add(emit(exprs, l, r));
                    matchedRight.add(r);
                }
            } else if (kind.equals("LEFT") || kind.equals("FULL")) {
                out.add(emit(exprs, l, null));
            }
        }
        if (kind.equals("FULL")) {
            for (Object[] r : rightRows) {
                if (!matchedRight.contains(r)) {
                    out.add(emit(exprs, null, r));
                }
            }
        }
        for (Object[] row : out) {
            for (int i = 0; i < row.length; i++) {
                row[i] = Values.coerce(row[i], fields[i].getDataType());
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    /** The on() values of a row, or null when one of them is null (null never matches). */
    private List<Object> key(MemDataSet side, Object[] row, int which) {
        List<Object> k = new ArrayList<>(on.size());
        for (String[] o : on) {
            Object v = row[side.getRowMeta().getFieldIndex(o[which])];
            if (v == null) {
                return null;
            }
            k.add(Values.key(v));
        }
        return k;
    }

    private Object[] emit(Expr[] exprs, Object[] l, Object[] r) {
        Object[] row = new Object[exprs.length];
        for (int i = 0; i < row.length; i++) {
            String side = items.get(i)[2];
            if (side.equals("L")) {
                row[i] = l == null ? null : exprs[i].eval(left.vars(l, null));
            } else if (side.equals("R")) {
                row[i] = r == null ? null : exprs[i].eval(right.vars(r, null));
            } else {
                row[i] = exprs[i].eval(name -> left.getRowMeta().hasField(name) ? (l == null ? null : left.vars(l, null).apply(name))
                        : r == null ? null : right.vars(r, null).apply(name));
            }
        }
        return row;
    }
}
