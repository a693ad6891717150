// Stand-in for the host platform's kd.bos.algo.output.DataSetOutput: not the platform itself, only the members this project calls.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

/** A named target for DataSetX.output; JobSession.readDataSet(getId()) reads what was written to it. */
public class DataSetOutput {
    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    /** The fields the output was declared with. */
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
