// Stand-in for the host platform's kd.bos.algo.RowMeta: not the platform itself, only the members this project calls.
package kd.bos.algo;


public class RowMeta implements java.io.Serializable {
    public RowMeta(Field[] p0) {
    }
    public Field getField(String p0) {
        throw new UnsupportedOperationException("RowMeta.getField");
    }
    public Field getField(int p0) {
        throw new UnsupportedOperationException("RowMeta.getField");
    }
    public int getFieldCount() {
        throw new UnsupportedOperationException("RowMeta.getFieldCount");
    }
    public int getFieldIndex(String p0) {
        throw new UnsupportedOperationException("RowMeta.getFieldIndex");
    }
    public String[] getFieldNames() {
        throw new UnsupportedOperationException("RowMeta.getFieldNames");
    }
    public Field[] getFields() {
        throw new UnsupportedOperationException("RowMeta.getFields");
    }
}
