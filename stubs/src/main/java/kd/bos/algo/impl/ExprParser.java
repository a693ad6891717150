// Stand-in for the host platform: parses the SQL-like expression language of DataSet/DataSetX strings, QFilter and ORM select lists.
package kd.bos.algo.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

/**
 * Recursive-descent parser. Precedence, lowest first: or, and, not, comparison (= == <> != < <= > >= is [not] null,
 * [not] in (...), [not] in name, [not] like, [not] between), + -, * / %, unary minus. Keywords are case-insensitive.
 * Logic is three-valued as in SQL; a filter keeps a row only when its condition is TRUE.
 */
public final class ExprParser {

    /** Parses one expression, such as "a.b = 1 and c in (1,2)" or "case when x > 0 then x else 0 end". */
    public static Expr parse(String text) {
        return parse(text, new Object[0]);
    }

    /** Parses one expression whose "?" placeholders take the given values in order. */
    public static Expr parse(String text, Object... params) {
        ExprParser p = new ExprParser(text, params);
        Node n = p.or();
        if (p.peek().kind != 'E') {
            throw p.error("unexpected '" + p.peek().text + "'");
        }
        return n;
    }

    /**
     * Splits a select list ("a, b.c as x, case when ... end as y") into items, each {expression text, output name};
     * the output name is the alias, or the expression text itself when there is none.
     */
    public static List<String[]> parseSelect(String selectList) {
        List<String[]> items = new ArrayList<>();
        for (String item : splitTopLevel(selectList)) {
            if (item.isEmpty()) {
                continue;
            }
            List<Tok> toks = new ExprParser(item, new Object[0]).toks;
            int n = toks.size() - 1; // without EOF
            if (n >= 3 && toks.get(n - 1).kind == 'I' && toks.get(n - 2).is("as")) {
                items.add(new String[]{item.substring(0, toks.get(n - 2).pos).trim(), toks.get(n - 1).text});
            } else if (n >= 2 && isBareAlias(toks.get(n - 2), toks.get(n - 1))) {
                // "a.b x": an alias written without "as"
                items.add(new String[]{item.substring(0, toks.get(n - 1).pos).trim(), toks.get(n - 1).text});
            } else {
                items.add(new String[]{item, item});
            }
        }
        return items;
    }

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "is", "not", "and", "or", "as", "in", "like", "when", "then", "else", "case", "null", "true", "false", "between"));

    private static boolean isBareAlias(Tok before, Tok alias) {
        // "end" closes a case expression: it may come before an alias but is none itself
        return alias.kind == 'I' && !KEYWORDS.contains(alias.text.toLowerCase(Locale.ROOT)) && !alias.is("end")
                && (before.kind == 'I' && !KEYWORDS.contains(before.text.toLowerCase(Locale.ROOT))
                || before.kind == 'N' || before.kind == 'S' || before.is(")"));
    }

    /** Splits "f desc" into {"f", "desc"}; the direction is "asc" when none is given. */
    public static String[] parseOrder(String item) {
        String s = item.trim();
        String low = s.toLowerCase(Locale.ROOT);
        if (low.endsWith(" desc") || low.endsWith(" asc")) {
            int i = s.lastIndexOf(' ');
            return new String[]{s.substring(0, i).trim(), low.substring(i + 1)};
        }
        return new String[]{s, "asc"};
    }

    /** Splits at commas outside parentheses and quotes; items are trimmed. */
    public static List<String> splitTopLevel(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        out.add(s.substring(start).trim());
        return out;
    }

    // ---- tokenizer ----

    private static final class Tok {
        final char kind; // N number, S string, I identifier/keyword, O operator, P placeholder, E end
        final String text;
        final Object value;
        final int pos;

        Tok(char kind, String text, Object value, int pos) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }

        boolean is(String word) {
            return (kind == 'I' || kind == 'O') && text.equalsIgnoreCase(word);
        }
    }

    private final String src;
    private final Object[] params;
    private final List<Tok> toks = new ArrayList<>();
    private int at;
    private int nextParam;

    private ExprParser(String src, Object[] params) {
        this.src = src;
        this.params = params == null ? new Object[0] : params;
        int i = 0;
        int n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw error("unterminated string");
                    }
                    if (src.charAt(j) == '\'') {
                        if (j + 1 < n && src.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(src.charAt(j++));
                }
                toks.add(new Tok('S', src.substring(i, j + 1), sb.toString(), i));
                i = j + 1;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1))) {
                int j = i;
                while (j < n && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) {
                    j++;
                }
                String num = src.substring(i, j);
                Object v;
                if (j < n && (src.charAt(j) == 'l' || src.charAt(j) == 'L')) {
                    v = Long.valueOf(num);
                    j++;
                } else if (num.contains(".")) {
                    v = new BigDecimal(num);
                } else {
                    long l = Long.parseLong(num);
                    v = l == (int) l ? (Object) (int) l : (Object) l;
                }
                toks.add(new Tok('N', src.substring(i, j), v, i));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(src.charAt(j)) || "_$.".indexOf(src.charAt(j)) >= 0)) {
                    j++;
                }
                toks.add(new Tok('I', src.substring(i, j), null, i));
                i = j;
            } else if (c == '?') {
                toks.add(new Tok('P', "?", null, i++));
            } else {
                String two = i + 1 < n ? src.substring(i, i + 2) : "";
                String op = Arrays.asList("<=", ">=", "<>", "!=", "==").contains(two) ? two : String.valueOf(c);
                if (op.length() == 1 && "=<>+-*/%(),".indexOf(c) < 0) {
                    throw error("unexpected character '" + c + "'");
                }
                toks.add(new Tok('O', op, null, i));
                i += op.length();
            }
        }
        toks.add(new Tok('E', "<end>", null, n));
    }

    private AlgoException error(String msg) {
        return new AlgoException(msg + " in expression: " + src);
    }

    private Tok peek() {
        return toks.get(at);
    }

    private Tok peek(int ahead) {
        return toks.get(Math.min(at + ahead, toks.size() - 1));
    }

    private Tok take() {
        return toks.get(at++);
    }

    private boolean accept(String word) {
        if (peek().is(word)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw error("expected '" + word + "' but found '" + peek().text + "'");
        }
    }

    // ---- grammar ----

    private Node or() {
        Node n = and();
        while (accept("or")) {
            n = new Logic(false, n, and());
        }
        return n;
    }

    private Node and() {
        Node n = not();
        while (accept("and")) {
            n = new Logic(true, n, not());
        }
        return n;
    }

    private Node not() {
        if (accept("not")) {
            Node inner = not();
            return new Node(inner) {
                Object eval0(Function<String, Object> v) {
                    Boolean b = Values.toBoolean(inner.eval(v));
                    return b == null ? null : !b;
                }

                DataType type0(Function<String, DataType> t) {
                    return DataType.BooleanType;
                }
            };
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        Tok t = peek();
        if (t.kind == 'O' && Arrays.asList("=", "==", "<>", "!=", "<", "<=", ">", ">=").contains(t.text)) {
            at++;
            String op = t.text;
            if (peek().is("null")) {
                at++;
                if (op.equals("=") || op.equals("==") || op.equals("<>") || op.equals("!=")) {
                    return new IsNull(left, op.equals("<>") || op.equals("!="));
                }
                return new Const(null);
            }
            return new Compare(op, left, additive());
        }
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return new IsNull(left, negate);
        }
        boolean negate = false;
        if (peek().is("not") && (peek(1).is("in") || peek(1).is("like") || peek(1).is("between"))) {
            at++;
            negate = true;
        }
        if (accept("in")) {
            return new In(left, inList(), negate);
        }
        if (accept("like")) {
            Node pattern = additive();
            return new Node(left, pattern) {
                Object eval0(Function<String, Object> v) {
                    Object a = left.eval(v);
                    Object p = pattern.eval(v);
                    if (a == null || p == null) {
                        return null;
                    }
                    return likeRegex(Values.toStr(p)).matcher(Values.toStr(a)).matches() != negate;
                }

                DataType type0(Function<String, DataType> t) {
                    return DataType.BooleanType;
                }
            }.negated(negate);
        }
        if (accept("between")) {
            Node lo = additive();
            expect("and");
            Node hi = additive();
            Node both = new Logic(true, new Compare(">=", left, lo), new Compare("<=", left, hi));
            return negate ? new Logic(false, new Compare("<", left, lo), new Compare(">", left, hi)) : both;
        }
        return left;
    }

    /** The items of "in (...)", or the name of a parameter/variable holding a collection. */
    private Node[] inList() {
        if (peek().kind == 'I' && !peek(1).is("(")) {
            String name = take().text;
            return new Node[]{new Node() {
                Object eval0(Function<String, Object> v) {
                    return v.apply(name);
                }

                void names(Set<String> out) {
                    out.add(name);
                }
            }};
        }
        if (peek().kind == 'P') {
            return new Node[]{primary()};
        }
        expect("(");
        List<Node> items = new ArrayList<>();
        if (!peek().is(")")) {
            do {
                items.add(additive());
            } while (accept(","));
        }
        expect(")");
        return items.toArray(new Node[0]);
    }

    private Node additive() {
        Node n = multiplicative();
        while (peek().is("+") || peek().is("-")) {
            n = new Arith(take().text.charAt(0), n, multiplicative());
        }
        return n;
    }

    private Node multiplicative() {
        Node n = unary();
        while (peek().is("*") || peek().is("/") || peek().is("%")) {
            n = new Arith(take().text.charAt(0), n, unary());
        }
        return n;
    }

    private Node unary() {
        if (accept("-")) {
            return new Arith('-', new Const(0), unary());
        }
        accept("+");
        return primary();
    }

    private Node primary() {
        Tok t = take();
        switch (t.kind) {
            case 'N':
            case 'S':
                return new Const(t.value);
            case 'P':
                if (nextParam >= params.length) {
                    throw error("missing value for parameter " + (nextParam + 1));
                }
                return new Const(params[nextParam++]);
            case 'O':
                if (t.text.equals("(")) {
                    Node n = or();
                    expect(")");
                    return n;
                }
                break;
            case 'I':
                String w = t.text.toLowerCase(Locale.ROOT);
                if (w.equals("null")) {
                    return new Const(null);
                } else if (w.equals("true") || w.equals("false")) {
                    return new Const(Boolean.valueOf(w));
                } else if (w.equals("case")) {
                    return caseWhen();
                } else if (peek().is("(")) {
                    at++;
                    return function(w);
                }
                return new Name(t.text);
            default:
        }
        throw error("unexpected '" + t.text + "'");
    }

    private Node caseWhen() {
        Node subject = peek().is("when") ? null : or();
        List<Node> parts = new ArrayList<>();
        while (accept("when")) {
            Node cond = or();
            parts.add(subject == null ? cond : new Compare("=", subject, cond));
            expect("then");
            parts.add(or());
        }
        Node otherwise = accept("else") ? or() : new Const(null);
        expect("end");
        parts.add(otherwise);
        Node[] p = parts.toArray(new Node[0]);
        return new Node(p) {
            Object eval0(Function<String, Object> v) {
                for (int i = 0; i + 1 < p.length; i += 2) {
                    if (Boolean.TRUE.equals(Values.toBoolean(p[i].eval(v)))) {
                        return p[i + 1].eval(v);
                    }
                }
                return p[p.length - 1].eval(v);
            }

            DataType type0(Function<String, DataType> t) {
                DataType r = null;
                for (int i = 1; i < p.length; i += 2) {
                    r = unify(r, p[i].type(t));
                }
                return unify(r, p[p.length - 1].type(t));
            }
        };
    }

    private static DataType unify(DataType a, DataType b) {
        if (isNumeric(a) && isNumeric(b)) {
            return Values.widen(a, b);
        }
        return a != null && !(a instanceof NullType) ? a : b;
    }

    private static boolean isNumeric(DataType t) {
        return t instanceof kd.bos.algo.datatype.IntegerType || t instanceof kd.bos.algo.datatype.LongType
                || t instanceof kd.bos.algo.datatype.BigDecimalType || t instanceof kd.bos.algo.datatype.DoubleType;
    }

    private Node function(String name) {
        if (name.equals("cast")) {
            Node x = or();
            expect("as");
            String target = take().text.toLowerCase(Locale.ROOT);
            expect(")");
            DataType type = castType(target);
            return new Node(x) {
                Object eval0(Function<String, Object> v) {
                    return Values.convert(x.eval(v), type);
                }

                DataType type0(Function<String, DataType> t) {
                    return type;
                }
            };
        }
        List<Node> args = new ArrayList<>();
        if (!peek().is(")")) {
            do {
                args.add(or());
            } while (accept(","));
        }
        expect(")");
        Node[] a = args.toArray(new Node[0]);
        if (name.equals("prerowvalue")) {
            if (a.length != 1 || !(a[0] instanceof Name)) {
                throw error("PreRowValue takes one field name");
            }
            String field = ((Name) a[0]).name;
            return new Node() {
                Object eval0(Function<String, Object> v) {
                    return v.apply(PRE_ROW + field);
                }

                DataType type0(Function<String, DataType> t) {
                    return a[0].type(t);
                }

                void names(Set<String> out) {
                    out.add(field);
                }
            };
        }
        return new Func(name, a, this);
    }

    private DataType castType(String target) {
        switch (target) {
            case "long":
            case "bigint":
                return DataType.LongType;
            case "integer":
            case "int":
                return DataType.IntegerType;
            case "string":
            case "varchar":
                return DataType.StringType;
            case "bigdecimal":
            case "decimal":
            case "double":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            case "timestamp":
                return DataType.TimestampType;
            default:
                throw error("unknown type " + target);
        }
    }

    private static Pattern likeRegex(String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    // ---- nodes ----

    /** Base of all nodes; names() walks the children. */
    abstract static class Node implements Expr {
        final Node[] kids;
        boolean negate;

        Node(Node... kids) {
            this.kids = kids;
        }

        Node negated(boolean n) {
            negate = n;
            return this;
        }

        abstract Object eval0(Function<String, Object> vars);

        DataType type0(Function<String, DataType> fieldTypes) {
            DataType r = null;
            for (Node k : kids) {
                r = Values.widen(r, k.type(fieldTypes));
            }
            return r;
        }

        void names(Set<String> out) {
            for (Node k : kids) {
                k.names(out);
            }
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            return eval0(vars);
        }

        @Override
        public Set<String> names() {
            Set<String> out = new LinkedHashSet<>();
            names(out);
            return out;
        }

        @Override
        public DataType type(Function<String, DataType> fieldTypes) {
            return type0(fieldTypes);
        }
    }

    static final class Const extends Node {
        final Object value;

        Const(Object value) {
            this.value = value;
        }

        Object eval0(Function<String, Object> v) {
            return value;
        }

        DataType type0(Function<String, DataType> t) {
            return Values.typeOf(value);
        }
    }

    static final class Name extends Node {
        final String name;

        Name(String name) {
            this.name = name;
        }

        Object eval0(Function<String, Object> v) {
            return v.apply(name);
        }

        DataType type0(Function<String, DataType> t) {
            return t.apply(name);
        }

        void names(Set<String> out) {
            out.add(name);
        }
    }

    static final class Arith extends Node {
        final char op;

        Arith(char op, Node a, Node b) {
            super(a, b);
            this.op = op;
        }

        Object eval0(Function<String, Object> v) {
            Object a = kids[0].eval(v);
            return a == null && op != '+' && op != '-' ? null : Values.arith(op, a, kids[1].eval(v));
        }

        DataType type0(Function<String, DataType> t) {
            DataType a = kids[0].type(t);
            DataType b = kids[1].type(t);
            if (op == '+' && (a instanceof kd.bos.algo.datatype.StringType || b instanceof kd.bos.algo.datatype.StringType)) {
                return DataType.StringType;
            }
            return Values.widen(a, b);
        }
    }

    static final class Compare extends Node {
        final String op;

        Compare(String op, Node a, Node b) {
            super(a, b);
            this.op = op;
        }

        Object eval0(Function<String, Object> v) {
            Integer c = Values.compare(kids[0].eval(v), kids[1].eval(v));
            if (c == null) {
                return null;
            }
            switch (op) {
                case "=":
                case "==":
                    return c == 0;
                case "<>":
                case "!=":
                    return c != 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                default:
                    return c >= 0;
            }
        }

        DataType type0(Function<String, DataType> t) {
            return DataType.BooleanType;
        }
    }

    static final class IsNull extends Node {
        IsNull(Node a, boolean negate) {
            super(a);
            this.negate = negate;
        }

        Object eval0(Function<String, Object> v) {
            Object x = kids[0] instanceof Name && v instanceof EntityVars ? ((EntityVars) v).forNullTest(((Name) kids[0]).name) : kids[0].eval(v);
            return (x == null) != negate;
        }

        DataType type0(Function<String, DataType> t) {
            return DataType.BooleanType;
        }
    }

    static final class Logic extends Node {
        final boolean and;

        Logic(boolean and, Node a, Node b) {
            super(a, b);
            this.and = and;
        }

        Object eval0(Function<String, Object> v) {
            Boolean a = Values.toBoolean(kids[0].eval(v));
            if (a != null && a != and) {
                return a;
            }
            Boolean b = Values.toBoolean(kids[1].eval(v));
            if (b != null && b != and) {
                return b;
            }
            return a == null || b == null ? null : and;
        }

        DataType type0(Function<String, DataType> t) {
            return DataType.BooleanType;
        }
    }

    /** x [not] in (...): items may evaluate to collections or arrays (named sets, "?" parameters), which are flattened. */
    static final class In extends Node {
        private Object lastSource;
        private Set<Object> lastKeys;
        private boolean lastMixed;
        private Class<?> lastKindsOne;
        private List<Object> constItems;

        In(Node x, Node[] items, boolean negate) {
            super(concat(x, items));
            this.negate = negate;
        }

        private static Node[] concat(Node x, Node[] items) {
            Node[] all = new Node[items.length + 1];
            all[0] = x;
            System.arraycopy(items, 0, all, 1, items.length);
            return all;
        }

        Object eval0(Function<String, Object> v) {
            Object x = kids[0].eval(v);
            if (x == null) {
                return null;
            }
            Object source = constItems;
            if (kids.length == 2) {
                source = kids[1].eval(v);
            } else if (source == null) {
                List<Object> items = new ArrayList<>();
                boolean constant = true;
                for (int i = 1; i < kids.length; i++) {
                    items.add(kids[i].eval(v));
                    constant &= kids[i] instanceof Const;
                }
                source = items;
                constItems = constant ? items : null;
            }
            return contains(source, x) != negate;
        }

        /** Membership by hash key; values of another kind than x (a '1' string against numbers) are compared one by one. */
        private boolean contains(Object source, Object x) {
            if (source != lastSource) {
                List<Object> values = new ArrayList<>();
                flatten(source, values);
                lastKeys = new HashSet<>();
                Set<Class<?>> kinds = new HashSet<>();
                for (Object o : values) {
                    lastKeys.add(Values.key(o));
                    kinds.add(kind(o));
                }
                lastMixed = kinds.size() > 1;
                lastSource = source;
                lastKindsOne = kinds.size() == 1 ? kinds.iterator().next() : null;
            }
            if (lastKeys.contains(Values.key(x))) {
                return true;
            }
            if (lastMixed || lastKindsOne != null && lastKindsOne != kind(x)) {
                List<Object> values = new ArrayList<>();
                flatten(source, values);
                for (Object o : values) {
                    if (Values.same(o, x)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static Class<?> kind(Object o) {
            return o instanceof Number ? Number.class : o instanceof Date ? Date.class : o == null ? Void.class : o.getClass();
        }

        DataType type0(Function<String, DataType> t) {
            return DataType.BooleanType;
        }
    }

    static void flatten(Object item, List<Object> out) {
        if (item instanceof Collection) {
            for (Object o : (Collection<?>) item) {
                flatten(o, out);
            }
        } else if (item != null && item.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(item); i < n; i++) {
                flatten(Array.get(item, i), out);
            }
        } else if (item != null) {
            out.add(item);
        }
    }

    /** The built-in functions: isnull, concat, to_char, to_date, date, year, month, day, substring. */
    static final class Func extends Node {
        final String name;
        final ExprParser where;

        Func(String name, Node[] args, ExprParser where) {
            super(args);
            this.name = name;
            this.where = where;
            int[] arity = arity(name);
            if (arity == null) {
                throw where.error("unknown function " + name);
            }
            if (args.length < arity[0] || args.length > arity[1]) {
                throw where.error("wrong number of arguments for " + name);
            }
        }

        private static int[] arity(String name) {
            switch (name) {
                case "isnull":
                case "ifnull":
                case "coalesce":
                    return new int[]{2, 2};
                case "concat":
                    return new int[]{1, 99};
                case "to_char":
                case "to_date":
                    return new int[]{1, 2};
                case "date":
                    return new int[]{1, 3};
                case "year":
                case "month":
                case "day":
                    return new int[]{1, 1};
                case "substring":
                case "substr":
                    return new int[]{2, 3};
                default:
                    return null;
            }
        }

        Object eval0(Function<String, Object> v) {
            Object[] a = new Object[kids.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = kids[i].eval(v);
            }
            switch (name) {
                case "isnull":
                case "ifnull":
                case "coalesce":
                    return a[0] != null ? a[0] : a[1];
                case "concat":
                    StringBuilder sb = new StringBuilder();
                    for (Object o : a) {
                        sb.append(o == null ? "" : Values.toStr(o));
                    }
                    return sb.toString();
                case "to_char":
                    if (a[0] instanceof Date && a.length > 1 && a[1] != null) {
                        return new SimpleDateFormat(javaPattern(Values.toStr(a[1]))).format((Date) a[0]);
                    }
                    return a[0] instanceof BigDecimal ? ((BigDecimal) a[0]).toPlainString() : Values.toStr(a[0]);
                case "to_date":
                    if (a[0] == null || a[0] instanceof Date) {
                        return a[0];
                    }
                    if (a.length > 1 && a[1] != null) {
                        try {
                            return new SimpleDateFormat(javaPattern(Values.toStr(a[1]))).parse(Values.toStr(a[0]));
                        } catch (java.text.ParseException e) {
                            throw where.error("not a date: " + a[0]);
                        }
                    }
                    return Values.toDate(a[0]);
                case "date":
                    if (a.length == 3) {
                        if (a[0] == null || a[1] == null || a[2] == null) {
                            return null;
                        }
                        Calendar c = Calendar.getInstance();
                        c.clear();
                        c.set(Values.toInteger(a[0]), Values.toInteger(a[1]) - 1, Values.toInteger(a[2]));
                        return c.getTime();
                    }
                    return a[0] == null ? null : part(Values.toDate(a[0]), -1);
                case "year":
                    return a[0] == null ? null : part(Values.toDate(a[0]), Calendar.YEAR);
                case "month":
                    return a[0] == null ? null : part(Values.toDate(a[0]), Calendar.MONTH);
                case "day":
                    return a[0] == null ? null : part(Values.toDate(a[0]), Calendar.DAY_OF_MONTH);
                default: // substring, 1-based start as in SQL
                    if (a[0] == null || a[1] == null) {
                        return null;
                    }
                    String s = Values.toStr(a[0]);
                    int from = Math.max(0, Values.toInteger(a[1]) - 1);
                    int to = a.length > 2 && a[2] != null ? from + Values.toInteger(a[2]) : s.length();
                    return from >= s.length() ? "" : s.substring(from, Math.min(to, s.length()));
            }
        }

        private static Object part(Date d, int field) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            if (field < 0) {
                Calendar r = Calendar.getInstance();
                r.clear();
                r.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                return r.getTime();
            }
            return c.get(field) + (field == Calendar.MONTH ? 1 : 0);
        }

        /** Accepts Java patterns (yyyy-MM-dd) and the SQL forms YYYY, DD, HH24, MI, SS. */
        private static String javaPattern(String f) {
            return f.replace("YYYY", "yyyy").replace("DD", "dd").replace("HH24", "HH").replace("MI", "mm")
                    .replace("SS", "ss");
        }

        DataType type0(Function<String, DataType> t) {
            switch (name) {
                case "isnull":
                case "ifnull":
                case "coalesce":
                    return unify(kids[0].type(t), kids[1].type(t));
                case "year":
                case "month":
                case "day":
                    return DataType.IntegerType;
                case "date":
                case "to_date":
                    return DataType.DateType;
                default:
                    return DataType.StringType;
            }
        }
    }
}
