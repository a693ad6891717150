// Stand-in for the host platform's kd.bos.algo.Algo: not the platform itself, only the members this project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

/** Creates DataSets; the key only names the caller. All DataSets live in memory. */
public abstract class Algo {

    public static Algo create(String key) {
        return new Algo() {
        };
    }

    /** Nothing to release: in-memory DataSets need no closing. */
    public static void closeAllDataSet() {
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet c = MemDataSet.cached(cacheId);
        if (c == null) {
            throw new AlgoException("no cached DataSet " + cacheId);
        }
        return c;
    }

    public static void removeCacheDataSet(String cacheId) {
        MemDataSet.uncache(cacheId);
    }

    /** The union of the inputs' rows, under the first input's fields. */
    public DataSet createDataSet(Input[] inputs) {
        DataSet first = inputs[0].createDataSet();
        DataSet[] rest = new DataSet[inputs.length - 1];
        for (int i = 1; i < inputs.length; i++) {
            rest[i - 1] = inputs[i].createDataSet();
        }
        return rest.length == 0 ? first : first.union(rest);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new MemDataSet(meta, list);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta meta) {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
