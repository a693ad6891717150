// Stand-in for the host platform's kd.bos.orm.query.QFilter: not the platform itself, only the members this project calls.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.ExprParser;
import kd.bos.algo.impl.Values;

/**
 * A condition "property op value" (or a QFilter.of expression) with and/or parts appended in order. and/or change
 * this filter and return it; they combine from left to right: a.and(b).or(c) is (a and b) or c.
 * toString() is an expression of the DataSet engine (also valid SQL for plain values); toExpr() evaluates the same.
 */
public class QFilter implements QCP, java.io.Serializable {
    private String property;
    private String cp;
    private Object value;
    private String expr;
    private Object[] params;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A filter from an expression whose "?" placeholders take params in order, e.g. of("a.b >= ?", 3). */
    public static QFilter of(String expr, Object... params) {
        QFilter f = new QFilter(null, null, null);
        f.expr = expr;
        f.params = params == null ? new Object[0] : params;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Adds the filter with "and"; a null filter adds nothing. */
    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("or", other));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A deep copy: changing the copy or its parts leaves this filter alone. */
    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.expr = expr;
        f.params = params;
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return f;
    }

    /** The appended parts, in order; with recursive, each part is followed by its own parts. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            if (recursive) {
                out.addAll(n.filter.getNests(true));
            }
        }
        return out;
    }

    /** The property of a "property op value" filter; null for a QFilter.of expression. */
    public String getProperty() {
        return property;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The condition as an engine expression, values kept as objects (dates compare as dates, sets stay sets). */
    public Expr toExpr() {
        List<Object> values = new ArrayList<>();
        String text = render(values);
        return ExprParser.parse(text, values.toArray());
    }

    /** The condition as an expression text with the values written as literals. */
    @Override
    public String toString() {
        return render(null);
    }

    /** Writes the condition; with a values list, values become "?" placeholders collected in order. */
    private String render(List<Object> values) {
        String s = renderSelf(values);
        String lastOp = null;
        for (QFilterNest n : nests) {
            if (!n.op.equals(lastOp)) {
                s = "(" + s + ")";
            }
            s = s + " " + n.op + " (" + n.filter.render(values) + ")";
            lastOp = n.op;
        }
        return s;
    }

    private String renderSelf(List<Object> values) {
        if (expr != null) {
            StringBuilder sb = new StringBuilder();
            int p = 0;
            boolean quoted = false;
            for (int i = 0; i < expr.length(); i++) {
                char c = expr.charAt(i);
                quoted ^= c == '\'';
                if (c == '?' && !quoted && p < params.length) {
                    boolean inParens = expr.substring(0, i).trim().endsWith("(") && expr.substring(i + 1).trim().startsWith(")");
                    sb.append(placeholder(params[p++], values, inParens));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        String op = operator(cp);
        if (op.equals("is null") || op.equals("is not null")) {
            return property + " " + op;
        }
        if (value == null && (op.equals("=") || op.equals("!="))) {
            return property + (op.equals("=") ? " is null" : " is not null");
        }
        if (op.equals("in") || op.equals("not in")) {
            boolean many = value instanceof Collection || value != null && value.getClass().isArray();
            if (many && size(value) == 0 && values == null) {
                return op.equals("in") ? "1 = 0" : "1 = 1";
            }
            return property + " " + op + " " + (values != null ? placeholder(value, values, false)
                    : "(" + (many ? placeholder(value, null, true) : literal(value)) + ")");
        }
        return property + " " + op + " " + placeholder(value, values, false);
    }

    private static int size(Object v) {
        return v instanceof Collection ? ((Collection<?>) v).size() : Array.getLength(v);
    }

    private static String placeholder(Object v, List<Object> values, boolean inParens) {
        if (values != null) {
            values.add(v);
            return "?";
        }
        if (v instanceof Collection || v != null && v.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    items.add(literal(o));
                }
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    items.add(literal(Array.get(v, i)));
                }
            }
            String list = items.isEmpty() ? "null" : String.join(",", items);
            return inParens ? list : "(" + list + ")";
        }
        return literal(v);
    }

    /** A value as a literal of the engine: numbers plain, booleans true/false, dates and texts quoted. */
    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        String s = v instanceof Date ? Values.toStr(v) : v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    /** The expression operator for a QCP constant or an operator literal. */
    private static String operator(String cp) {
        String c = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (c) {
            case "equals":
            case "==":
                return "=";
            case "not_equals":
            case "<>":
                return "!=";
            case "not_in":
                return "not in";
            case "large_than":
                return ">";
            case "large_equals":
            case "greater_equals":
                return ">=";
            case "less_than":
                return "<";
            case "less_equals":
                return "<=";
            default:
                return c;
        }
    }

    /** One appended part: the operator ("and"/"or") and the filter. */
    public static class QFilterNest implements java.io.Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
