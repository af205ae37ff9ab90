// Replacement of the outside shared library kd.tmc.fbp: the bills that conversions built from a bill.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class TmcBotpHelper {

    /** The target entity's bills linked to the source bill (with the listed fields, or whole when null), or null when none. */
    public static DynamicObject[] getTargetBills(String sourceEntity, Object sourceId, String targetEntity, String fields) {
        List<Object> pks = Store.targets(sourceEntity, sourceId, targetEntity);
        if (pks.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.load(targetEntity, fields, new QFilter[]{new QFilter("id", "in", pks)});
    }

    /** Whether a bill of any of the target entities was built from the source bill. */
    public static boolean isExistTargetBills(String sourceEntity, Long sourceId, String[] targetEntities) {
        for (String target : targetEntities) {
            if (!Store.targets(sourceEntity, sourceId, target).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The entity of the bill the target bill was built from, or null. */
    public static String getSourceBillEntityType(String targetEntity, Long targetId) {
        List<Object[]> sources = Store.sources(targetEntity, targetId);
        return sources.isEmpty() ? null : (String) sources.get(0)[0];
    }

    /** The source entity's bills the target bill was built from (with the listed fields, or whole when null), or null when none. */
    public static DynamicObject[] getSourceBills(String targetEntity, Object targetId, String sourceEntity, String fields) {
        List<Object> pks = new java.util.ArrayList<>();
        for (Object[] source : Store.sources(targetEntity, targetId)) {
            if (source[0].equals(sourceEntity)) {
                pks.add(source[1]);
            }
        }
        if (pks.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.load(sourceEntity, fields, new QFilter[]{new QFilter("id", "in", pks)});
    }
}
