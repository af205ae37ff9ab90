// Stand-in of the host platform: the model of a page. setValue fires propertyChanged in every plug-in of
// the page, nested, and only when the value really changes; beginInit/endInit suppress the events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class AbstractFormDataModel implements IDataModel {

    /** What the model tells its page: a value set, and a change to fire. */
    public interface Listener {
        void valueSet(String text);

        void propertyChanged(PropertyChangedArgs args);

        void afterAddRow(AfterAddRowEventArgs args);
    }

    private final MainEntityType type;
    private final Map<String, String> entryOfField;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final Listener listener;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;

    public AbstractFormDataModel(MainEntityType type, Listener listener) {
        this.type = type;
        this.entryOfField = Meta.entryOfFields(type);
        this.listener = listener;
        this.dataEntity = new DynamicObject(type);
    }

    /** Replaces the page's data (a new bill, or a record loaded from the store). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        focusRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * This stub ignores includeEntry and always returns the whole entity with its entry rows. In
     * the platform, the flag asks for the data package to include the entry rows.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    private String entryOf(String key) {
        return type.getProperty(key) != null ? null : entryOfField.get(key.toLowerCase());
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        String entry = entryOfField.get(key.toLowerCase());
        return entry == null ? null : ((EntryProp) type.getProperty(entry)).getItemType().getProperty(key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty p = (DynamicProperty) getProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("the form " + type.getName() + " has no field " + key);
        }
        String entry = entryOf(key);
        DynamicObject target = dataEntity;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row);
            }
            target = rows.get(row);
        }
        Object next = forModel(p, value);
        Object old = target.get(p);
        if (sameValue(p, old, next)) {
            return;
        }
        target.set(p, next);
        listener.valueSet("value " + key + (entry == null ? "" : "[" + row + "]") + " = " + Values.format(target.get(p)));
        if (initDepth == 0) {
            dataChanged = true;
            if (entry == null) {
                dataEntity.getDataEntityState().setBizChanged(p.getOrdinal(), true);
            }
            listener.propertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(entry == null ? 0 : row, target, old, target.get(p))}));
        }
    }

    /** A basedata value is loaded from a pk (or pk text); multi-basedata from pks; others take the kind's type. */
    private Object forModel(DynamicProperty p, Object value) {
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) p).getItemType(), dataEntity);
            Collection<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value : new ArrayList<>();
            for (Object item : items) {
                Object ref = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item;
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType(), dataEntity);
                row.set("fbasedataid", ref instanceof DynamicObject ? ref : Store.load(p.getRefEntity(), ref));
                rows.add(row);
            }
            return rows;
        }
        if ("basedata".equals(p.getKind())) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            Object pk = Values.pk(value);
            return Values.isEmptyPk(pk) ? null : Store.load(p.getRefEntity(), pk);
        }
        if ("decimal".equals(p.getKind()) && (value == null || "".equals(value))) {
            return java.math.BigDecimal.ZERO;
        }
        return Values.convert(value, p.getKind());
    }

    private static boolean sameValue(DynamicProperty p, Object old, Object next) {
        if (p instanceof MulBasedataProp) {
            return pks(old).equals(pks(next));
        }
        return Values.same(old, next);
    }

    private static List<Object> pks(Object rows) {
        List<Object> pks = new ArrayList<>();
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                pks.add(Values.pk(row.get("fbasedataid")));
            }
        }
        return pks;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = focusRows.get(entryKey.toLowerCase());
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focusRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    /** Adds the rows, then tells the plug-ins once (afterAddRow), unless the model is in its set-up. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] rows = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            added[i] = new RowDataEntity(entry.size(), entry.addNew());
            rows[i] = added[i].getRowIndex();
        }
        dataChanged = true;
        if (initDepth == 0) {
            listener.afterAddRow(new AfterAddRowEventArgs((EntryProp) type.getProperties().get(entryKey), added));
        }
        return rows;
    }

    /**
     * Appends rows with the values of the setter (id, pid and seq as given; an empty id keeps the new
     * one), without change events.
     */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int count = values.getCount();
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, List<Object>> field : values.getFields().entrySet()) {
                Object value = i < field.getValue().size() ? field.getValue().get(i) : null;
                if (row.containsProperty(field.getKey()) && !("id".equalsIgnoreCase(field.getKey()) && Values.isEmptyPk(Values.pk(value)))) {
                    row.set(field.getKey(), value);
                }
            }
        }
        dataChanged = true;
        listener.valueSet("rows " + entryKey + " + " + count);
    }

    /**
     * Inserts a row at the index; in a tree entry (rows with "pid") the row at the index is the parent,
     * and the new row, its child, goes after the parent's rows below it.
     */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = rows.addNew();
        rows.remove(rows.size() - 1);
        if (rows.getDynamicObjectType().getProperty("pid") != null && row >= 0 && row < rows.size()) {
            Object parentId = rows.get(row).getPkValue();
            added.set("pid", parentId);
            int at = row + 1;
            while (at < rows.size() && isBelow(rows, rows.get(at), parentId)) {
                at++;
            }
            rows.add(at, added);
            return at;
        }
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, added);
        return at;
    }

    /** Whether the tree row lies below the parent: its pid chain reaches the parent's id. */
    private static boolean isBelow(DynamicObjectCollection rows, DynamicObject row, Object parentId) {
        Object pid = row.get("pid");
        for (int depth = 0; depth < rows.size() && !Values.isEmptyPk(Values.pk(pid)); depth++) {
            if (Values.pk(pid).equals(Values.pk(parentId))) {
                return true;
            }
            Object current = pid;
            pid = null;
            for (DynamicObject other : rows) {
                if (java.util.Objects.equals(Values.pk(other.getPkValue()), Values.pk(current))) {
                    pid = other.get("pid");
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        if (!getEntryEntity(entryKey).isEmpty()) {
            dataEntity.getDataEntityState().setRemovedItems(true);
        }
        getEntryEntity(entryKey).clear();
        focusRows.remove(entryKey.toLowerCase());
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        dataEntity.getDataEntityState().setRemovedItems(true);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
