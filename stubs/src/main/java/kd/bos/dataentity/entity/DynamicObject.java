// Stand-in of the host platform: a record of an entity type. Names match without case; "a.b" walks
// references; unset values read as their kind's default; a reference reads as the whole referenced record.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Ref;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DynamicObject implements java.io.Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return type.getProperty("id") != null ? get("id") : values.get("id");
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) head;
                return "id".equalsIgnoreCase(rest) ? ref.getPkValue() : ref.get(rest);
            }
            return null;
        }
        if (name.toLowerCase().endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null) {
                Object value = get(ref);
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : 0L;
            }
        }
        // A name that is neither a property, a dotted path nor an "X_id" of a reference reads from
        // the loose value map here, so it gives null when unset; the host platform's DynamicObject
        // instead throws for a property its entity type does not define.
        return values.get(name.toLowerCase());
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        String key = p.getName().toLowerCase();
        if (!values.containsKey(key)) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
                values.put(key, rows);
                return rows;
            }
            return p.getDefaultValue();
        }
        Object value = values.get(key);
        if (value instanceof Ref) {
            value = Store.resolve((Ref) value);
            values.put(key, value);
        }
        if (value == null && "decimal".equals(p.getKind())) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    /** The stored value without resolving a reference (a {@link Ref} or a record), for the stand-in's store. */
    public Object getRawValue(String name) {
        return values.get(name.toLowerCase());
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal));
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        DynamicProperty ref = p == null && name.toLowerCase().endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (p != null) {
            set(p, value);
        } else if (ref != null && "basedata".equals(ref.getKind())) {
            // "X_id" sets the pk of the basedata field X
            set(ref, value);
        } else {
            // An unknown name is kept silently under its lower-cased key in this stub, whereas the
            // host platform's DynamicObject rejects setting a property missing from its entity
            // type with an exception.
            values.put(name.toLowerCase(), value);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty p = (DynamicProperty) property;
        String key = p.getName().toLowerCase();
        switch (p.getKind()) {
            case "basedata":
                if (value == null || value instanceof DynamicObject || value instanceof Ref) {
                    values.put(key, value);
                } else {
                    Object pk = Values.pk(value);
                    values.put(key, Values.isEmptyPk(pk) ? null : new Ref(p.getRefEntity(), pk));
                }
                return;
            case "mulbasedata":
            case "entry":
                if (value instanceof DynamicObjectCollection) {
                    values.put(key, value);
                } else {
                    DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
                    if (value instanceof Iterable) {
                        for (Object item : (Iterable<?>) value) {
                            rows.add((DynamicObject) item);
                        }
                    }
                    values.put(key, rows);
                }
                return;
            default:
                values.put(key, Values.convert(value, p.getKind()));
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return Values.format(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return (Long) Values.convert(value, "long");
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return (Integer) Values.convert(value, "integer");
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && Values.toBoolean(value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : Values.toDecimal(value);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int ordinal) {
        return (DynamicObject) get(ordinal);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return Values.format(this);
    }
}
