// Stand-in of the host platform: the event after the field map filled the target bills. Each target holds
// its source rows as "ConvertSource"; the field properties read a source field key of such a row.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    /** The properties of the source rows, by source field key ("id", "pricerule", "swapsinfo.seq", "currencytypein.number"). */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
