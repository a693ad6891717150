// Stand-in for the host platform's kd.bos.algo.output.DataSetOutput: not the platform itself, only the members this project calls.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

/** A named target for DataSetX.output; JobSession.readDataSet(getId()) reads what was written to it. */
public class DataSetOutput {
    private final String id = UUID.randomUUID().toString();

    /** The fields are those of the DataSetX written to it. */
    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
