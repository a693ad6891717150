// Stand-in for the host platform's kd.bos.algox.RowX: not the platform itself, only the members this project calls.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.impl.Values;

/** A positional row of a DataSetX; typed getters convert as the engine does. */
public class RowX implements java.io.Serializable {
    private final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    /** A row over the given array (not copied). */
    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public BigDecimal getBigDecimal(int i) {
        return Values.toBigDecimal(values[i]);
    }

    public Boolean getBoolean(int i) {
        return Values.toBoolean(values[i]);
    }

    public Date getDate(int i) {
        return Values.toDate(values[i]);
    }

    public Integer getInteger(int i) {
        return Values.toInteger(values[i]);
    }

    public Long getLong(int i) {
        return Values.toLong(values[i]);
    }

    public String getString(int i) {
        return Values.toStr(values[i]);
    }

    public void set(int i, Object value) {
        values[i] = value;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
