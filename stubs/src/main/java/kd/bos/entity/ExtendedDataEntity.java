// Stand-in of the host platform: a data entity with the extra values a service hands along with it (a
// converted bill's "ConvertSource" rows); its own fields read and write through to the entity.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** A field of the entity, or else the extra value of that name (null when none). */
    public Object getValue(String name) {
        return dataEntity.containsProperty(name) ? dataEntity.get(name) : values.get(name);
    }

    public void setValue(String name, Object value) {
        if (dataEntity.containsProperty(name)) {
            dataEntity.set(name, value);
        } else {
            values.put(name, value);
        }
    }
}
