// Stand-in of the host platform: value conversions by property kind, and plain-text rendering of values.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Values {

    private Values() {
    }

    /** A pk as the store keys it: numbers (and digit strings) as Long, other texts as they are. */
    public static Object pk(Object value) {
        if (value instanceof DynamicObject) {
            return pk(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.matches("-?\\d+")) {
                return Long.valueOf(s);
            }
            return s.isEmpty() ? null : s;
        }
        return value;
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || (pk instanceof Long && (Long) pk == 0L);
    }

    /** Converts a value to the type a property of the given kind holds. References stay as they are. */
    public static Object convert(Object value, String kind) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "decimal":
                return toDecimal(value);
            case "integer":
                if (value instanceof Integer) {
                    return value;
                }
                if (value instanceof Boolean) {
                    return (Boolean) value ? 1 : 0;
                }
                return String.valueOf(value).trim().isEmpty() ? 0 : toDecimal(value).intValue();
            case "long":
                if (value instanceof DynamicObject) {
                    Object pk = pk(value);
                    return pk instanceof Long ? pk : 0L;
                }
                return String.valueOf(value).trim().isEmpty() ? 0L : toDecimal(value).longValue();
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            case "text":
            case "combo":
                if (value instanceof Date) {
                    return format(value);
                }
                return value instanceof String ? value : String.valueOf(value);
            default:
                return value;
        }
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = String.valueOf(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (s.length() == pattern.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(pattern);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Whether setting {@code next} over {@code old} is a real change (decimals by compareTo, references by pk). */
    public static boolean same(Object old, Object next) {
        if (old == next) {
            return true;
        }
        if (old == null || next == null) {
            if (old instanceof String || next instanceof String) {
                return "".equals(old) || "".equals(next);
            }
            return false;
        }
        if (old instanceof BigDecimal && next instanceof BigDecimal) {
            return ((BigDecimal) old).compareTo((BigDecimal) next) == 0;
        }
        if (old instanceof DynamicObject && next instanceof DynamicObject) {
            Object a = pk(old);
            return a != null && a.equals(pk(next))
                    && ((DynamicObject) old).getDataEntityType().getName().equals(((DynamicObject) next).getDataEntityType().getName());
        }
        return old.equals(next);
    }

    /** Plain text of a value for the run's print-out. */
    public static String format(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject && ((DynamicObject) value).containsProperty("fbasedataid")) {
            return format(((DynamicObject) value).get("fbasedataid"));
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            String entity = obj.getDataEntityType().getName();
            Object pk = obj.getPkValue();
            Object number = obj.containsProperty("number") ? obj.get("number") : null;
            return entity + "#" + pk + (number == null || "".equals(number) ? "" : "(" + number + ")");
        }
        if (value instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                b.append(b.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(format(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
            StringBuilder b = new StringBuilder("[");
            for (Object item : items) {
                b.append(b.length() > 1 ? ", " : "").append(format(item));
            }
            return b.append(']').toString();
        }
        return String.valueOf(value);
    }
}
