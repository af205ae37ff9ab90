// Stand-in of the host platform: the base of a conversion rule's plug-ins. The conversion sets the source
// and target main types and the caller's option, then fires the events in the host's order:
// beforeBuildRowCondition, beforeGetSourceData, (source rows read, targets built and mapped) afterFieldMapping.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private OperateOption option;

    /** Called by the conversion before the first event. */
    public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }
}
