// Stand-in for the host platform: the one expression engine behind DataSet/DataSetX strings, QFilter and ORM select lists.
package kd.bos.algo.impl;

import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataType;

public interface Expr {

    /**
     * Prefix of the name that PreRowValue(x) asks vars for: vars.apply(PRE_ROW + "x") is the value of x in the
     * previous output row (null on the first row). Only DataSet select/addField supply it.
     */
    String PRE_ROW = "PreRowValue:";

    /** Vars of an entity query: to "x is [not] null" a reference x without an object is null, though its value is 0 or " ". */
    interface EntityVars extends Function<String, Object> {
        Object forNullTest(String name);
    }

    /** Evaluates this expression; vars resolves a (possibly dotted) field name to its value in the current row. */
    Object eval(Function<String, Object> vars);

    /** The field names this expression reads, as written (dotted paths kept whole). */
    Set<String> names();

    /** The result type, given the types of the fields read; null when it cannot be known (a null literal). */
    DataType type(Function<String, DataType> fieldTypes);
}
