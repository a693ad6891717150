// Stand-in for the host platform's kd.bos.algo.DataSetBuilder: not the platform itself, only the members this project calls.
package kd.bos.algo;


public class DataSetBuilder {
    public DataSetBuilder append(Object[] p0) {
        throw new UnsupportedOperationException("DataSetBuilder.append");
    }
    public DataSet build() {
        throw new UnsupportedOperationException("DataSetBuilder.build");
    }
}
