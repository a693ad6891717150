// Stand-in for the host platform: parses the SQL-like expression language of DataSet/DataSetX strings, QFilter and ORM select lists.
package kd.bos.algo.impl;

import java.util.List;

public final class ExprParser {

    private ExprParser() {
    }

    /** Parses one expression, such as "a.b = 1 and c in (1,2)" or "case when x > 0 then x else 0 end". */
    public static Expr parse(String text) {
        throw new UnsupportedOperationException("ExprParser.parse");
    }

    /** Parses one expression whose "?" placeholders take the given values in order. */
    public static Expr parse(String text, Object... params) {
        throw new UnsupportedOperationException("ExprParser.parse");
    }

    /**
     * Splits a select list ("a, b.c as x, case when ... end as y") into items, each {expression text, output name};
     * the output name is the alias, or the expression text itself when there is none.
     */
    public static List<String[]> parseSelect(String selectList) {
        throw new UnsupportedOperationException("ExprParser.parseSelect");
    }
}
