// Stand-in of the host platform: loads whole records (or the listed fields) from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Query.load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.load(entity, fields, filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return single(Query.load(entity, null, new QFilter("id", "=", pk).toArray(), null));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** The whole records of the pks, in store order. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Query.load(type.getName(), null, new QFilter("id", "in", pks).toArray(), null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return single(Query.load(entity, fields, new QFilter("id", "=", pk).toArray(), null));
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return single(Query.load(entity, fields, filters, null));
    }

    /**
     * The FromCache loads keep no cache in this stub: each one reads the in-memory store again,
     * whereas the host platform can answer them from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity, fields);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingleFromCache(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    /**
     * There is no cache here either: each call reruns the query on the store, and the map keys
     * each record by its pk in result order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : Query.load(entity, fields, filters, orderBy)) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObjectType type = Meta.typeOf(entity);
        return new DynamicObject(type);
    }

    private static DynamicObject single(DynamicObject[] records) {
        return records.length == 0 ? null : records[0];
    }
}
