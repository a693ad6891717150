// Stand-in for the host platform: the in-memory JobSession of AlgoX.createSession.
package kd.bos.algox;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.impl.MemDataSet;

/** Outputs are computed when written, so commit has nothing left to run. */
class MemSession implements JobSession {
    final Map<String, MemDataSet> outputs = new HashMap<>();

    @Override
    public DataSetX fromInput(Input... inputs) {
        DataSet first = inputs[0].createDataSet();
        DataSet[] rest = new DataSet[inputs.length - 1];
        for (int i = 1; i < inputs.length; i++) {
            rest[i - 1] = inputs[i].createDataSet();
        }
        return new MemDataSetX(this, rest.length == 0 ? first.copy() : first.union(rest));
    }

    @Override
    public void commit(long timeout, java.util.concurrent.TimeUnit unit) {
    }

    @Override
    public DataSet readDataSet(String outputId) {
        MemDataSet out = outputs.get(outputId);
        if (out == null) {
            throw new AlgoException("nothing was written to output " + outputId);
        }
        return out.copy();
    }
}
