// Stand-in for the host platform's kd.bos.algo.datatype.BigDecimalType: not the platform itself, only the members this project calls.
package kd.bos.algo.datatype;

import java.math.BigDecimal;
import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    public BigDecimalType() {
    }
}
