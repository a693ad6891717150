// Stand-in for the host platform's kd.bos.algo.input.DataSetInput: not the platform itself, only the members this project calls.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    public DataSetInput(DataSet p0) {
    }
}
