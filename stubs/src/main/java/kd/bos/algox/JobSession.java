// Stand-in for the host platform's kd.bos.algox.JobSession: not the platform itself, only the members this project calls.
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/** A job: DataSetX plans read from inputs and write to outputs; after commit, readDataSet reads an output. */
public interface JobSession {
    /** Runs the job; the in-memory engine has already computed every output, so there is nothing left to wait for. */
    void commit(long timeout, java.util.concurrent.TimeUnit unit);

    /** The union of the inputs' rows. */
    DataSetX fromInput(Input... inputs);

    /** The rows written to the DataSetOutput with this id. */
    DataSet readDataSet(String outputId);
}
