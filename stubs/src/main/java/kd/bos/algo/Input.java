// Stand-in for the host platform's kd.bos.algo.Input: not the platform itself, only the members this project calls.
package kd.bos.algo;

/** A source of rows for Algo.createDataSet and JobSession.fromInput. */
public interface Input {
    /** Runs the source and returns its rows. */
    DataSet createDataSet();
}
