// Stand-in for the host platform's kd.bos.algo.Row: not the platform itself, only the members this project calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.impl.Values;

/** One row of a DataSet; the typed getters convert the value as the engine does (null stays null). */
public interface Row {
    /** The value of the named field; an AlgoException for an unknown name. */
    Object get(String name);

    Object get(int index);

    default BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    default Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    default Date getDate(String name) {
        return Values.toDate(get(name));
    }

    default Integer getInteger(String name) {
        return Values.toInteger(get(name));
    }

    default Long getLong(String name) {
        return Values.toLong(get(name));
    }

    default Long getLong(int index) {
        return Values.toLong(get(index));
    }

    default String getString(String name) {
        return Values.toStr(get(name));
    }
}
