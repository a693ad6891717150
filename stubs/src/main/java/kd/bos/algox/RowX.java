// Stand-in for the host platform's kd.bos.algox.RowX: not the platform itself, only the members this project calls.
package kd.bos.algox;

import java.util.*;
import java.math.BigDecimal;

public class RowX implements java.io.Serializable {
    public RowX(int p0) {
    }
    public RowX(Object[] p0) {
    }
    public Object get(int p0) {
        throw new UnsupportedOperationException("RowX.get");
    }
    public BigDecimal getBigDecimal(int p0) {
        throw new UnsupportedOperationException("RowX.getBigDecimal");
    }
    public Boolean getBoolean(int p0) {
        throw new UnsupportedOperationException("RowX.getBoolean");
    }
    public Date getDate(int p0) {
        throw new UnsupportedOperationException("RowX.getDate");
    }
    public Integer getInteger(int p0) {
        throw new UnsupportedOperationException("RowX.getInteger");
    }
    public Long getLong(int p0) {
        throw new UnsupportedOperationException("RowX.getLong");
    }
    public String getString(int p0) {
        throw new UnsupportedOperationException("RowX.getString");
    }
    public void set(int p0, Object p1) {
        throw new UnsupportedOperationException("RowX.set");
    }
    public Object[] values() {
        throw new UnsupportedOperationException("RowX.values");
    }
}
