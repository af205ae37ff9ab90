// Stand-in of the host platform: a query condition, chained with and/or. and/or change the receiver and
// return it; a chain groups left to right: A.and(B).or(C) is ((A and B) or C).
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Values;

/**
 * Conditions are matched in memory, row by row: test receives each property path's candidate
 * values for the row being tested, and a condition holds when any candidate matches. The host
 * instead turns a QFilter into a condition of a database query.
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Evaluates the chain; {@code values} gives the candidate values of a property path for the row tested. */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = testOwn(values);
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).test(values);
            result = "and".equals(link[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Function<String, List<Object>> values) {
        List<Object> candidates = property.trim().matches("-?\\d+") ? Arrays.asList((Object) property.trim()) : values.apply(property);
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "is null":
                return candidates.isEmpty() || candidates.stream().anyMatch(QFilter::isNullish);
            case "is not null":
                return candidates.stream().anyMatch(c -> !isNullish(c));
            case "in":
            case "not in":
                List<Object> list = list(value);
                boolean in = "in".equals(op);
                return candidates.stream().anyMatch(c -> !isNullish(c) && list.stream().anyMatch(v -> eq(c, v)) == in);
            case "like":
            case "not like":
                String regex = "(?is)" + String.valueOf(value).replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", ".");
                boolean like = "like".equals(op);
                return candidates.stream().anyMatch(c -> c != null && String.valueOf(norm(c)).matches(regex) == like);
            case "=":
            case "==":
                return candidates.stream().anyMatch(c -> eq(c, value));
            case "!=":
            case "<>":
                return candidates.stream().anyMatch(c -> !eq(c, value));
            default:
                return candidates.stream().anyMatch(c -> c != null && value != null && compare(c, value, op));
        }
    }

    private static boolean isNullish(Object c) {
        Object n = norm(c);
        return n == null || "".equals(n) || (c instanceof DynamicObject && Values.isEmptyPk(Values.pk(c)))
                || (c instanceof Collection && ((Collection<?>) c).isEmpty());
    }

    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    /** A value as compared: records by pk, booleans and numbers as decimals, characters as text. */
    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) v;
            v = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row;
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Character || v instanceof Enum) {
            v = String.valueOf(v);
        }
        if (v instanceof Number) {
            return Values.toDecimal(v);
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return v;
    }

    private static boolean eq(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        if (x instanceof Date || y instanceof Date) {
            return Values.toDate(x).equals(Values.toDate(y));
        }
        if (x instanceof String && y instanceof String && ((String) x).trim().isEmpty() && ((String) y).trim().isEmpty()) {
            // the database keeps a blank text as one space: "" and " " are the same value
            return true;
        }
        return String.valueOf(x).equals(String.valueOf(y));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean compare(Object a, Object b, String op) {
        Object x = norm(a);
        Object y = norm(b);
        int c;
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            c = ((BigDecimal) x).compareTo((BigDecimal) y);
        } else if (x instanceof Date || y instanceof Date) {
            c = Values.toDate(x).compareTo(Values.toDate(y));
        } else {
            c = String.valueOf(x).compareTo(String.valueOf(y));
        }
        switch (op) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown compare operator " + op);
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(property + " " + cp + (value == null ? "" : " " + Values.format(value)));
        for (Object[] link : chain) {
            b.insert(0, "(").append(' ').append(link[0]).append(' ').append(link[1]).append(')');
        }
        return b.toString();
    }
}
