// Stand-in for the host platform's kd.bos.algo.output.DataSetOutput: not the platform itself, only the members this project calls.
package kd.bos.algo.output;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
    public DataSetOutput(RowMeta p0) {
    }
    public String getId() {
        throw new UnsupportedOperationException("DataSetOutput.getId");
    }
}
