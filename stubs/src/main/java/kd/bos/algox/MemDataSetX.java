// Stand-in for the host platform: the in-memory DataSetX behind JobSession.fromInput and every DataSetX operation.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.MemGroupby;
import kd.bos.algo.impl.MemJoin;
import kd.bos.algo.output.DataSetOutput;

/** Wraps a MemDataSet (never consumed, so the plan can be reused), or a grouping of one that is finished on use. */
class MemDataSetX implements GroupbyDataSetX {
    private final MemSession session;
    private final MemDataSet data;
    private final MemGroupby group;

    MemDataSetX(MemSession session, DataSet data) {
        this(session, MemDataSet.of(data), null);
    }

    private MemDataSetX(MemSession session, MemDataSet data, MemGroupby group) {
        this.session = session;
        this.data = data;
        this.group = group;
    }

    /** The rows of this DataSetX as a fresh DataSet. */
    MemDataSet data() {
        return MemDataSet.of(group == null ? data.copy() : group.finish());
    }

    private DataSetX of(DataSet ds) {
        return new MemDataSetX(session, ds);
    }

    @Override
    public RowMeta getRowMeta() {
        return data().getRowMeta();
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] values) {
        MemDataSet d = data();
        int n = d.getRowMeta().getFieldCount();
        Field[] all = new Field[n + fields.length];
        System.arraycopy(d.getRowMeta().getFields(), 0, all, 0, n);
        for (int i = 0; i < fields.length; i++) {
            all[n + i] = new Field(fields[i].getName(), fields[i].getDataType());
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : d.rows()) {
            Object[] row = new Object[all.length];
            System.arraycopy(r, 0, row, 0, n);
            System.arraycopy(values, 0, row, n, fields.length);
            rows.add(row);
        }
        return of(new MemDataSet(new RowMeta(all), rows));
    }

    @Override
    public DataSetX filter(String condition) {
        return of(data().filter(condition));
    }

    @Override
    public DataSetX filter(FilterFunction fn) {
        MemDataSet d = data();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : d.rows()) {
            if (fn.test(new RowX(r.clone()))) {
                rows.add(r);
            }
        }
        return of(new MemDataSet(d.getRowMeta().copy(), rows));
    }

    @Override
    public GroupbyDataSetX groupBy(String[] fields) {
        MemDataSet d = data();
        return new MemDataSetX(session, d, new MemGroupby(d, fields == null ? new String[0] : fields));
    }

    @Override
    public GroupbyDataSetX sum(String expr) {
        group.sum(expr);
        return this;
    }

    @Override
    public GroupbyDataSetX max(String expr) {
        group.max(expr);
        return this;
    }

    @Override
    public GroupbyDataSetX min(String expr) {
        group.min(expr);
        return this;
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        MemDataSet source = group == null ? data() : data;
        fn.sourceRowMeta = source.getRowMeta();
        Collection<List<Object[]>> groups = group == null ? Collections.singletonList(source.rows()) : group.groups();
        List<Object[]> rows = new ArrayList<>();
        for (List<Object[]> g : groups) {
            if (g.isEmpty()) {
                continue;
            }
            List<RowX> in = new ArrayList<>(g.size());
            for (Object[] r : g) {
                in.add(new RowX(r));
            }
            fn.reduce(in, row -> rows.add(row.values().clone()));
        }
        return of(new MemDataSet(fn.getResultRowMeta().copy(), rows));
    }

    @Override
    public DataSetX map(MapFunction fn) {
        MemDataSet d = data();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : d.rows()) {
            rows.add(fn.map(new RowX(r)).values().clone());
        }
        return of(new MemDataSet(fn.getResultRowMeta().copy(), rows));
    }

    @Override
    public JoinDataSetX join(DataSetX right) {
        return join(right, "INNER");
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX right) {
        return join(right, "LEFT");
    }

    private JoinDataSetX join(DataSetX right, String kind) {
        MemJoin j = new MemJoin(data(), ((MemDataSetX) right).data(), kind);
        return new JoinDataSetX() {
            public JoinDataSetX on(String l, String r) {
                j.on(l, r);
                return this;
            }

            public DataSetX select(String[] items) {
                return of(j.select(items).finish());
            }

            public DataSetX select(String[] leftItems, String[] rightItems) {
                return of(j.select(leftItems, rightItems).finish());
            }
        };
    }

    @Override
    public DataSetX orderBy(String[] items) {
        return of(data().orderBy(items));
    }

    @Override
    public DataSetX removeFields(String[] names) {
        return of(data().removeFields(names));
    }

    @Override
    public DataSetX select(String[] items) {
        return of(data().select(items));
    }

    @Override
    public DataSetX union(DataSetX other) {
        return of(data().union(((MemDataSetX) other).data()));
    }

    @Override
    public void output(DataSetOutput output) {
        session.outputs.put(output.getId(), data());
    }
}
