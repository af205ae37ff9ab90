// Stand-in of the host platform: several references, kept as rows holding "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {

    public MulBasedataProp(String name, String refEntity) {
        super(name, "mulbasedata", itemTypeOf(name, refEntity));
        setRefEntity(refEntity);
    }

    private static DynamicObjectType itemTypeOf(String name, String refEntity) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty("pkid", "long"));
        type.addProperty(new BasedataProp("fbasedataid", refEntity));
        return type;
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
