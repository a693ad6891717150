// Stand-in for the host platform: value conversions and comparisons shared by the expression engine and the row classes.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.DoubleType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

/** Conversions between Integer/Long/BigDecimal/String/Boolean/Date as the engine applies them. */
public final class Values {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};

    private Values() {
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new AlgoException("not a number: " + s);
        }
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(v instanceof java.sql.Date ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : DATE_FORMATS) {
            if (s.length() == f.length() - (f.contains("'") ? 2 : 0)) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat(f);
                    fmt.setLenient(false);
                    return fmt.parse(s);
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        throw new AlgoException("not a date: " + s);
    }

    /** Converts v to the Java class of the given field type; values that do not convert are kept as they are. */
    public static Object coerce(Object v, DataType type) {
        try {
            return convert(v, type);
        } catch (RuntimeException e) {
            return v;
        }
    }

    /** Converts v to the Java class of the given field type (as cast does); an AlgoException when it cannot. */
    public static Object convert(Object v, DataType type) {
        if (v == null || type == null) {
            return v;
        }
        if (type instanceof BigDecimalType || type instanceof DoubleType) {
            return toBigDecimal(v);
        } else if (type instanceof LongType) {
            return toLong(v);
        } else if (type instanceof IntegerType) {
            return toInteger(v);
        } else if (type instanceof StringType) {
            return v instanceof Date ? v : toStr(v);
        } else if (type instanceof BooleanType) {
            return toBoolean(v);
        } else if (type instanceof DateType || type instanceof TimestampType) {
            return toDate(v);
        }
        return v;
    }

    /** The field type of a value's class, or null for null. */
    public static DataType typeOf(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        } else if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof Number) {
            return DataType.BigDecimalType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        } else if (v instanceof Date) {
            return v instanceof java.sql.Timestamp ? DataType.TimestampType : DataType.DateType;
        }
        return v == null ? null : DataType.StringType;
    }

    /** The wider numeric type of two operands (BigDecimal over Long over Integer); null if either is unknown and the other is too. */
    public static DataType widen(DataType a, DataType b) {
        if (a == null || a instanceof NullType) {
            return b;
        }
        if (b == null || b instanceof NullType) {
            return a;
        }
        if (a instanceof BigDecimalType || b instanceof BigDecimalType || a instanceof DoubleType || b instanceof DoubleType) {
            return DataType.BigDecimalType;
        }
        if (a instanceof LongType || b instanceof LongType) {
            return DataType.LongType;
        }
        return a;
    }

    private static int rank(Object v) {
        return v instanceof BigDecimal || v instanceof Double || v instanceof Float ? 3 : v instanceof Long ? 2 : 1;
    }

    /** Arithmetic as SQL does it: null when an operand is null (or on division by zero); Integer/Long/BigDecimal widen. */
    public static Object arith(char op, Object a, Object b) {
        // + and - take a missing operand as zero, so a running balance starts from its first row
        // (PreRowValue is null there); the other operators give null.
        if (a == null && b == null || (a == null || b == null) && op != '+' && op != '-') {
            return null;
        }
        if (a == null || b == null) {
            Object v = a == null ? b : a;
            if (!(v instanceof Number) && !isNumber(v)) {
                return op == '+' ? v : null;
            }
            a = a == null ? Integer.valueOf(0) : a;
            b = b == null ? Integer.valueOf(0) : b;
        }
        if (op == '+' && (a instanceof String && !isNumber(a) || b instanceof String && !isNumber(b))) {
            return toStr(a) + toStr(b);
        }
        if (!(a instanceof Number)) {
            a = toBigDecimal(a);
        }
        if (!(b instanceof Number)) {
            b = toBigDecimal(b);
        }
        int r = Math.max(rank(a), rank(b));
        if (r == 3) {
            BigDecimal x = toBigDecimal(a);
            BigDecimal y = toBigDecimal(b);
            switch (op) {
                case '+': return x.add(y);
                case '-': return x.subtract(y);
                case '*': return x.multiply(y);
                case '/': return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
                default: return y.signum() == 0 ? null : x.remainder(y);
            }
        }
        long x = ((Number) a).longValue();
        long y = ((Number) b).longValue();
        long z;
        switch (op) {
            case '+': z = x + y; break;
            case '-': z = x - y; break;
            case '*': z = x * y; break;
            case '/': if (y == 0) { return null; } z = x / y; break;
            default: if (y == 0) { return null; } z = x % y;
        }
        return r == 2 ? (Object) z : (Object) (int) z;
    }

    private static boolean isNumber(Object s) {
        try {
            new BigDecimal(s.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Compares two values after coercing them to a common kind: numbers numerically (also against numeric strings),
     * booleans against '1'/'0'/'true'/numbers, dates against date strings. Returns null when either is null.
     */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date || a instanceof LocalDate || b instanceof LocalDate
                || a instanceof LocalDateTime || b instanceof LocalDateTime) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (AlgoException e) {
                return toStr(a).compareTo(toStr(b));
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (AlgoException e) {
                return toStr(a).compareTo(toStr(b));
            }
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** Null-safe equality under compare's coercions. */
    public static boolean same(Object a, Object b) {
        return a == null ? b == null : b != null && compare(a, b) == 0;
    }

    /** A hash key under which equal values (1, 1L, 1.00) meet; used by groupBy, join and in-sets. */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof Boolean || v == null ? v : toStr(v);
    }
}
