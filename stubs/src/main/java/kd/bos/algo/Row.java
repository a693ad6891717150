// Stand-in for the host platform's kd.bos.algo.Row: not the platform itself, only the members this project calls.
package kd.bos.algo;

import java.util.*;
import java.math.BigDecimal;

public interface Row {
    default Object get(String p0) {
        throw new UnsupportedOperationException("Row.get");
    }
    default Object get(int p0) {
        throw new UnsupportedOperationException("Row.get");
    }
    default BigDecimal getBigDecimal(String p0) {
        throw new UnsupportedOperationException("Row.getBigDecimal");
    }
    default Boolean getBoolean(String p0) {
        throw new UnsupportedOperationException("Row.getBoolean");
    }
    default Date getDate(String p0) {
        throw new UnsupportedOperationException("Row.getDate");
    }
    default Integer getInteger(String p0) {
        throw new UnsupportedOperationException("Row.getInteger");
    }
    default Long getLong(String p0) {
        throw new UnsupportedOperationException("Row.getLong");
    }
    default Long getLong(int p0) {
        throw new UnsupportedOperationException("Row.getLong");
    }
    default String getString(String p0) {
        throw new UnsupportedOperationException("Row.getString");
    }
}
