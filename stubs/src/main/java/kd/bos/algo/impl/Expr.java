// Stand-in for the host platform: the one expression engine behind DataSet/DataSetX strings, QFilter and ORM select lists.
package kd.bos.algo.impl;

import java.util.Set;
import java.util.function.Function;

public interface Expr {

    /** Evaluates this expression; vars resolves a (possibly dotted) field name to its value in the current row. */
    Object eval(Function<String, Object> vars);

    /** The field names this expression reads, as written (dotted paths kept whole). */
    Set<String> names();
}
