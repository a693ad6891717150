// Stand-in for the host platform's kd.bos.algo.DataType: not the platform itself, only the members this project calls.
package kd.bos.algo;

/** A field type; two instances of the same type class are equal. */
public abstract class DataType implements java.io.Serializable {
    public static final kd.bos.algo.datatype.BigDecimalType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final kd.bos.algo.datatype.BooleanType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final kd.bos.algo.datatype.DateType DateType = new kd.bos.algo.datatype.DateType();
    public static final kd.bos.algo.datatype.DoubleType DoubleType = new kd.bos.algo.datatype.DoubleType();
    public static final kd.bos.algo.datatype.IntegerType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final kd.bos.algo.datatype.LongType LongType = new kd.bos.algo.datatype.LongType();
    public static final kd.bos.algo.datatype.StringType StringType = new kd.bos.algo.datatype.StringType();
    public static final kd.bos.algo.datatype.TimestampType TimestampType = new kd.bos.algo.datatype.TimestampType();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
