// Stand-in for the host platform's kd.bos.algo.Field: not the platform itself, only the members this project calls.
package kd.bos.algo;


public class Field implements java.io.Serializable {
    public Field(String p0, DataType p1) {
    }
    public String getAlias() {
        throw new UnsupportedOperationException("Field.getAlias");
    }
    public DataType getDataType() {
        throw new UnsupportedOperationException("Field.getDataType");
    }
    public String getName() {
        throw new UnsupportedOperationException("Field.getName");
    }
    public void setDataType(DataType p0) {
        throw new UnsupportedOperationException("Field.setDataType");
    }
}
