// Stand-in of the host platform: the in-memory store, one table of raw records per family of entities
// (an entity that names a parent shares its records), filled from the run's data.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Keeps every entity's records as raw maps in static in-memory tables, where the platform's own
 * services read and write a database. Nothing outlives the process, and reset() empties all
 * tables, the save log and the conversion links. Ids come from one shared counter that starts at
 * 100001 and is moved past any larger numeric id that put reads in.
 */
public final class Store {

    private static final Map<String, LinkedHashMap<Object, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    /** Each save, as "entity#pk", in order. */
    public static final List<String> SAVED = new ArrayList<>();
    /** The links of conversions: source entity, source pk, target entity, target pk. */
    private static final List<Object[]> LINKS = new ArrayList<>();
    private static long nextId = 100001L;

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        SAVED.clear();
        LINKS.clear();
        nextId = 100001L;
    }

    /** Keeps the link of a bill built by a conversion to its source bill. */
    public static synchronized void link(String source, Object sourcePk, String target, Object targetPk) {
        LINKS.add(new Object[]{source, Values.pk(sourcePk), target, Values.pk(targetPk)});
    }

    /** The pks of the target entity's bills built from the source bill. */
    public static synchronized List<Object> targets(String source, Object sourcePk, String target) {
        List<Object> pks = new ArrayList<>();
        for (Object[] link : LINKS) {
            if (link[0].equals(source) && link[1].equals(Values.pk(sourcePk)) && link[2].equals(target)) {
                pks.add(link[3]);
            }
        }
        return pks;
    }

    /** The source bills (entity and pk) that conversions built the target bill from. */
    public static synchronized List<Object[]> sources(String target, Object targetPk) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] link : LINKS) {
            if (link[2].equals(target) && link[3].equals(Values.pk(targetPk))) {
                found.add(new Object[]{link[0], link[1]});
            }
        }
        return found;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    private static LinkedHashMap<Object, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(Meta.table(entity), k -> new LinkedHashMap<>());
    }

    /** Adds a record of the run's data (a JSON object) to the entity's table. */
    public static synchronized void put(String entity, Map<String, Object> record) {
        Map<String, Object> raw = lower(record);
        Object pk = Values.pk(raw.get("id"));
        if (Values.isEmptyPk(pk)) {
            pk = newId();
        }
        raw.put("id", pk);
        raw.put("_entity", entity);
        table(entity).put(pk, raw);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lower(Map<String, Object> record) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : record.entrySet()) {
            Object value = e.getValue();
            if (value instanceof List) {
                List<Object> items = new ArrayList<>();
                for (Object item : (List<Object>) value) {
                    items.add(item instanceof Map ? lower((Map<String, Object>) item) : item);
                }
                value = items;
            }
            raw.put(e.getKey().toLowerCase(), value);
            bump(e.getKey(), value);
        }
        return raw;
    }

    private static void bump(String key, Object value) {
        if ("id".equalsIgnoreCase(key) && value instanceof Number && ((Number) value).longValue() >= nextId) {
            nextId = ((Number) value).longValue() + 1;
        }
    }

    /** All records of an entity (every record of its family), as the entity's type. */
    public static synchronized List<DynamicObject> all(String entity) {
        DynamicObjectType type = Meta.typeOf(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> raw : new ArrayList<>(table(entity).values())) {
            list.add(materialize(type, raw, null));
        }
        return list;
    }

    /** The whole record, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> raw = table(entity).get(Values.pk(pk));
        return raw == null ? null : materialize(Meta.typeOf(entity), raw, null);
    }

    /** The whole record read as the given type (a form's layout of the entity), or null. */
    public static synchronized DynamicObject loadAs(DynamicObjectType type, Object pk) {
        Map<String, Object> raw = table(type.getName()).get(Values.pk(pk));
        return raw == null ? null : materialize(type, raw, null);
    }

    public static DynamicObject resolve(Ref ref) {
        return load(ref.entity, ref.pk);
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(Values.pk(pk));
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject materialize(DynamicObjectType type, Map<String, Object> raw, Object parent) {
        DynamicObject obj = new DynamicObject(type, parent);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            DynamicProperty p = type.getProperty(key);
            if (p == null) {
                if (!key.startsWith("_")) {
                    obj.set(key, value);
                }
                continue;
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : value instanceof Collection ? (Collection<Object>) value : new ArrayList<>()) {
                    Object pk = item instanceof Map ? ((Map<String, Object>) item).get("fbasedataid") : item;
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType(), obj);
                    row.set("fbasedataid", Values.pk(pk));
                    rows.add(row);
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : value instanceof Collection ? (Collection<Object>) value : new ArrayList<>()) {
                    Map<String, Object> rowRaw = (Map<String, Object>) item;
                    if (Values.isEmptyPk(Values.pk(rowRaw.get("id")))) {
                        rowRaw.put("id", newId());
                    }
                    rows.add(materialize(rows.getDynamicObjectType(), rowRaw, obj));
                }
            } else if ("basedata".equals(p.getKind()) && value instanceof Map) {
                obj.set(p, ((Map<String, Object>) value).get("id"));
            } else {
                obj.set(p, value);
            }
        }
        return obj;
    }

    /** Upserts a record: the properties of its type replace the stored ones; a new record gets an id. */
    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        Object pk = Values.pk(obj.getPkValue());
        if (Values.isEmptyPk(pk)) {
            pk = newId();
            obj.set("id", pk);
        }
        LinkedHashMap<Object, Map<String, Object>> table = table(entity);
        Map<String, Object> raw = table.get(pk);
        if (raw == null) {
            raw = new LinkedHashMap<>();
            raw.put("_entity", entity);
            table.put(pk, raw);
        }
        raw.putAll(dematerialize(obj));
        raw.put("id", pk);
        SAVED.add(entity + "#" + pk);
        return pk;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(Values.pk(pk)) != null;
    }

    private static Map<String, Object> dematerialize(DynamicObject obj) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (IDataEntityProperty ip : obj.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String key = p.getName().toLowerCase();
            Object value = "basedata".equals(p.getKind()) ? null : obj.get(p);
            if ("basedata".equals(p.getKind()) && !(obj.getRawValue(key) instanceof Ref)) {
                value = obj.get(p);
            }
            if (p instanceof MulBasedataProp) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    Object ref = row.getRawValue("fbasedataid");
                    pks.add(ref instanceof Ref ? ((Ref) ref).pk : ref == null ? null : Values.pk(ref));
                }
                raw.put(key, pks);
            } else if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (Values.isEmptyPk(Values.pk(row.getPkValue())) && row.containsProperty("id")) {
                        row.set("id", newId());
                    }
                    rows.add(dematerialize(row));
                }
                raw.put(key, rows);
            } else if ("basedata".equals(p.getKind())) {
                Object stored = obj.getRawValue(key);
                raw.put(key, stored instanceof Ref ? ((Ref) stored).pk : value == null ? null : Values.pk(value));
            } else {
                raw.put(key, value);
            }
        }
        return raw;
    }

    /** The raw records of a table, for the run's print-out. */
    public static synchronized Map<Object, Map<String, Object>> raw(String entity) {
        return table(entity);
    }
}
