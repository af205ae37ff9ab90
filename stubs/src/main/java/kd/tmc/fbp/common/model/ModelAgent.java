// Replacement of the outside shared library kd.tmc.fbp: reads the values of a record as a form's model
// would.
package kd.tmc.fbp.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class ModelAgent {

    private final DynamicObject data;

    public ModelAgent(DynamicObject data) {
        this.data = data;
    }

    /** Reads the record of a form's model. */
    public ModelAgent(IDataModel model) {
        this(model.getDataEntity());
    }

    public Object getValue(String key) {
        return data.get(key);
    }

    public DynamicObject getDataEntity() {
        return data;
    }
}
