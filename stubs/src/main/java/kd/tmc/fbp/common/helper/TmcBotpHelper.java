// Replacement of the outside shared library kd.tmc.fbp: the bills that conversions built from a bill.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class TmcBotpHelper {

    /** The target entity's bills linked to the source bill (with the listed fields, or whole when null). */
    public static DynamicObject[] getTargetBills(String sourceEntity, Object sourceId, String targetEntity, String fields) {
        List<Object> pks = Store.targets(sourceEntity, sourceId, targetEntity);
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(targetEntity, fields, new QFilter[]{new QFilter("id", "in", pks)});
    }
}
