// Replacement of the outside shared library kd.tmc.fbp: loading records, handed on to the host's services.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each method passes its arguments unchanged to the host's BusinessDataServiceHelper or
 * QueryServiceHelper; the two-argument loadFromCache sends null fields and null ordering, and
 * exists by pk builds a single "id" equality filter.
 */
public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entity, fields, filters, orderBy);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, fields);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity, fields);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, fields, filters);
    }

    /** Whole records by pk, in query order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.loadFromCache(entity, fields, filters, orderBy);
    }

    public static boolean exists(Object pk, String entity) {
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }
}
