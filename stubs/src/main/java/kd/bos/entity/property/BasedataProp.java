// Stand-in of the host platform: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String refEntity) {
        super(name, "basedata");
        setRefEntity(refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
