// Stand-in for the host platform's kd.bos.algo.datatype.IntegerType: not the platform itself, only the members this project calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    public IntegerType() {
    }
}
