// Stand-in of the host platform: saves records to the in-memory store (upsert; new records get ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
        return records;
    }
}
