// Stand-in for the host platform's kd.bos.algo.Field: not the platform itself, only the members this project calls.
package kd.bos.algo;

/** A named, typed column of a RowMeta. */
public class Field implements java.io.Serializable {
    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    /** The column's label, which is its name (select aliases become the name). */
    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getName() {
        return name;
    }

    /** Changes the column type; the values of the DataSet are read as that type from then on. */
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /** The name: the code writes a Field into select expressions. */
    @Override
    public String toString() {
        return name;
    }
}
