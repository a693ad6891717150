// Stand-in for the host platform's kd.bos.algox.JobSession: not the platform itself, only the members this project calls.
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public interface JobSession {
    default void commit(long p0, java.util.concurrent.TimeUnit p1) {
        throw new UnsupportedOperationException("JobSession.commit");
    }
    default DataSetX fromInput(Input... p0) {
        throw new UnsupportedOperationException("JobSession.fromInput");
    }
    default DataSet readDataSet(String p0) {
        throw new UnsupportedOperationException("JobSession.readDataSet");
    }
}
