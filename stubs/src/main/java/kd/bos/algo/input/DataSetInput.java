// Stand-in for the host platform's kd.bos.algo.input.DataSetInput: not the platform itself, only the members this project calls.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/** An existing DataSet as an input. */
public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public DataSet createDataSet() {
        return dataSet;
    }
}
