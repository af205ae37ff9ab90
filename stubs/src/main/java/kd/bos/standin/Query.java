// Stand-in of the host platform: queries over the store. Paths walk references, entries and
// multi-basedata; flat rows take a basedata column as its pk and give one row per entry row when entry
// fields are selected.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** A record with the entry rows that a flat row is bound to. */
    private static final class Scope {
        final DynamicObject record;
        final Map<String, DynamicObject> bound;

        Scope(DynamicObject record, Map<String, DynamicObject> bound) {
            this.record = record;
            this.bound = bound;
        }

        List<Object> values(String path) {
            return Query.values(record, path, bound);
        }
    }

    /** The candidate values of a path: references walked, entry and multi-basedata rows fanned out. */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> current = new ArrayList<>();
        current.add(record);
        DynamicProperty whole = record.getDataEntityType().getProperty(path);
        if (whole != null) {
            return Collections.singletonList(record.get(whole));
        }
        for (String segment : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject obj = (DynamicObject) item;
                DynamicProperty p = obj.getDataEntityType().getProperty(segment);
                if (p == null && "id".equalsIgnoreCase(segment)) {
                    next.add(obj.getPkValue());
                } else if (p instanceof EntryProp) {
                    DynamicObject row = bound.get(p.getName().toLowerCase());
                    next.addAll(row != null ? Collections.singletonList(row) : (Collection<DynamicObject>) obj.get(p));
                } else if (obj != record && "number".equalsIgnoreCase(segment) && isEmptyText(obj.get(segment)) && obj.containsProperty("billno")) {
                    // a referenced bill's number is its bill number
                    next.add(obj.get("billno"));
                } else if (p != null) {
                    next.add(obj.get(p));
                } else {
                    next.add(obj.get(segment));
                }
            }
            current = next;
        }
        return current;
    }

    private static boolean isEmptyText(Object value) {
        return value == null || "".equals(value);
    }

    private static boolean matches(Scope scope, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(scope::values)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The whole records of an entity that pass the filters, in order. */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy) {
        List<Scope> scopes = new ArrayList<>();
        for (DynamicObject record : Store.all(entity)) {
            Scope scope = new Scope(record, Collections.<String, DynamicObject>emptyMap());
            if (matches(scope, filters)) {
                scopes.add(scope);
            }
        }
        sort(scopes, orderBy);
        List<DynamicObject> list = new ArrayList<>();
        scopes.forEach(s -> list.add(s.record));
        return list;
    }

    /** Records holding only the listed fields (with id, number and name), as BusinessDataServiceHelper loads them. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType full = Meta.typeOf(entity);
        DynamicObjectType type = fields == null || fields.trim().isEmpty() || "*".equals(fields.trim()) ? full : subset(full, fields);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : records(entity, filters, orderBy)) {
            result.add(type == full ? record : Store.loadAs(type, record.getPkValue()));
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static DynamicObjectType subset(DynamicObjectType full, String fields) {
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        names.add("number");
        names.add("name");
        Map<String, String> entryOf = Meta.entryOfFields(full);
        for (String field : fields.split(",")) {
            String head = field.trim().split("\\.")[0].split(" ")[0].toLowerCase();
            names.add(full.getProperty(head) == null && entryOf.containsKey(head) ? entryOf.get(head).toLowerCase() : head);
        }
        MainEntityType type = new MainEntityType(full.getName());
        for (IDataEntityProperty p : full.getProperties()) {
            if (names.contains(p.getName().toLowerCase())) {
                type.addProperty(Meta.copy((DynamicProperty) p));
            }
        }
        return type;
    }

    /** Flat rows keyed by the selected names ("a.b", or "a.b as c"). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType full = Meta.typeOf(entity);
        String[] selected = fields.split(",");
        String entry = null;
        Map<String, String> entryOf = Meta.entryOfFields(full);
        for (String field : selected) {
            String head = field.trim().split("\\.")[0].split(" ")[0];
            DynamicProperty p = full.getProperty(head);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                entry = p.getName().toLowerCase();
                break;
            }
            if (p == null && entryOf.containsKey(head.toLowerCase())) {
                entry = entryOf.get(head.toLowerCase()).toLowerCase();
                break;
            }
        }
        List<Scope> scopes = new ArrayList<>();
        for (DynamicObject record : Store.all(entity)) {
            if (entry == null) {
                Scope scope = new Scope(record, Collections.<String, DynamicObject>emptyMap());
                if (matches(scope, filters)) {
                    scopes.add(scope);
                }
                continue;
            }
            for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                Map<String, DynamicObject> bound = new HashMap<>();
                bound.put(entry, row);
                Scope scope = new Scope(record, bound);
                if (matches(scope, filters)) {
                    scopes.add(scope);
                }
            }
        }
        sort(scopes, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> columns = new ArrayList<>();
        for (String field : selected) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            if (path.isEmpty()) {
                continue;
            }
            if (entry != null && full.getProperty(path.split("\\.")[0]) == null && entryOf.containsKey(path.split("\\.")[0].toLowerCase())) {
                path = entry + "." + path;
            }
            String alias = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.add(new String[]{path, alias});
            rowType.addProperty(new DynamicProperty(alias, kindOf(full, path)));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Scope scope : scopes) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] column : columns) {
                List<Object> values = scope.values(column[0]);
                Object value = values.isEmpty() ? null : values.get(0);
                row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The kind of the property a path ends at; a reference reads as its pk. */
    private static String kindOf(DynamicObjectType type, String path) {
        DynamicObjectType current = type;
        String kind = "text";
        for (String segment : path.split("\\.")) {
            if (current == null) {
                return "text";
            }
            DynamicProperty p = current.getProperty(segment);
            if (p == null) {
                return "id".equalsIgnoreCase(segment) ? "long" : "text";
            }
            kind = p.getKind();
            if (p instanceof MulBasedataProp) {
                current = ((MulBasedataProp) p).getItemType();
            } else if (p instanceof EntryProp) {
                current = ((EntryProp) p).getItemType();
            } else if ("basedata".equals(kind)) {
                current = Meta.typeOf(p.getRefEntity());
                DynamicProperty pk = current.getProperty("id");
                kind = pk == null ? "long" : pk.getKind();
            } else {
                current = null;
            }
        }
        return kind;
    }

    private static void sort(List<Scope> scopes, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Scope> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Scope> by = (a, b) -> compare(first(a.values(words[0])), first(b.values(words[0])));
            by = desc ? by.reversed() : by;
            order = order == null ? by : order.thenComparing(by);
        }
        scopes.sort(order);
    }

    private static Object first(List<Object> values) {
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Values.toDecimal(a).compareTo(Values.toDecimal(b));
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
